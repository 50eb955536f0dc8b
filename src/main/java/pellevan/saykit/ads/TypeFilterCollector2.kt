/*
 * Passes downstream only values that are TypedEvent, silently dropping every other value,
 * including null.
 */
package pellevan.saykit.ads

import kotlinx.coroutines.flow.FlowCollector

class TypeFilterCollector2(
    private val downstream: FlowCollector<Any?>
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        if (value is TypedEvent) {
            downstream.emit(value)
        }
    }
}
