/*
 * Each invocation emits one Unit into the owner's commandFlow, ignoring the scope.
 */
package pellevan.saykit.ads

import kotlinx.coroutines.CoroutineScope

internal class SignalEmitLambda(
    private val owner: LiveUpdatesManager
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        owner.commandFlow.emit(Unit)
    }
}
