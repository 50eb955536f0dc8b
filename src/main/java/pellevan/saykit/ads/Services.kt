/*
 * Gathers the shared services the ad SDK runs on. Logger writes to Android's log under the SayKit
 * tag. Analytics turns each call into an AnalyticsEvent holding only its non-null parameters and
 * hands it to EventsRecorder, which stores it in the in-memory EventsDao behind AnalyticsDatabase,
 * where events() reads it back. Clock, AppDispatchers, AmazonServiceImpl and the coroutine helpers
 * supply time, threads, Amazon bids and flow waiting to the rest of the SDK.
 */
package pellevan.saykit.ads

import android.app.Activity
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Window
import android.view.WindowManager
import android.view.ViewGroup
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.applovin.sdk.AppLovinSdkUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

internal class Logger {
    fun log(message: String) = Log.d(TAG, message)
    fun warn(message: String) = Log.w(TAG, message)
    fun error(message: String) = Log.e(TAG, message)

    companion object {
        // Tests read the SDK's log lines back by this tag.
        const val TAG = "SayKit"
    }
}

internal data class AnalyticsEvent(val name: String, val params: Map<String, Any?>)

// Every form records one AnalyticsEvent with the parameters that were given.
internal class Analytics(private val recorder: EventsRecorder) {
    /**
     * Maps each named argument to its event key, e.g. track("x", value = 3) records params
     * {value=3} and nothing else.
     */
    fun track(
        event: String, value: Any? = null, extra: String? = null, ttl: Int? = null, attempts: Int? = null, trace: String? = null,
        loadTimeSeconds: Int? = null, adFormat: Int? = null, errorText: String? = null, info: Any? = null,
    ) = record(event, "value" to value, "extra" to extra, "ttl" to ttl, "attempts" to attempts, "trace" to trace,
        "load_time" to loadTimeSeconds, "ad_format" to adFormat, "error" to errorText, "info" to info)

    /**
     * loadTime shares the load_time key with track's loadTimeSeconds.
     */
    fun sendEvent(event: String, loadTime: Int? = null, adFormat: Int? = null, waterfallType: Int? = null, errorReason: String? = null) =
        record(event, "load_time" to loadTime, "ad_format" to adFormat, "waterfall_type" to waterfallType, "error" to errorReason)

    fun log(name: String, oldState: Any? = null, newState: Any? = null) = record(name, "old_state" to oldState, "new_state" to newState)

    fun trackEvent(event: String, message: String? = null, adType: String? = null) = record(event, "message" to message, "ad_type" to adType)

    fun event(event: String, value: Int? = null, info: String? = null, extra: String? = null) =
        record(event, "value" to value, "info" to info, "extra" to extra)

    /**
     * Drops every pair whose value is null, so a key is present only when its argument was given;
     * the remaining pairs keep their order.
     */
    private fun record(name: String, vararg params: Pair<String, Any?>) =
        recorder.record(AnalyticsEvent(name, params.filter { it.second != null }.toMap()))
}

internal class EventsDao {
    /**
     * rows is the lock for both methods; all() returns a copy, so a list already handed out does
     * not change on later inserts.
     */
    private val rows = mutableListOf<Any?>()

    fun insertAll(events: List<Any?>) = synchronized(rows) { rows.addAll(events) }
    fun all(): List<Any?> = synchronized(rows) { rows.toList() }
}

internal class AnalyticsDatabase {
    private val dao = EventsDao()
    fun eventsDao() = dao
}

internal interface AnalyticsDbProvider {
    fun analyticsDatabase(): AnalyticsDatabase
}

internal class EventsRecorder(val dependencies: AnalyticsDbProvider) {
    // Unconfined: the insert has no suspension point, so the event is stored before record returns.
    fun record(event: AnalyticsEvent) {
        GlobalScope.launch(Dispatchers.Unconfined) { InsertEventsLambda(this@EventsRecorder, arrayListOf(event))() }
    }

    /**
     * Rows that are not AnalyticsEvent are skipped.
     */
    fun events(): List<AnalyticsEvent> = dependencies.analyticsDatabase().eventsDao().all().filterIsInstance<AnalyticsEvent>()
}

// currentDuration and timeDiffer: time since boot, and the time passed since a reading.
internal class Clock {
    /**
     * elapsedRealtime counts sleep time too and ignores wall-clock changes, so differences stay
     * valid across them.
     */
    val value: Duration
        get() = SystemClock.elapsedRealtime().milliseconds

    /**
     * E.g. a start of 5 s read when value is 8 s gives 3 s.
     */
    fun getDiff(start: Duration) = value - start
}

internal class ActivityProvider(val activity: Activity)

/**
 * Main posts each dispatched block to a Handler on the main looper, so blocks run on the UI thread
 * in posting order; tests replace all three dispatchers with one test dispatcher.
 */
internal class AppDispatchers(
    val Default: CoroutineDispatcher = Dispatchers.Default,
    val Worker: CoroutineDispatcher = Dispatchers.IO,
    val Main: CoroutineDispatcher = Handler(Looper.getMainLooper()).let { h -> java.util.concurrent.Executor { h.post(it) } }.asCoroutineDispatcher(),
)

internal class CrashlyticsReporter(val crashlytics: FirebaseCrashlytics = FirebaseCrashlytics.getInstance())
internal class IdentityStore(val userId: String)
internal class CountryCodeStore(var countryCode: String? = null)

internal class AmazonAdsInitializer(val environment: AdContextProvider) {
    // AmazonServiceImpl.enabled reads this flag directly.
    var initialized = false
    var networkInfo: DTBAdNetworkInfo? = null
}

internal sealed class AmazonBidResult
internal class AmazonResponse(val response: DTBAdResponse) : AmazonBidResult()
internal class AmazonError(val error: com.amazon.device.ads.AdError) : AmazonBidResult()

// Bids from Amazon APS, once MaxMediationManager has registered it.
internal class AmazonServiceImpl(private val initializer: AmazonAdsInitializer) {
    val enabled: Boolean
        get() = initializer.initialized

    suspend fun loadInterstitial(slot: String) = bid(320, 480, slot)
    suspend fun loadRewarded(slot: String) = bid(320, 480, slot)

    /**
     * Suspends until the Amazon callback fires and turns both outcomes into an AmazonBidResult
     * value, so a failed bid returns AmazonError rather than throwing. A callback arriving after
     * the caller was cancelled is ignored by the continuation.
     */
    suspend fun bid(width: Int, height: Int, slot: String): AmazonBidResult = suspendCancellableCoroutine { continuation ->
        DTBAdRequest().apply { setSizes(DTBAdSize(width, height, slot)) }.loadAd(object : DTBAdCallback {
            override fun onSuccess(response: DTBAdResponse) = continuation.resume(AmazonResponse(response))
            override fun onFailure(error: com.amazon.device.ads.AdError) = continuation.resume(AmazonError(error))
        })
    }
}

internal object CoroutineUtils {
    /**
     * Unconfined runs the block in the caller's thread up to its first suspension; the default
     * GlobalScope ties it to no lifecycle.
     */
    fun launch(scope: CoroutineScope = GlobalScope, block: suspend CoroutineScope.() -> Unit) = scope.launch(Dispatchers.Unconfined, block = block)
}

/**
 * Returns at once if the state already holds a value, otherwise suspends until the first non-null
 * one; it waits indefinitely if none arrives.
 */
internal suspend fun <T : Any> awaitValue(state: StateFlow<T?>): T = state.filterNotNull().first()

// Feeds the post-bid adapter each bid state that live updates publish.
internal class PostBidLoaderAdapterLambda(private val adapter: PostBidLoaderAdapter) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A StateFlow never completes, so this collects until its scope is cancelled; null states
        // are skipped, and being conflated the flow may skip intermediate states and never repeats
        // an equal one.
        adapter.liveUpdates.bidState.collect { state -> state?.let(adapter::updateConfig) }
    }
}

/**
 * API level 30 and above gets ADJUST_NOTHING; older levels get ADJUST_RESIZE.
 */
internal fun Window.setSmartSoftInputMode() = setSoftInputMode(
    if (Build.VERSION.SDK_INT >= 30) WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING else WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
)

internal interface AdPresenterApi

internal interface AdSessionState {
    var bidCount: Int
}

internal interface AppUpdatePrompt
internal interface AdRepository
internal interface LiveUpdatesApi
internal interface BillingApi

internal interface MediationManager {
    fun getBannerHeight(): Int
    fun getBannerWidth(): Int
    suspend fun initialize()
    suspend fun awaitSdkAndShowDebugger()

    /**
     * Recomputed on every read from the current width and height.
     */
    val bannerSize: AppLovinSdkUtils.Size
        get() = AppLovinSdkUtils.Size(getBannerWidth(), getBannerHeight())
}

internal class NotificationScheduler(val dependencies: AppContext)
internal class MaxBannerWebLoader(val dependencies: LoggerProvider)
internal data class BannerWebEvent(val name: String, val url: String?)
internal class BannerHolder(var container: ViewGroup?)

internal fun interface FlowStartListener {
    fun onFlowStarted()
}

/**
 * runDelayed treats a labelBits with its top bit set as the resumed call: it returns the stored
 * result, rethrows a stored failure, or returns null when none is stored. Otherwise it starts
 * delay(delayMillis) on the continuation and returns COROUTINE_SUSPENDED while the delay runs, or
 * its result at once if it finishes without suspending.
 */
internal class DelayedRunner {
    // The continuation-taking form of a suspending delay: a fresh call starts the delay, the resumed call returns its result.
    fun runDelayed(continuation: DelayContinuation): Any? =
        if (continuation.labelBits and Int.MIN_VALUE != 0) continuation.result?.getOrThrow()
        else (suspend { delay(continuation.delayMillis) }).startCoroutineUninterceptedOrReturn(continuation as Continuation<Unit>)
}
