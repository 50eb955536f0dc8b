/*
 * Keeps one AdLoader per ad type and uses it to load a post-bid ad whose price floor follows a
 * source ad from the main waterfall. canLoadAd refuses until initIfNeeded has created the loader
 * and updateConfig has supplied settings, then applies the times limit and the BidTier rule;
 * loadAd needs only the loader. loadAd counts attempts, sets the floor and reports failures to
 * analytics, while showAd plays whatever the loader holds. attach forwards loader events into
 * eventsFlow, and observeLoadRequests retries from the last source ad each time its flow emits.
 */
package pellevan.saykit.ads

import kotlin.time.Duration
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

internal class PostBidLoaderAdapter(
    private val adType: AdType,
    private val parent: AppContextImpl
) : AppContext by parent {
    
    /**
     * Becomes true on the first call with a non-null adId, so the loader is created at most once.
     */
    private var initialized = false
    var adLoader: AdLoader? = null
    private var sourceAd: AdInfo? = null
    private var retryCount = 0
    private var forceTry = false
    var currentConfig: AdSettings? = null
    private var loadStartTime: Duration = Duration.ZERO
    
    /**
     * No replay and eight buffered slots with DROP_OLDEST: emit never suspends, late collectors
     * miss past events, and a backlog beyond eight loses its oldest.
     */
    private val eventFlow = MutableSharedFlow<Any>(
        replay = 0,
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val eventsFlow: SharedFlow<Any> = eventFlow.asSharedFlow()
    
    fun getLoadedAd(): AdInfo? {
        return adLoader?.loadedAd
    }
    
    fun updateConfig(settings: AdSettings) {
        logger.log("[AdPostBiddingLoaderAdapter][$adType][updateConfig] config=$settings")
        currentConfig = settings
        // forceTry permits one load even when times is 0; loadAd clears it when an attempt
        // starts.
        forceTry = BoolUtils.parse(settings.state)
    }
    
    suspend fun initIfNeeded(adId: String?) {
        logger.log("[AdPostBiddingLoaderAdapter][$adType][initIfNeeded] adId=$adId")
        
        // A null adId leaves the adapter uninitialized, so a later call with an id can still set
        // it up.
        if (adId == null || initialized) return
        
        initialized = true

        adLoader = adSourceStore.loaderFactory.create(adType, adId)
        adLoader?.initialize()
        CoroutineUtils.launch(block = PostBidLoaderAdapterLambda(this))
    }

    fun canLoadAd(sourceAd: AdInfo, retry: Boolean): Boolean {
        if (!initialized) {
            return false
        }

        if (getLoadedAd() != null) {
            logger.log("[AdPostBiddingLoaderAdapter][$adType][canLoadAd] Ad is already loaded; skipping load attempt")
            return false
        }

        val config = currentConfig
        if (config == null) {
            logger.log("[AdPostBiddingLoaderAdapter][$adType][canLoadAd] no currentConfig; skip")
            return false
        }

        if (!forceTry && config.times == 0) {
            logger.log("[AdPostBiddingLoaderAdapter][$adType][canLoadAd] Initial load attempt not allowed (forceTry=false, loadTimes=0)")
            return false
        }

        // retryCount counts attempts since the last non-retry load. With times 2, the first
        // load makes it 1, one retry makes it 2, and the next retry is refused.
        if (retry && retryCount >= config.times) {
            logger.log("[AdPostBiddingLoaderAdapter][$adType][canLoadAd] Retry limit reached (retryCount=$retryCount, loadTimes=${config.times}); skipping further retries")
            return false
        }

        return when (config.frequency) {
            // Default loads only when the source ad has no real source (EmptyType).
            BidTier.Default -> sourceAd.type is EmptyType
            BidTier.Always -> true
        }
    }

    suspend fun loadAd(sourceAd: AdInfo, retry: Boolean): Any? {
        if (!initialized) {
            return null
        }

        logger.log("[AdPostBiddingLoaderAdapter][$adType][load] sourceAd=$sourceAd")

        // A fresh, non-retry load restarts the attempt count used by canLoadAd's retry limit.
        if (!retry) {
            retryCount = 0
        }

        if (getLoadedAd() != null) {
            logger.log("[AdPostBiddingLoaderAdapter][$adType][load] skip loading, ad is already loaded")
            return getLoadedAd()
        }

        // Stored so observeLoadRequests can retry from it and failure analytics can report it.
        this.sourceAd = sourceAd
        loadStartTime = currentDuration.value
        forceTry = false
        // Counted before the load runs, so failed attempts and attempts with no loader still use
        // up the limit.
        retryCount++

        val bidFloor = sourceAd.details.revenue.toFloat() * (currentConfig?.coef ?: 1f) * 1000f
        val loadRequest = LoadRequest(
            adUnitType = DirectType.Default,
            startLoadTime = loadStartTime,
            currentFloor = bidFloor,
            payload = currentConfig?.coef
        )

        val loader = adLoader ?: return null
        return when (val result = loader.load(loadRequest)) {
            is AdSuccessResult -> result.ad

            is LoadFailure -> {
                val error = result.error
                val loadTime = timeDiffer.getDiff(loadStartTime)
                analytics.track(
                    "sk_external_ad_error",
                    loadTimeSeconds = loadTime.inWholeSeconds.toInt(),
                    adFormat = if (adType == AdType.INTERSTITIAL) 0 else 1,
                    errorText = error.message,
                    info = this.sourceAd?.let { AdInfoConverter.convert(it) }
                )
                null
            }
        }
    }

    suspend fun showAd(placement: String, listener: AdCallback) {
        val ad = getLoadedAd()
        val loader = adLoader
        
        // Any missing piece aborts the show: it warns, tracks sk_error and destroys the loader if
        // one exists.
        if (loader == null || !loader.isReady() || ad == null) {
            logger.warn("[AdPostBiddingLoaderAdapter][$adType][show] Ad is not ready, placement=$placement")
            analytics.track("sk_error", errorText = "Can’t find actual post bid ${adType.value} loader for adUnit=${getLoadedAd()?.details?.adUnitId}")
            adLoader?.destroy()
            return
        }
        
        val requestParams = requestFactory.create(
            placement, ad.floor, null
        )
        
        adLoader?.show(requestParams, listener)
    }

    fun attach(controller: FullscreenLoadController) {
        adLoader?.attach(controller)
        // Forwarding runs in the controller's scope and stops when that scope is cancelled; if
        // there is no loader at that moment, nothing is forwarded.
        controller.scope.launch { adLoader?.events?.collect { eventFlow.emit(it) } }
    }

    // Each new waterfall load may retry post-bid from the last source ad.
    suspend fun observeLoadRequests(requests: Flow<Unit>) = requests.collect {
        // Passing retry=true keeps retryCount, so the times limit caps these reloads; nothing
        // happens until a first loadAd has stored a source ad.
        sourceAd?.let { if (canLoadAd(it, true)) loadAd(it, true) }
    }
}
