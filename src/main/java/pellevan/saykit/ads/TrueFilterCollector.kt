package pellevan.saykit.ads

import kotlinx.coroutines.flow.FlowCollector

class TrueFilterCollector(
    private val downstream: FlowCollector<Any?>
) : FlowCollector<Any?> {
    // TrueFilterCollector.emit always returns Unit, fails on non-Boolean values
    override suspend fun emit(value: Any?) {
        // Only false values reach downstream and true is dropped. A null value also throws.
        if (!(value as Boolean)) {
            downstream.emit(value)
        }
    }
}
