/*
 * Each Flow here is cold: collecting it collects its upstream through a wrapping collector that
 * hands items on to the downstream one, so nothing runs until the end of the chain is collected.
 * Primary and secondary chains share classes through the typealiases and differ only in the
 * upstream and owner passed in.
 */
package pellevan.saykit.ads

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// The waterfall logging chains that MaxMediationManager.initialize builds: a source, a type filter,
// the remote waterfall check, then the logger.
internal class AdEventWaterfallFlow(private val upstream: Flow<Any?>) : Flow<WaterfallEvent> {
    override suspend fun collect(collector: FlowCollector<WaterfallEvent>) = upstream.collect(TypeFilterCollector(collector))
}

internal class PrimaryAdResultFlow(private val upstream: Flow<Any?>) : Flow<WaterfallEvent> {
    override suspend fun collect(collector: FlowCollector<WaterfallEvent>) = upstream.collect(TypeFilterFlowCollector(collector))
}

internal class SecondaryAdResultFlow(private val upstream: Flow<Any?>) : Flow<WaterfallEvent> {
    /**
     * Each item the wrapping collector passes on is cast to WaterfallEvent before it is emitted
     * downstream.
     */
    override suspend fun collect(collector: FlowCollector<WaterfallEvent>) =
        upstream.collect(TypeFilterCollector2 { collector.emit(it as WaterfallEvent) })
}

/**
 * Delegation makes collecting this source collect the LoadEvent flow itself, typed as Flow<Any?>.
 */
internal class PrimaryAdResultSource(results: Flow<LoadEvent>) : Flow<Any?> by results
internal typealias SecondaryAdResultSource = PrimaryAdResultSource

internal class AdEventWaterfallCheckFlow(private val upstream: Flow<WaterfallEvent>, private val owner: MaxMediationManager) : Flow<WaterfallEvent> {
    override suspend fun collect(collector: FlowCollector<WaterfallEvent>) = upstream.collect(WaterfallFilterCollector(collector, owner))
}
internal typealias PrimaryWaterfallCheckFlow = AdEventWaterfallCheckFlow
internal typealias SecondaryWaterfallCheckFlow = AdEventWaterfallCheckFlow

internal class AdEventWaterfallLogger(private val manager: MaxMediationManager) : suspend (WaterfallEvent) -> Unit {
    override suspend fun invoke(event: WaterfallEvent) {
        // Events without details are dropped; the rest are logged under their name, with the
        // manager passed explicitly to the companion function.
        event.details?.let { MaxMediationManager.logWaterfallEvent(manager, it, event.name) }
    }
}
internal typealias PrimaryWaterfallLogger = AdEventWaterfallLogger
internal typealias SecondaryWaterfallLogger = AdEventWaterfallLogger
