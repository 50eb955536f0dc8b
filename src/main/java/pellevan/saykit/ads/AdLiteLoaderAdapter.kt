/*
 * Wraps one lazily created AdLoader for a single ad type, gates loads on the interstitial lite
 * state and re-emits the loader's events through a shared flow. initIfNeeded must succeed with a
 * non-null id first; until then canLoadAd returns false and load returns null. load reuses an
 * already loaded ad, otherwise stamps the start time, requests a load and reports failures to
 * analytics with the elapsed seconds. show hands a request to the loader, or, when the loader or
 * ad is missing or not ready, logs, reports an error and destroys any existing loader.
 */
package pellevan.saykit.ads

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlin.time.Duration

internal class AdLiteLoaderAdapter(
    val adType: AdType,
    context: AppContext
): LoaderServices by context {
    /**
     * Assigned by initIfNeeded and null before that, so every member that reads it through a safe
     * call does nothing until then.
     */
    var loader: AdLoader? = null
    val loadedAd: AdInfo?
        get() = loader?.loadedAd
    /**
     * Start of the most recent load, taken from currentDuration; on failure timeDiffer measures
     * the elapsed time from it.
     */
    private var lastLoadTime: Duration = Duration.ZERO

    private var initialized = false

    /**
     * With 8 extra slots and DROP_OLDEST, emit never suspends; when collectors fall behind, the
     * oldest buffered events are dropped.
     */
    private val _events = MutableSharedFlow<AdEvent>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    val events: SharedFlow<AdEvent> = _events.asSharedFlow()

    /**
     * A null adId returns before the flag is set, so a later call with an id can still
     * initialize.
     */
    suspend fun initIfNeeded(adId: String?) {
        logger.log("[AdLiteLoaderAdapter][$adType][initIfNeeded] adId=$adId")
        if (adId == null) return
        if (initialized) return
        // Set before the loader is created, so a later call returns early even if creation or
        // initialize throws and leaves loader null.
        initialized = true
        loader = adSourceStore.loaderFactory.create(adType, adId).also {
            it.initialize()
        }
        // forwards the loader's events to the shared flow
        runInContext {
            loader?.events?.collect { event -> _events.emit(event) }
        }
    }

    fun canLoadAd(ads : List<AdInfo>): Boolean {
        if (!initialized) return false
        val liteState = stateStore.interstitialLiteState ?: return false
        if (liteState.type == InterstitialLiteType.Disabled) {
            logger.log("[AdLiteLoaderAdapter][$adType][canLoadAd] Lite ad is disabled; skipping load attempt")
            return false
        }

        // Both network lists must be non-empty before loaded ads are checked.
        return if (liteState.networks.isEmpty() || liteState.confidenceNetworks.isEmpty()){
            logger.log("[AdLiteLoaderAdapter][$adType][canLoadAd] Ad networks are empty; skipping load attempt")
            false
        } else {
            if (loadedAd != null) {
                logger.log("[AdLiteLoaderAdapter][$adType][canLoadAd] Ad is already loaded; skipping load attempt")
                false
            } else {
                // Only an exact count of 1 allows a load: 0 matches gives false silently, 1 gives
                // true, 2 gives false with a log.
                val loadedLiteAdsCount = ads
                    .count { loadedAd -> liteState.networks.contains(loadedAd.details.network) }

                if (loadedLiteAdsCount > 1)
                    logger.log("[AdLiteLoaderAdapter][$adType][canLoadAd] Expected 1 lite ad loaded, found $loadedLiteAdsCount; skipping load attempt")
                loadedLiteAdsCount == 1
            }
        }
    }

    /**
     * Returns the cached ad, the newly loaded ad, or null when not initialized, when there is no
     * loader, or on failure.
     */
    suspend fun load(): Any? {
        if (!initialized) return null
        loadedAd?.let {
            logger.log("[AdLiteLoaderAdapter][$adType][load] skip loading, ad is already loaded")
            return it
        }
        logger.log("[AdLiteLoaderAdapter][$adType][load]")
        lastLoadTime = currentDuration.value

        val loadRequest = LoadRequest(
            WaterfallType,
            lastLoadTime
        )

        return when (val loadResult = loader?.load(loadRequest)) {
            is AdSuccessResult -> loadResult.ad
            is LoadFailure -> {
                val error = loadResult.error
                // Elapsed time is truncated to whole seconds, e.g. 2.7 s is reported as 2.
                timeDiffer.getDiff(lastLoadTime).let {
                    // adFormat is 0 for interstitial and 1 for any other type.
                    analytics.sendEvent(
                        "sk_external_ad_error",
                        loadTime = it.inWholeSeconds.toInt(),
                        adFormat = if (adType == AdType.INTERSTITIAL) 0 else 1,
                        // analytics index of the waterfall kind
                        waterfallType = when (WaterfallType as Any) {
                            is PrimaryWaterfall -> 0
                            is SecondaryWaterfall -> 1
                            else -> 2
                        },
                        errorReason = error.message
                    )
                }
                null
            }
            null -> null
        }
    }

    suspend fun show(placement: String, callback: AdCallback) {
        val ad = loadedAd
        val adLoader = loader

        // The error text reads loadedAd again, so adUnitId shows as null when no ad is loaded.
        if (adLoader == null || !adLoader.isReady() || ad == null) {
            logger.warn("[AdLiteLoaderAdapter][$adType][show] Ad is not ready, placement=$placement")
            analytics.sendEvent(
                "sk_error",
                errorReason = "Can’t find actual lite ${adType.value} loader for adUnit=${loadedAd?.details?.adUnitId}",
            )
            // The loader stays assigned and initialized stays true, so initIfNeeded will not
            // create a replacement.
            loader?.destroy()

        } else {
            // The request carries only the placement; the other two arguments are null.
            val request = requestFactory.create(placement, null, null)
            loader?.show(request, callback)
        }
    }

    fun attach(controller: FullscreenLoadController) {
        // Does nothing before initIfNeeded has created a loader.
        loader?.attach(controller)
    }

}
