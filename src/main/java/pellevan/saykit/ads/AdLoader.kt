/*
 * Adapts the mediation SDK's callback-based loading to suspend calls. MaxLoadListener turns one
 * load into one awaited answer. AdLoader builds on it for a fullscreen unit, keeping the last
 * loaded ad, the current show's callback and a stream of load events, and BannerLoader does the
 * same for one banner view. PrimaryLoaderCache owns a single programmatic AdLoader: initIfNeeded
 * creates it, attach wires its events and starts its one load, and show plays it once ready. On
 * every loader, initialize or prepare has to run before any load, since the SDK objects are
 * lateinit.
 */
package pellevan.saykit.ads

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxFullscreenAd
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import pellevan.shared.util.isTablet

internal fun interface AdLoaderFactory {
    fun create(adType: AdType, id: String): AdLoader
}

internal class LoaderFactoryProvider(val loaderFactory: AdLoaderFactory)

// Turns the mediation SDK's load callbacks into one suspending answer: a MaxAd or a MaxError.
internal abstract class MaxLoadListener : MaxAdListener {
    /**
     * Only one answer can be pending, so loads through one listener must not overlap: a second
     * awaitAnswer replaces the first caller's resume.
     */
    private var pendingLoad: ((Any) -> Unit)? = null

    /**
     * The resume is stored before startLoad runs, so an answer delivered synchronously from inside
     * startLoad still finds it. The result is either a MaxAd or a MaxError. If the waiting
     * coroutine is cancelled first, the continuation ignores the later resume.
     */
    protected suspend fun awaitAnswer(startLoad: () -> Unit): Any = suspendCancellableCoroutine { continuation ->
        pendingLoad = { continuation.resume(it) }
        startLoad()
    }

    override fun onAdLoaded(ad: MaxAd) = answered(ad)
    override fun onAdLoadFailed(adUnitId: String, error: MaxError) = answered(error)

    private fun answered(answer: Any) {
        // Clearing before invoking means only the first callback after a load counts; a duplicate
        // or unrequested answer finds null and is dropped.
        pendingLoad?.also { pendingLoad = null }?.invoke(answer)
    }
}

// Loads and shows one fullscreen ad unit through the mediation SDK.
internal class AdLoader(val adType: AdType, val adUnitId: String, private val context: AppContextImpl) : MaxLoadListener() {
    lateinit var ad: MaxFullscreenAd
        private set
    private var callback: AdCallback? = null
    /**
     * With no replay, events emitted before attach has a collector are lost. Once collected, a
     * slow collector loses the oldest of more than 8 buffered events rather than holding up load.
     */
    private val _events = MutableSharedFlow<AdEvent>(extraBufferCapacity = 8, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val events: SharedFlow<AdEvent> = _events
    var loadedAd: AdInfo? = null
        private set

    /**
     * Must run before any other member, since ad is lateinit. This object is the listener, so both
     * load and show callbacks arrive here.
     */
    fun initialize() {
        ad = when (adType) {
            AdType.INTERSTITIAL -> MaxInterstitialAd(adUnitId, context.activityProvider.activity)
            AdType.VIDEO_REWARDED -> MaxRewardedAd.getInstance(adUnitId, context.activityProvider.activity)
        }
        ad.setListener(this)
    }

    suspend fun load(request: LoadRequest): AdResult {
        // Floor and payload go to the SDK as strings, or as null when the request has none.
        ad.setExtraParameter("floor", request.currentFloor?.toString())
        ad.setExtraParameter("payload", request.payload?.toString())
        val answer = awaitAnswer(ad::loadAd)
        // This local shadows the adType property, so the details carry the unit type's base name,
        // such as 'filled' for FilledType(2), not 'interstitial'.
        val adType = request.adUnitType.baseName()
        return if (answer is MaxAd) {
            // finishTime is the clock's value when the answer arrives, paired with the request's
            // startLoadTime. A failed load leaves loadedAd untouched.
            val info = AdInfo(request.adUnitType, AdDetails.of(answer, adType), request.currentFloor, request.floorIndex, request.startLoadTime, context.currentDuration.value)
            loadedAd = info
            _events.emit(AdEvent("sk_waterfall_loaded", info.details))
            AdSuccessResult(info)
        } else {
            val error = AdError.of(answer as MaxError, adUnitId, adType)
            _events.emit(AdEvent("sk_waterfall_failed", error.details))
            LoadFailure(error)
        }
    }

    /**
     * Both must hold: this loader kept an answered ad, and the SDK still reports it ready.
     */
    fun isReady() = loadedAd != null && ad.isReady

    fun show(request: AdRequest, callback: AdCallback) {
        // The callback is kept for the display callbacks below. The placement is stamped onto the
        // loaded AdInfo so those callbacks report it.
        this.callback = callback
        loadedAd?.placement = request.placement
        ad.showAd(request.placement)
    }

    // An ad that the network no longer holds is dropped.
    fun clear() {
        if (!ad.isReady) loadedAd = null
    }

    // A destroyed loader makes its ad again, so its next load is still answered.
    fun destroy() {
        ad.destroy()
        loadedAd = null
        // After destroy, loadedAd is null and a new ad object with this listener exists, so
        // isReady is false until the next load.
        initialize()
    }

    fun setLocalExtra(key: String, value: Any?) = ad.setLocalExtraParameter(key, value)

    // From now on the loader's events reach the app's ad event source, in the controller's scope:
    // the collector subscribes before attach returns.
    fun attach(controller: FullscreenLoadController) {
        // Each call adds another collector, so attaching one loader twice would forward each event
        // twice.
        controller.scope.launch(start = CoroutineStart.UNDISPATCHED) { events.collect(EventForwardLambda(context.adEventSource())::run) }
    }

    override fun onAdDisplayed(ad: MaxAd) {
        loadedAd?.let { callback?.onAdShown(it) }
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        loadedAd?.let { callback?.onAdShowFailed(it, AdError.of(error, adUnitId, it.type.baseName())) }
    }

    override fun onAdHidden(ad: MaxAd) {
        // loadedAd is cleared before onAdClosed runs, so the callback sees isReady false and may
        // start a fresh load. The callback itself stays set until the next show.
        val shown = loadedAd ?: return
        loadedAd = null
        callback?.onAdClosed(shown)
    }
}

// The pre-bidding cache: one programmatic ad, loaded as soon as its unit is known.
internal class PrimaryLoaderCache(val adType: AdType, private val context: AppContext) {
    var loader: AdLoader? = null
        private set
    private val loaded = MutableStateFlow<AdInfo?>(null)

    suspend fun initIfNeeded(adId: String?) {
        // Only the first non-null id creates a loader; later calls, even with a different id, are
        // ignored.
        if (adId == null || loader != null) return
        loader = context.adSourceStore.loaderFactory.create(adType, adId).also { it.initialize() }
    }

    /**
     * Waits until the first load succeeds. If that load fails, loaded stays null and this keeps
     * waiting until cancelled.
     */
    suspend fun awaitLoadedAd(): AdInfo = loaded.filterNotNull().first()

    // The first load starts once the loader is attached, so its events reach the controller.
    fun attach(controller: FullscreenLoadController) {
        val attached = loader ?: return
        attached.attach(controller)
        // The load carries ProgrammaticType and the current clock but no floor or payload; a
        // failure stores null.
        context.scope.launch {
            loaded.value = (attached.load(LoadRequest(ProgrammaticType, context.currentDuration.value)) as? AdSuccessResult)?.ad
        }
    }

    fun show(placement: String, callback: AdCallback) {
        // Shows nothing and calls no callback unless the loader holds an ad the SDK still reports
        // ready. The request reuses that ad's floor and index.
        val ad = loader?.loadedAd?.takeIf { loader?.isReady() == true } ?: return
        loader?.show(context.requestFactory.create(placement, ad.floor, ad.floorIndex), callback)
    }
}

internal class BannerAd(val details: AdDetails, val type: BannerType) {
    var floor: Float? = null
    var floorIndex: Int? = null
    var floorCoefficient: Float? = null

    override fun toString() = "BannerAd(${details.adUnitId}, $type, floor=$floor, floorIndex=$floorIndex)"
}

internal sealed class LoadAdResult {
    data class Success(val ad: BannerAd) : LoadAdResult()
    data class Error(val error: AdError) : LoadAdResult()
}

// Loads one banner ad unit through the mediation SDK's ad view.
internal class BannerLoader(private val context: AppContext) : MaxLoadListener() {
    lateinit var adUnitId: String
        private set
    lateinit var view: MaxAdView
        private set
    private lateinit var type: BannerType

    fun prepare(adUnitId: String, type: BannerType) {
        this.adUnitId = adUnitId
        this.type = type
        val activity = context.activityProvider.activity
        // Tablets get the leaderboard format and other devices the standard banner; prepare must
        // run before load.
        view = MaxAdView(adUnitId, if (activity.isTablet()) MaxAdFormat.LEADER else MaxAdFormat.BANNER, activity)
        view.setListener(this)
    }

    suspend fun load(floor: Float?, amazonBid: AmazonBidResult?): LoadAdResult {
        view.setExtraParameter("floor", floor?.toString())
        // An Amazon response or error is passed as a local extra; with no bid, nothing is set
        // here.
        when (amazonBid) {
            is AmazonResponse -> view.setLocalExtraParameter("amazon_ad_response", amazonBid.response)
            is AmazonError -> view.setLocalExtraParameter("amazon_ad_error", amazonBid.error)
            null -> Unit
        }
        val answer = awaitAnswer(view::loadAd)
        // The details' ad type is the banner type's name, for example 'banner_bidding'. The
        // BannerAd's floor fields start null for the caller to fill.
        return if (answer is MaxAd) LoadAdResult.Success(BannerAd(AdDetails.of(answer, type.typeName), type))
        else LoadAdResult.Error(AdError.of(answer as MaxError, adUnitId, type.typeName))
    }
}

/**
 * Banner tracking events: a fetch, then either a load error with its duration or a success that
 * also records whether the next load is a bidding one.
 */
internal sealed class Event
internal data class FetchEvent(val adUnitId: String, val type: BannerType, val floor: Float?, val floorIndex: Int?, val floorCoefficient: Float?) : Event()
internal data class LoadErrorEvent(
    val error: AdError, val duration: kotlin.time.Duration, val adUnitId: String,
    val type: BannerType, val floor: Float?, val floorIndex: Int?, val floorCoefficient: Float?,
) : Event()
internal data class LoadSuccessEvent(
    val details: AdDetails, val loadDuration: kotlin.time.Duration, val type: BannerType, val floor: Float?,
    val floorIndex: Int?, val floorCoefficient: Float?, val nextLoadAdIsBidding: Boolean,
) : Event()
