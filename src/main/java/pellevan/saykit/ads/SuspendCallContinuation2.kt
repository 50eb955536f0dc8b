/*
 * Continuation frame for a suspending AdLiteLoaderAdapter call. On resume it stores the result,
 * sets the sign bit of labelBits, and starts a suspend call to owner.initIfNeeded(null) with
 * itself as the continuation. It returns that call's result or the suspension marker; visibility
 * checks are suppressed so it can extend ContinuationImpl.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package pellevan.saykit.ads

import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class SuspendCallContinuation2(
    val owner: AdLiteLoaderAdapter,
    completion: ContinuationImpl,
) : ContinuationImpl(completion) {
    var state: Any? = null
    var result: Result<Any?>? = null
    var labelBits: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.labelBits = this.labelBits or Int.MIN_VALUE
        return (suspend { owner.initIfNeeded(null) }).startCoroutineUninterceptedOrReturn(this)
    }
}
