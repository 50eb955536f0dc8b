/*
 * Writes one banner web event to the owner's logger, tagged as a MaxBannerWebLoader event.
 */
package pellevan.saykit.ads

internal class BannerWebEventLogger(
    private val owner: MaxBannerWebLoader,
    private val event: BannerWebEvent,
) {
    fun log() {
        owner.dependencies.logger.log("[MaxBannerWebLoader][event] $event")
    }
}
