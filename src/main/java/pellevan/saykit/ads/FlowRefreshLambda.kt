package pellevan.saykit.ads

import kotlinx.coroutines.flow.FlowCollector

// Suspend block run with the flow's collector; notifies the owner that the flow started.
internal class FlowRefreshLambda(
    private val owner: FlowStartListener
) : suspend (FlowCollector<Any?>) -> Unit {
    /**
     * Emits no values; only the owner is notified, so the flow completes empty.
     */
    override suspend fun invoke(collector: FlowCollector<Any?>) {
        owner.onFlowStarted()
    }
}
