package pellevan.saykit.ads

import kotlinx.coroutines.flow.FlowCollector

// Forwards an event downstream only when the remote waterfall check is 1 or 5.
internal class WaterfallFilterCollector(
    private val downstream: FlowCollector<WaterfallEvent>,
    private val owner: MaxMediationManager
) : FlowCollector<WaterfallEvent> {
    override suspend fun emit(value: WaterfallEvent) {
        val waterfallCheck = RemoteConfigHolder.config.runtime.waterfall_check
        // The check value is re-read on every emission, so a changed config affects later events;
        // any other value drops the event.
        if (waterfallCheck == 1 || waterfallCheck == 5) {
            downstream.emit(value)
        }
    }
}
