/*
 * Passes each emitted value downstream only if it is an AdEvent; nulls and all other values are
 * dropped.
 */
package pellevan.saykit.ads

import kotlinx.coroutines.flow.FlowCollector

internal class TypeFilterFlowCollector(
    private val downstream: FlowCollector<AdEvent>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        if (value is AdEvent) {
            downstream.emit(value)
        }
    }
}
