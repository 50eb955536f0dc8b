/*
 * Continuation frame for a suspending DelayedRunner.runDelayed call. On resume it stores the
 * result, sets the sign bit of labelBits and re-enters runDelayed with itself; visibility checks
 * are suppressed so it can extend ContinuationImpl.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package pellevan.saykit.ads

import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class DelayContinuation(
    val owner: DelayedRunner,
    completion: ContinuationImpl,
) : ContinuationImpl(completion) {
    var delayMillis: Long = 0L
    var result: Result<Any?>? = null
    var labelBits: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.labelBits = this.labelBits or Int.MIN_VALUE
        return owner.runDelayed(this)
    }
}
