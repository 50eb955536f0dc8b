/*
 * Wraps an EventHandler so that run passes each AdEvent straight to it.
 */
package pellevan.saykit.ads

internal class EventForwardLambda(
    val handler: EventHandler,
) {
    fun run(event: AdEvent) {
        handler.handle(event)
    }
}
