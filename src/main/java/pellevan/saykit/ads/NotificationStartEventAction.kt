/*
 * Logs a notification_start analytics event with "local" as its old state.
 */
package pellevan.saykit.ads

internal class NotificationStartEventAction(
    private val owner: NotificationScheduler,
) {
    fun run() {
        owner.dependencies.analytics.log(name = "notification_start", oldState = "local")
    }
}
