/*
 * Defines the messages exchanged with the live-updates server and the timer that asks it for fresh
 * state. LiveEvent subclasses are what arrives and LiveRequest implementations are what is sent;
 * PostBidState and InterstitialLiteState are plain holders of the values such events carry.
 * LiveUpdatesTimer runs its loop in its own child scope of the app scope and calls
 * liveUpdates.refresh on each tick.
 */
package pellevan.saykit.ads

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// What the live-updates server pushes.
internal sealed class LiveEvent

/**
 * Every field defaults to null, so an event can be built with any subset of them.
 */
internal data class AdStateEvent(
    val interstitialPostId: String? = null,
    val rewardedPostId: String? = null,
    val interstitialLoaders: List<String>? = null,
    val rewardedLoaders: List<String>? = null,
    val mediationBannerFloor: List<String>? = null,
    val mediationNativeFloor: List<String>? = null,
) : LiveEvent()

internal data class PostBidEvent(val times: Int?, val frequency: Int?, val coef: Float?, val isBidStopped: Boolean?) : LiveEvent()
internal data class GlobalCountEvent(val isShowing: Boolean) : LiveEvent()
internal data class TimerEvent(val interval: Duration) : LiveEvent()
internal data class BannerCoefEvent(val coefficient: Float?) : LiveEvent()
internal data class InterstitialCoefEvent(val coefficient: Float?) : LiveEvent()
internal data class PostBidConfigEvent(val times: Int?, val frequency: Int?, val coef: Float?, val state: Int?) : LiveEvent()
internal data class VideoLoadedEvent(val type: String?, val times: Int?, val networks: List<String>?, val confidenceNetworks: List<String>?) : LiveEvent()
internal data class EventForward(val name: String) : LiveEvent()
/**
 * A single shared instance with no data.
 */
internal object ResetEvent : LiveEvent()

internal data class PostBidState(val times: Int?, val frequency: Int?, val coef: Float?, val isBidStopped: Boolean?)

internal enum class InterstitialLiteType(val key: String) {
    Disabled("disabled"), Enabled("enabled");

    companion object {
        /**
         * entries keeps declaration order: Disabled, then Enabled.
         */
        val all = entries
    }
}

/**
 * Unlike the events, every field here is non-null.
 */
internal data class InterstitialLiteState(
    val type: InterstitialLiteType,
    val times: Int,
    val networks: List<String>,
    val confidenceNetworks: List<String>,
)

// What the SDK sends to the live-updates server.
internal sealed interface LiveRequest
internal data class VideoImpressionRequest(val replaceReason: String?, val placement: String?, val adInfo: LiveUpdatesAdInfo) : LiveRequest
internal data class ImpressionRequest(val placement: String?, val adInfo: LiveUpdatesAdInfo) : LiveRequest
internal data class VideoLoadRequestWithCpm(val isReload: Boolean, val placement: String?, val doubleCpm: Double?, val adInfo: LiveUpdatesAdInfo) : LiveRequest
internal data class VideoLoadRequest(val isReload: Boolean, val placement: String?, val adInfo: LiveUpdatesAdInfo) : LiveRequest
internal data class RefreshRequest(val adType: AdType?, val lastLoadedAd: LiveUpdatesAdInfo?) : LiveRequest

// The server's answer to a refresh: the bid state and the delay before direct loads, in seconds.
internal data class RefreshResponse(val success: Boolean, val bidState: BidState? = null, val directDelay: Int? = null)

// Refreshes the live state every interval until its scope is cleared.
internal class LiveUpdatesTimer(val context: AppContext) {
    /**
     * Starts at 60 seconds; start takes its interval as an argument.
     */
    var interval: Duration = 60.seconds
    /**
     * A child Job of the app scope's Job: cancelling the app scope stops the timer, while clearing
     * this scope leaves the app scope running.
     */
    val scope = CoroutineScope(context.scope.coroutineContext + Job(context.scope.coroutineContext[Job]))

    fun start(interval: Duration) {
        context.logger.log("[LiveUpdates][Timer][start] interval=$interval")
        // Each call launches one more loop, so calling start twice gives two loops refreshing on
        // their own intervals.
        scope.launch {
            while (true) {
                // The first refresh waits a full interval; with 60 seconds, refreshes start at 60
                // s, then each one 60 s after the previous refresh returns.
                delay(interval)
                context.liveUpdates.refresh()
            }
        }
    }
}
