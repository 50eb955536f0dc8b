/*
 * Runs the waterfall load for one fullscreen ad type and chooses which loaded ad to show.
 * initIfNeeded creates the per-config loaders, attaches the three caches and starts load(). load()
 * resets the pass state and calls loadNext(), which requests the current loader and floor on
 * scope. The result comes back through onAdLoaded or onAdLoadFailure, which move floorIndex and
 * loaderIndex and call loadNext() again until an ad fills or the list runs out. That pass state
 * lives in plain vars changed both by callers and by coroutines launched on scope. selectAdToShow
 * and show then pick among the ads held by this controller's loaders and by the three caches.
 */
package pellevan.saykit.ads

import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Names such as logger, scope, analytics, remoteSettings, liveUpdates and timeDiffer are not
 * declared here, so they resolve through AdSessionState or through AdLoadHost, which is delegated
 * to deps.
 */
internal class FullscreenLoadController(
    val adType: AdType,
    val primaryCache: PrimaryLoaderCache,
    val secondaryCache: PostBidLoaderAdapter,
    val tertiaryCache: AdLiteLoaderAdapter,
    deps: AdLoadEnvironment,
) : AdSessionState,
    AdLoadHost by deps {

    /**
     * Set once by initIfNeeded so that its setup runs only one time per instance.
     */
    var initStarted = false

    /**
     * True from the moment loadNext dispatches a request until a success, the final failure or a
     * skip clears it; load() refuses to start a new pass while it is set.
     */
    var loading: Boolean = false

    /**
     * Makes load() run the pre-bidding wait only on its first call.
     */
    var firstLoad: Boolean = true

    /**
     * While true, loadExternalLoaders returns at once.
     */
    var externalStopped: Boolean = false
    /**
     * Holds only the latest secondary and tertiary load job, because loadExternalLoaders cancels
     * the previous one before it launches a new one.
     */
    var externalJob: Job? = null
    /**
     * Start time of the current pass, used to compute the elapsed time carried by each LoadEvent.
     */
    var loadStartTime: Duration = Duration.ZERO

    /**
     * Index into loaderConfigs; floorIndex below indexes the floors of that same config.
     */
    var loaderIndex: Int = 0

    /**
     * Copied from the ad config at the start of each pass and sent with every request and no-fill
     * event.
     */
    var payload: String? = null

    /**
     * Snapshot taken by load(), so the indices always refer to the list of the current pass.
     */
    var loaderConfigs: List<LoaderConfig> = emptyList()

    var floorIndex: Int = 0

    /**
     * Set by the first successful load; isPreBidReady reads it when pre_bidding_await is on.
     */
    var preBidLoaded: Boolean = false

    /**
     * Doubled on each rate-limited retry and reset to 1 on success or on any other error.
     * lastErrorCode keeps a repeated rate-limit code from emitting another event.
     */
    var retryMultiplier: Int = 1
    var lastErrorCode: Int? = null

    /**
     * Pending delayed retry; load() and each new rate-limit retry cancel it so that a stale
     * loadNext does not run on new indices.
     */
    var retryJob: Job? = null

    var preBidJob: Job? = null

    val loaders: ConcurrentHashMap<String, AdLoader> =
        ConcurrentHashMap()

    /**
     * With no replay, 8 buffered slots and DROP_OLDEST, tryEmit never suspends or fails; when the
     * buffer is full, slow collectors lose the oldest events.
     */
    val resultEvents = MutableSharedFlow<LoadEvent>(
        replay = 0,
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val results: SharedFlow<LoadEvent> =
        resultEvents.asSharedFlow()

    /**
     * One Unit is emitted per dispatched request; initIfNeeded passes this flow to the secondary
     * cache.
     */
    val loadRequests = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 4,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /**
     * Compared with the bid state's limit in pickBidPair.
     */
    override var bidCount: Int = 0

    suspend fun load() {
        logger.log("[AdFullscreenLoadController][$adType][load]")
        // Only the first call waits for pre-bidding, and it does so before any other step.
        if (firstLoad) {
            firstLoad = false
            tryPreBiddingLoad()
        }
        val loadedAdsSnapshot = getLoadedAds()
        val anyFilled = loadedAdsSnapshot.any { it.type is FilledType }
        val nextBehaviour = secondaryCache.currentConfig?.frequency ?: BidTier.Default

        // With frequency Default, the fallback always runs; otherwise it runs only when a filled
        // ad exists and the fetch type is not ReloadAll.
        if (nextBehaviour == BidTier.Default || (anyFilled && getFetchType() != FetchType.ReloadAll)) {
            loadFallback()
        }

        val fetchType = getFetchType()
        // UpgradeDefaultToFloor stops if this controller's loaders hold any ad at all; ReloadAll
        // stops only if one of those ads is filled.
        when (fetchType) {
            FetchType.UpgradeDefaultToFloor -> {
                if (loadedAdsSnapshot.isNotEmpty()) {
                    logger.log("[AdFullscreenLoadController][$adType][load] Skip: Early exit condition met. FetchType: $fetchType, loadedAds: $loadedAdsSnapshot")
                    loadFallback()
                    return
                }
            }

            FetchType.ReloadAll -> {
                if (anyFilled) {
                    logger.log("[AdFullscreenLoadController][$adType][load] Skip: Early exit condition met. FetchType: $fetchType, loadedAds: $loadedAdsSnapshot")
                    loadFallback()
                    return
                }
            }
        }

        if (loading) {
            val message = "[AdFullscreenLoadController][$adType][load] skip loading, already in progress"
            logger.warn(message)
            analytics.event("sk_warning", info = message)
            return
        }

        // The loaders must exist before loadNext looks them up, so loadLoaders runs before the
        // indices are reset and the first request goes out.
        val configs = loaderConfigsFor().orEmpty()
        loaderConfigs = configs
        payload = payloadFor()
        loadLoaders(loaderConfigs)
        loaderIndex = 0
        floorIndex = 0
        loadStartTime = currentDuration.value

        retryJob?.cancel()

        retryMultiplier = 1
        lastErrorCode = null

        loadNext()
    }

    /**
     * adConfig() is read fresh on every call, so a changed config store takes effect on the next
     * pass.
     */
    private fun loaderConfigsFor(): List<LoaderConfig>? {
        return adConfig().loaders
    }

    private fun payloadFor(): String? {
        return adConfig().payload
    }

    private fun adConfig(): AdConfig2 {
        val settings = adConfigStore.config
        return when (adType) {
            AdType.INTERSTITIAL -> settings.interstitial
            AdType.VIDEO_REWARDED -> settings.rewarded
        }
    }

    /**
     * Reuses any loader already stored under the config id. A new one is initialized, then
     * attached inside runInContext, and only then stored in the map.
     */
    suspend fun loadLoaders(configs: List<LoaderConfig>) {
        for (config in configs) {
            val loaderId = config.id()
            if (!loaders.containsKey(loaderId)) {
                val loader =
                    adSourceStore.loaderFactory.create(adType, loaderId)
                loader.initialize()
                runInContext {
                    loader.attach(this@FullscreenLoadController)
                }
                loaders[loaderId] = loader
            }
        }
    }

    /**
     * floorIndex is sent only when a floor is present. Success and failure go to onAdLoaded and
     * onAdLoadFailure, which continue the waterfall.
     */
    suspend fun loadAndHandle(
        loader: AdLoader,
        currentFloor: Float?,
    ) {
        val request = LoadRequest(
            adUnitType = fillState(),
            startLoadTime = loadStartTime,
            currentFloor = currentFloor,
            floorIndex = if (currentFloor != null) floorIndex else null,
            payload = payload,
        )

        when (val result = loader.load(request)) {
            is AdSuccessResult -> onAdLoaded(result.ad)
            is LoadFailure -> onAdLoadFailure(loader.adUnitId, result.error)
        }
    }

    /**
     * Waits up to 60 seconds for the primary cache to load, then up to 7 seconds for a live-update
     * refresh. After that it sleeps out the rest of the direct delay. For example, a 10 s delay
     * with 3 s already spent sleeps 7 s. When less than one whole second remains, for example 0.8
     * s, it returns without sleeping.
     */
    suspend fun tryPreBiddingLoad() {
        logger.log("[AdFullscreenLoadController][$adType][tryPreBiddingLoad]")
        val preBidTimeout = 60.seconds
        val preBid = scope.async {
            primaryCache.awaitLoadedAd()
        }
        val bidResult = withTimeoutOrNull(preBidTimeout) {
            preBid.await()
        }
        if (bidResult == null) {
            // On timeout, the async is cancelled and joined so it does not keep running on scope.
            preBid.cancelAndJoin()
            return
        }

        val startedAt = currentDuration.value
        val refreshed = withTimeoutOrNull(7.seconds) {
            liveUpdates.refresh()
        }
        // A refresh that times out or reports failure ends the wait with no direct delay.
        if (refreshed == null || !refreshed.success) {
            return
        }

        val directDelay = liveUpdates.calculateDirectDelayTime() ?: return
        val elapsed = timeDiffer.getDiff(startedAt)
        val remaining = directDelay.seconds - elapsed
        if (remaining.inWholeSeconds <= 0) {
            return
        }
        delay(remaining)
    }

    /**
     * Runs the secondary and then the tertiary cache in sequence in one job. The tertiary check
     * gets getAllLoadedAds(), which includes any ad the secondary cache has just loaded.
     */
    fun loadExternalLoaders(
        postBidAdSource: AdInfo,
    ) {
        if (externalStopped) return
        logger.log("[AdFullscreenLoadController][$adType][loadExternalLoaders] postBidAdSource=$postBidAdSource")
        externalJob?.cancel()
        externalJob = scope.launch {
            if (secondaryCache.canLoadAd(postBidAdSource, false)) secondaryCache.loadAd(postBidAdSource, false)
            if (tertiaryCache.canLoadAd(getAllLoadedAds())) tertiaryCache.load()
        }
    }

    /**
     * Errors are handled in this order: the remote switch that disables the checks, no-fill, rate
     * limiting, wrong ad unit, and then all other errors.
     */
    fun onAdLoadFailure(
        adUnitId: String,
        error: AdError,
    ) {
        val loaderConfig = loaderConfigs.getOrNull(loaderIndex)
        val floor = loaderConfig?.floors()?.getOrNull(floorIndex)
        logger.warn("[AdFullscreenLoadController][$adType][onAdLoadFailure] adId=${adUnitId}, floor=$floor, error=${error.message}")

        val disableCheck = remoteSettings
            .config
            .runtime
            .disable_ad_unit_error_check
            .isTrue()

        if (disableCheck) {
            handleLoadFailureInternal(adUnitId, error)
            return
        }

        if (error.isNoFill()) {
            handleLoadFailureInternal(adUnitId, error)
            return
        }

        // A rate limit retries the same loader and floor without moving either index.
        if (error.isRateLimited()) {
            val currentCode = error.code
            val previousCode = lastErrorCode
            if (previousCode == null || currentCode != previousCode) {
                // An event is emitted only when the code differs from the previous one, so
                // repeated rate limits with one code report once.
                val elapsed = timeDiffer.getDiff(loadStartTime)
                resultEvents.tryEmit(LoadEvent(error, elapsed, false))
            }
            lastErrorCode = error.code

            // Backoff grows with each retry and is capped at 10 seconds
            val retryInterval = minOf(
                (retryMultiplier - 1) * 0.5 / 2,
                10.0,
            )
            if (retryInterval < 10.0) {
                retryMultiplier *= 2
            }

            retryJob?.cancel()
            retryJob = scope.launch {
                delay(retryInterval.seconds)
                loadNext()
            }
            return
        }

        // A wrong ad unit skips any remaining floors of this loader and moves to the next one;
        // after the last loader it ends the pass with a final event.
        if (error.isWrongAdUnit()) {
            retryMultiplier = 1
            lastErrorCode = null
            analytics.event("sk_exception", info = "wrong ad unit")

            if (loaderIndex < loaderConfigs.size - 1) {
                loaderIndex += 1
                floorIndex = 0
                loadNext()
            } else {
                loading = false
                loaderIndex = 0

                val elapsed = timeDiffer.getDiff(loadStartTime)
                resultEvents.tryEmit(LoadEvent(error, elapsed, true))
            }
            return
        }

        // All other errors are reported and then move through floors and loaders as a no-fill
        // does.
        analytics.event("sk_exception", info = error.message)
        handleLoadFailureInternal(adUnitId, error)
    }


    /**
     * Loads the config at loaderIndex with the floor at floorIndex, or stops the pass if there is
     * nothing to load.
     */
    fun loadNext() {
        val config = loaderConfigs.getOrNull(loaderIndex)
        val configId = config?.id()
        val loader = configId?.let(loaders::get)

        // A missing config or an unregistered loader ends the pass without emitting any result
        // event.
        if (config == null || loader == null) {
            val message = "[AdFullscreenLoadController][$adType][loadNext] skip loading, loader was not found: $configId"
            logger.warn(message)
            analytics.event("sk_warning", info = message)
            loading = false
            return
        }

        val loadedAd = loader.loadedAd
        // A loader that already holds an ad ends the pass and hands that ad to the external
        // loaders.
        if (loadedAd != null) {
            loading = false
            loadExternalLoaders(loadedAd)
            return
        }

        val currentFloor = loaderConfigs
            .getOrNull(loaderIndex)
            ?.floors()
            ?.getOrNull(floorIndex)

        // A null floor means the config has no floors or the index is past its end. In that case,
        // if any EmptyType ad is already loaded, the pass stops and falls back to it.
        if (currentFloor == null) {
            val loadedAds = getLoadedAds()
            for (loadedAd in loadedAds) {
                if (loadedAd.type is EmptyType) {
                    loading = false
                    loadFallback()
                    return
                }
            }
        }

        loading = true
        logger.log("[AdFullscreenLoadController][$adType][loadNext] currentFloor=$currentFloor")

        // The request signal is emitted before the load coroutine starts.
        loadRequests.tryEmit(Unit)

        scope.launch {
            loadAndHandle(loader, currentFloor)
        }
    }

    /**
     * Picks the best ad, using AdInfo.comparator, among those the frequency allows: all ads for
     * Always, and only EmptyType ads otherwise. It then starts the external loaders with that ad.
     */
    fun loadFallback() {
        val behavior = secondaryCache.currentConfig?.frequency ?: BidTier.Default

        val loadedAds = getLoadedAds()

        val allowedAds = loadedAds.filter { adInfo ->
            behavior == BidTier.Always ||
                    adInfo.type is EmptyType
        }

        val best = allowedAds.maxWithOrNull(AdInfo.comparator)
        if (best != null) {
            loadExternalLoaders(best)
        }
    }

    /**
     * With exactly one config, it returns EmptyType(). Otherwise configs before loaderIndex count
     * as empty or filled by whether they have floors, and the current config decides the type. For
     * example, with [floors, none, floors] at index 2, this gives FilledType(1).
     */
    fun fillState(): AdUnitType {
        if (loaderConfigs.size == 1) {
            return EmptyType()
        }

        var filledPrefix = 0
        var emptyCount = 0

        for (index in 0 until loaderIndex) {
            val filledFloors = loaderConfigs
                .getOrNull(index)
                ?.floors()
            if (filledFloors.isNullOrEmpty()) {
                emptyCount += 1
            } else {
                filledPrefix += 1
            }
        }

        val filledFloors = loaderConfigs
            .getOrNull(loaderIndex)
            ?.floors()
        return if (filledFloors.isNullOrEmpty()) {
            EmptyType(emptyCount)
        } else {
            FilledType(filledPrefix)
        }
    }

    /**
     * An unknown or missing remote code falls back to UpgradeDefaultToFloor.
     */
    fun getFetchType(): FetchType {
        val type = remoteSettings.config.ads_settings.fullscreen_fetch_type
        return FetchType.entries.firstOrNull { it.code == type }
            ?: FetchType.UpgradeDefaultToFloor
    }

    /**
     * Success clears the backoff, so the next rate limit starts again from a zero delay.
     */
    fun onAdLoaded(adInfo: AdInfo) {
        logger.log("[AdFullscreenLoadController][$adType][onAdLoaded] adInfo=$adInfo")
        loading = false
        preBidLoaded = true

        retryMultiplier = 1
        lastErrorCode = null

        loadExternalLoaders(adInfo)
    }

    /**
     * Programmatic ads are held back when they would replace a reward and the remote switch
     * disables that case, or while awaiting pre-bid before any load has succeeded.
     */
    fun isPreBidReady(isRewardReplace: Boolean): Boolean {
        if (isRewardReplace && remoteSettings.config.ads_settings.pre_bidding_iir_disabled.isTrue()) {
            return false
        }
        if (!preBidLoaded && remoteSettings.config.ads_settings.pre_bidding_await.isTrue()) {
            return false
        }
        return true
    }

    /**
     * Returns null when fewer than two ads pass the filter, or when no bid pair is available.
     */
    fun selectBidPairAds(): List<AdInfo>? {
        val loadedAds = getAllLoadedAds()
        val allowedAds = mutableListOf<AdInfo>()
        for (ad in loadedAds) {
            if (ad.type == ProgrammaticType && !isPreBidReady(false)) {
                continue
            }
            allowedAds += ad
        }
        if (allowedAds.size <= 1) return null
        return pickBidPair(allowedAds, false)?.first
    }

    fun selectAdToShow(
        isRewardReplace: Boolean,
        validateCache: Boolean,
    ): Pair<List<AdInfo>, ShowReason>? {
        logger.log("[AdFullscreenLoadController][$adType][selectAdToShow] isRewardReplace=$isRewardReplace, validateCache=$validateCache")
        // When validateCache is set, clear() is called on every loader and cache before the loaded
        // ads are read.
        if (validateCache) {
            for (loader in loaders.values) {
                loader.clear()
            }
            secondaryCache.adLoader?.clear()
            primaryCache.loader?.clear()
            tertiaryCache.loader?.clear()
        }

        val loadedAds = getAllLoadedAds()
        val allowedAds = mutableListOf<AdInfo>()
        for (ad in loadedAds) {
            val isProgrammatic = ad.type == ProgrammaticType
            if (isProgrammatic && !isPreBidReady(isRewardReplace)) {
                continue
            }
            allowedAds += ad
        }

        if (allowedAds.isEmpty()) return null
        // A single allowed ad is returned with NothingElse, without any bid-pair logic.
        if (allowedAds.size == 1) {
            return listOf(allowedAds.first()) to ShowReason.NothingElse
        }

        val biddingCandidates = pickBidPair(allowedAds, isRewardReplace)
        if (biddingCandidates != null) {
            val biddingRevenue = biddingCandidates.first.sumOf { it.details.revenue }
            val biddingIds = biddingCandidates.first.map { it.details.adUnitId }.toSet()

            val programmaticCandidates = allowedAds.filter { it.details.adUnitId !in biddingIds }
            val programmaticBest = programmaticCandidates.maxWithOrNull(AdInfo.comparator)
            val programmaticOptimalRevenue = programmaticBest?.details?.revenue ?: 0.0

            // The pair wins when its summed revenue is at least the best revenue outside it. For
            // example, 0.4 + 0.3 = 0.7 beats a best single ad of 0.6, and the pair also wins when
            // nothing is left outside it, because that best revenue is then 0.0.
            if (biddingRevenue >= programmaticOptimalRevenue) {
                return biddingCandidates
            }
        }

        val optimal = allowedAds.maxWithOrNull(AdInfo.comparator) ?: return null
        val maxRevenue = optimal.details.revenue

        // When another ad unit matches the top revenue, the reason is Priority, because the
        // comparator, not the revenue, broke the tie.
        for (ad in allowedAds) {
            if (ad.details.adUnitId != optimal.details.adUnitId && ad.details.revenue == maxRevenue) {
                return listOf(optimal) to ShowReason.Priority
            }
        }

        return listOf(optimal) to ShowReason.HighestRevenue
    }

    /**
     * Lists the ads from this controller's loaders first, then those of the primary, secondary and
     * tertiary caches.
     */
    fun getAllLoadedAds(): List<AdInfo> {
        val result = mutableListOf<AdInfo>()

        result.addAll(getLoadedAds())

        primaryCache.loader?.loadedAd?.let(result::add)
        secondaryCache.getLoadedAd()?.let(result::add)
        tertiaryCache.loadedAd?.let(result::add)

        return result.toList()
    }

    /**
     * Reads only the per-config loaders, not the three caches.
     */
    fun getLoadedAds(): List<AdInfo> {
        val result = mutableListOf<AdInfo>()

        for (loader in loaders.values) {
            loader.loadedAd?.let(result::add)
        }

        return result
    }

    /**
     * Needs a current bid state whose type allows the reward-replace case, and a limit that is 0
     * (no limit) or above bidCount.
     */
    fun pickBidPair(
        allowedAds: List<AdInfo>,
        isRewardReplace: Boolean,
    ): Pair<List<AdInfo>, ShowReason>? {
        val state = liveUpdates
            .currentBidState

        if (state == null) {
            return null
        }

        val isPairAvailable = when (state.type) {
            BidStateType.Always -> true
            BidStateType.RewardReplaceOnly -> isRewardReplace
            BidStateType.NotRewardReplace -> !isRewardReplace
            BidStateType.Never -> false
        }
        if (!isPairAvailable) {
            return null
        }

        val limit = state.limit
        if (limit != 0 && bidCount >= limit) {
            return null
        }

        // The main ad comes from the types listed in allowed, and its partner comes from excluded
        // with a different ad unit id; without both, it returns null.
        val optimalCandidate = allowedAds
            .filter { it.details.adType in state.allowed }
            .maxWithOrNull(AdInfo.comparator)

        val pairCandidate = allowedAds
            .filter { ad ->
                ad.details.adUnitId != optimalCandidate?.details?.adUnitId &&
                    ad.details.adType in state.excluded
            }
            .maxWithOrNull(AdInfo.comparator)

        if (optimalCandidate != null && pairCandidate != null) {
            return listOf(optimalCandidate, pairCandidate) to ShowReason.Double
        }

        return null
    }

    /**
     * Ads from the three caches are shown by their own cache. Empty and filled ads go to the
     * per-config loader whose key is the ad's adUnitId.
     */
    suspend fun show(
        adToShow: AdInfo,
        reason: AdCallback,
        placement: String,
    ) {
        when (adToShow.type) {
            is ProgrammaticType -> primaryCache.show(placement, reason)
            is DirectType -> secondaryCache.showAd(placement, reason)
            is WaterfallType -> tertiaryCache.show(placement, reason)
            is EmptyType, is FilledType -> {
                val details = adToShow.details
                val loader = loaders[details.adUnitId]
                    ?.takeIf { it.isReady() }
                // A loader that is missing or not ready is cleared, and an error is reported
                // instead of the ad being shown.
                if (loader != null) {
                    val request = requestFactory.create(
                        placement = placement,
                        floor = adToShow.floor,
                        floorIndex = adToShow.floorIndex,
                    )
                    loader.show(request, reason)
                } else {
                    logger.warn("[AdFullscreenLoadController][$adType][show] No ready loader found. AdUnitId=${details.adUnitId}, Placement=$placement")
                    analytics.event("sk_error", info = "Can’t find actual $adType loader for adUnit=${details.adUnitId}")
                    loaders[details.adUnitId]?.clear()
                }
            }
        }
    }

    /**
     * Programmatic readiness counts only when isPreBidReady(false) allows it, so pre-bid gating
     * also applies here.
     */
    fun hasReadyAd(): Boolean {
        for (loader in loaders.values) {
            if (loader.isReady()) {
                return true
            }
        }
        if (secondaryCache.adLoader?.isReady() == true || tertiaryCache.loader?.isReady() == true) {
            return true
        }
        return isPreBidReady(false) && primaryCache.loader?.isReady() == true
    }

    /**
     * Sends a no-fill event unless it is disabled, then advances to the next floor, then to the
     * next loader, and otherwise ends the pass with a final event. For example, with 3 floors at
     * floorIndex 2, there are no more floors, so it moves to loaderIndex + 1.
     */
    fun handleLoadFailureInternal(
        adUnitId: String?,
        error: AdError,
    ) {
        if (error.isNoFill()) {
            val disableNoFill = remoteSettings
                .config
                .runtime
                .disable_no_fill_events
                .isTrue()

            if (!disableNoFill) {
                val key = "${adType.value}_no_fill"

                val fillType = fillState()
                val currentFloor = loaderConfigs
                    .getOrNull(loaderIndex)
                    ?.floors()
                    ?.getOrNull(floorIndex)

                val json = JsonObject().apply {
                    adUnitId
                        ?.let { addProperty("ad_unit_id", it) }
                    fillType
                        .fullName()
                        .let { addProperty("ad_unit_type", it) }
                    currentFloor
                        ?.let { addProperty("floor", it) }
                    payload
                        ?.let { addProperty("payload", it) }
                }

                analytics.event(key, value = floorIndex, info = error.code.toString(), extra = json.toString())
            }
        }

        retryMultiplier = 1
        lastErrorCode = null

        val hasMoreFloors = loaderConfigs
            .getOrNull(loaderIndex)
            ?.floors()
            ?.let { floorIndex < it.size - 1 }

        if (hasMoreFloors == true) {
            floorIndex += 1
            loadNext()
            return
        }

        if (loaderIndex < loaderConfigs.size - 1) {
            loaderIndex += 1
            floorIndex = 0
            loadNext()
            return
        }

        loading = false
        loaderIndex = 0

        val elapsed = timeDiffer.getDiff(loadStartTime)
        resultEvents.tryEmit(LoadEvent(error, elapsed, true))
    }

    /**
     * Does nothing when the slot is null or Amazon is disabled; otherwise it stores the error or
     * the response as a local extra on the loader.
     */
    suspend fun loadAmazonBid(
        loader: AdLoader,
        slot: String?,
    ) {
        if (slot == null) return
        val result = if (!amazon.enabled) {
            null
        } else {
            when (adType) {
                AdType.INTERSTITIAL -> amazon.loadInterstitial(slot)
                AdType.VIDEO_REWARDED -> amazon.loadRewarded(slot)
            }
        }
        when (result) {
            is AmazonError -> loader.setLocalExtra("amazon_ad_error", result.error)
            is AmazonResponse -> loader.setLocalExtra("amazon_ad_response", result.response)
            else -> return
        }
    }

    suspend fun initIfNeeded(
        config: AdConfig2,
    ) {
        logger.log("[AdFullscreenLoadController][$adType][initIfNeeded] config=$config")
        val configs = loaderConfigsFor().orEmpty()
        // Returns before initStarted is set, so a later call with loader configs or a preId can
        // still initialize.
        if (configs.isEmpty() && config.preId == null) {
            return
        }

        if (initStarted) return
        initStarted = true

        loadLoaders(configs)

        // Only the last configured loader gets the Amazon bid.
        val lastLoader = configs.lastOrNull()?.let { loaders[it.id()] }
        if (lastLoader != null) {
            loadAmazonBid(lastLoader, config.apsId)
        }

        secondaryCache.initIfNeeded(config.postId)
        runInContext {
            secondaryCache.attach(this@FullscreenLoadController)
        }
        runInContext {
            secondaryCache.observeLoadRequests(loadRequests)
        }

        primaryCache.initIfNeeded(config.preId)
        runInContext {
            primaryCache.attach(this@FullscreenLoadController)
        }

        tertiaryCache.initIfNeeded(config.liteId)
        runInContext {
            tertiaryCache.attach(this@FullscreenLoadController)
        }

        // load() is launched only after every cache has been initialized and attached.
        scope.launch {
            load()
        }
    }
}
