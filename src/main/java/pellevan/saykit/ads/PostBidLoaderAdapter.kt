package pellevan.saykit.ads

import kotlin.time.Duration
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class PostBidLoaderAdapter(
    private val adType: AdType,
    private val parent: AppContextImpl
) : AppContext by parent {
    
    private val logger: LogSink
        get() = parent.getLogger() as LogSink
    
    private var initialized = false
    private var adLoader: AdLoader? = null
    private var sourceAd: AdInfo? = null
    private var retryCount = 0
    private var forceTry = false
    private var currentConfig: AdSettings? = null
    private var loadStartTime: Duration = Duration.ZERO
    
    /**
     * No replay, so late collectors miss earlier events; with eight buffered slots and
     * DROP_OLDEST, emit never suspends and slow collectors lose the oldest events.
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
        // forceTry permits one load even when loadTimes is 0; loadAd clears it when an attempt
        // starts.
        forceTry = BoolUtils.parse(settings.forceTryFlag)
    }
    
    suspend fun initIfNeeded(adId: String?) {
        logger.log("[AdPostBiddingLoaderAdapter][$adType][initIfNeeded] adId=$adId")
        
        // A null adId leaves the adapter uninitialized, so a later call with a real id can still
        // set it up.
        if (adId == null || initialized) return
        
        // Set before the suspending init so a concurrent or repeated call returns early instead of
        // creating a second loader.
        initialized = true

        val store = parent.getAdSourceStore() as LoaderFactoryProvider
        adLoader = store.loaderFactory.create(adType, adId)
        adLoader?.init()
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

        if (!forceTry && config.loadTimes == 0) {
            logger.log("[AdPostBiddingLoaderAdapter][$adType][canLoadAd] Initial load attempt not allowed (forceTry=false, loadTimes=0)")
            return false
        }

        // retryCount counts attempts since the last non-retry load. With loadTimes 2, the first
        // load makes it 1, one retry makes it 2, and the next retry is refused.
        if (retry && retryCount >= config.loadTimes) {
            logger.log("[AdPostBiddingLoaderAdapter][$adType][canLoadAd] Retry limit reached (retryCount=$retryCount, loadTimes=${config.loadTimes}); skipping further retries")
            return false
        }

        return when (config.mode) {
            // Strict mode loads only when the source ad has no real source (EmptyType).
            AdSettings.Mode.Strict -> sourceAd.source is EmptyType
            AdSettings.Mode.Loose -> true
        }
    }

    suspend fun loadAd(sourceAd: AdInfo, retry: Boolean): Any? {
        if (!initialized) {
            return null
        }

        logger.log("[AdPostBiddingLoaderAdapter][$adType][load] sourceAd=$sourceAd")

        if (!retry) {
            retryCount = 0
        }

        // An already loaded ad is returned without touching retryCount or forceTry.
        if (getLoadedAd() != null) {
            logger.log("[AdPostBiddingLoaderAdapter][$adType][load] skip loading, ad is already loaded")
            return getLoadedAd()
        }

        this.sourceAd = sourceAd
        loadStartTime = currentDuration.value
        forceTry = false
        retryCount++

        val bidFloor = sourceAd.details.revenue.toFloat() * (currentConfig?.coefficient ?: 1f) * 1000f
        // bidFloor is revenue times coefficient (default 1) times 1000. For example, revenue 0.002
        // and coefficient 1.5 give 3.0.
        val loadRequest = LoadRequest(
            type = DirectType.Default,
            duration = loadStartTime,
            bidFloor = bidFloor,
            debugToken = currentConfig?.coefficient
        )

        val loader = adLoader ?: return null
        return when (val result = loader.load(loadRequest)) {
            is LoadSuccess -> result.ad

            is LoadFailure -> {
                val error = result.error
                // Elapsed time is reported in whole seconds. adFormat is 0 for interstitial and 1
                // for every other type.
                val loadTime = timeDiffer.getDiff(loadStartTime)
                analytics.track(
                    "sk_external_ad_error",
                    loadTimeSeconds = loadTime.inWholeSeconds.toInt(),
                    adFormat = if (adType == AdType.Interstitial) 0 else 1,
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
        
        // When nothing is ready, the loader is destroyed and the listener is never called.
        if (loader == null || !loader.isReady || ad == null) {
            logger.warn("[AdPostBiddingLoaderAdapter][$adType][show] Ad is not ready, placement=$placement")
            analytics.track("sk_error", errorText = "Can’t find actual post bid ${adType.displayName} loader for adUnit=${getLoadedAd()?.details?.adUnitId}")
            adLoader?.destroy()
            return
        }
        
        val requestParams = (getAdRequestFactory() as AdRequest).buildRequest(
            placement, ad.price, null
        )
        
        val inter = listener

        adLoader?.show(requestParams, inter)
    }
}
