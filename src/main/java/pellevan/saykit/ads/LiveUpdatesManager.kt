/*
 * Connects to a live server and applies the events it streams under one lock: ad state updates,
 * post-bid and interstitial-lite settings, floor coefficients, timer interval changes, forwarded
 * events and resets. It also reports video loads and impressions to the server, and it remembers
 * the last loaded ad for refresh requests. Post-bid settings are merged into bidState and
 * interstitial-lite settings into interstitialLiteState; each new value falls back to the previous
 * one, and every change after the first is tracked with old and new values. When isEnabled is
 * false at construction, neither the stream nor the timer starts, and the report methods return
 * early.
 */
package pellevan.saykit.ads

import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import pellevan.shared.util.clear
import kotlin.time.Duration

internal class LiveUpdatesManager(appContext: AppContext) : LiveUpdatesApi, AppServices by appContext {
    /**
     * Holds the merged post-bid settings; it stays null until the first applyPostBidState call.
     */
    val bidState = MutableStateFlow<AdSettings?>(null)

    /**
     * With no replay and one extra slot that drops the oldest value, tryEmit always succeeds
     * without suspending. An event emitted while nothing collects is lost.
     */
    val eventFlow = MutableSharedFlow<LiveEvent>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    val commandFlow = MutableSharedFlow<Unit>()
    /**
     * Guards adShowing, postBidState, the coefficients, both merged states, currentBidState and
     * directDelay across onEvent, onRemoteConfig, onAdClosed and refresh.
     */
    val lock = Any()

    var lastAdType: AdType? = null
    var lastLoadedAd: LiveUpdatesAdInfo? = null
    var postBidState = PostBidState(null, null, null, null)
    var interstitialCoef: Float? = null
    var bannerCoef: Float? = null
    var interstitialLiteState: InterstitialLiteState? = null
    var adShowing = false

    /**
     * Two coroutines are launched: one collects the server stream and one starts the timer with
     * its stored interval.
     */
    init {
        logger.log("[LiveUpdates][Manager] enabled=$isEnabled")
        if (isEnabled) {
            scope.launch {
                startLiveUpdates()
            }
            scope.launch {
                startTimer()
            }
        }
    }

    // Live updates run unless the remote runtime config disables the CV manager.
    val isEnabled: Boolean
        get() = !RemoteConfigHolder.config.runtime.disable_cv_manager.orFalse()

    /**
     * Interstitial impressions carry replaceReason; rewarded ones do not. Posting runs in a
     * launched coroutine, so this returns at once.
     */
    fun onVideoImpression(
        adType: AdType,
        adInfo: AdInfo,
        replaceReason: String?,
        globalCount: Int,
        sessionCount: Int,
    ) {
        if (!isEnabled) return

        logger.log("[LiveUpdates][Manager][videoAdImpression] type=$adType, adInfo=$adInfo, replaceReason=$replaceReason, globalCount=$globalCount, sessionCount=$sessionCount")

        // Load duration is finishTime minus loadTime, or null when loadTime is null; for example,
        // 1000 and 1600 give 600.
        val loadInfo = LiveUpdatesAdInfo(
            adInfo.details.network,
            adInfo.type,
            adInfo.details.revenue,
            adInfo.floor,
            adInfo.floorIndex,
            adInfo.loadTime?.let { adInfo.finishTime - it },
            globalCount,
            sessionCount,
        )

        val event = when (adType) {
            AdType.INTERSTITIAL -> {
                VideoImpressionRequest(
                    replaceReason = replaceReason,
                    placement = adInfo.placement,
                    adInfo = loadInfo,
                )
            }
            AdType.VIDEO_REWARDED -> {
                ImpressionRequest(
                    placement = adInfo.placement,
                    adInfo = loadInfo,
                )
            }
        }
        scope.launch {
            postAnalytics(event)
        }
    }

    fun onVideoAdLoaded(
        adType: AdType,
        adInfo: AdInfo,
        isReload: Boolean,
        globalCount: Int,
        sessionCount: Int,
        doubleCpm: Double?,
    ) {
        if (!isEnabled) return

        logger.log("[LiveUpdates][Manager][videoAdLoaded] type=$adType, adInfo=$adInfo, isReload=$isReload, globalCount=$globalCount, sessionCount=$sessionCount, doubleCpm=$doubleCpm")

        // lastAdType and lastLoadedAd are written without the lock, and refresh reads them for its
        // request.
        lastAdType = adType
        val loadInfo = LiveUpdatesAdInfo(
            adInfo.details.network,
            adInfo.type,
            adInfo.details.revenue,
            adInfo.floor,
            adInfo.floorIndex,
            adInfo.loadTime?.let { adInfo.finishTime - it },
            globalCount,
            sessionCount,
        )
        lastLoadedAd = loadInfo

        // Only interstitial loads carry doubleCpm.
        val event = when (adType) {
            AdType.INTERSTITIAL -> {
                VideoLoadRequestWithCpm(
                    isReload = isReload,
                    placement = adInfo.placement,
                    doubleCpm = doubleCpm,
                    adInfo = loadInfo,
                )
            }
            AdType.VIDEO_REWARDED -> {
                VideoLoadRequest(
                    isReload = isReload,
                    placement = adInfo.placement,
                    adInfo = loadInfo,
                )
            }
        }
        scope.launch {
            loadAd(event)
        }
    }

    /**
     * Clears the showing flag, which only a GlobalCountEvent sets to true.
     */
    fun onAdClosed(adType: AdType) {
        if (!isEnabled) return

        logger.log("[LiveUpdates][Manager][adClosed] type=$adType")
        synchronized(lock) {
            adShowing = false
        }
    }

    /**
     * The two updates take the lock separately, so an onEvent call can run between them. A null
     * state keeps the previous post-bid state.
     */
    fun onRemoteConfig(config: RemoteBidConfig) {
        synchronized(lock) {
            applyPostBidState(
                times = config.post_bidding_times,
                frequency = config.post_bidding_frequency,
                coef = config.post_bidding_coef,
                state = null,
            )
        }

        synchronized(lock) {
            applyInterstitialLiteState(
                type = config.interstitial_lite_type,
                times = config.interstitial_lite_times,
                networks = config.interstitial_lite_networks,
                confidenceNetworks = config.interstitial_confidence_networks,
            )
        }
    }

    /**
     * The whole dispatch runs under lock, including the timer restart. For ResetEvent, only the
     * launch happens here.
     */
    fun onEvent(event: LiveEvent) {
        synchronized(lock) {
            logger.log("[LiveUpdates][Manager][onEvent] event=$event")
            when (event) {
                is AdStateEvent -> {
                    events.applyUpdate(event)
                }

                is PostBidEvent -> {
                    // Replaced wholesale, nulls included; PostBidConfigEvent instead merges into
                    // bidState.
                    postBidState = PostBidState(
                        times = event.times,
                        frequency = event.frequency,
                        coef = event.coef,
                        isBidStopped = event.isBidStopped,
                    )
                }

                is GlobalCountEvent -> {
                    adShowing = event.isShowing
                }

                is TimerEvent -> {
                    val interval = event.interval
                    // A zero or negative interval stops the timer without restarting it and is
                    // stored, so a later positive interval starts it again; an unchanged interval
                    // leaves the running timer alone.
                    if (interval > Duration.ZERO) {
                        if (interval != timer.interval) {
                            timer.interval = interval
                            timer.context.logger.log("[LiveUpdates][Timer][stop]")
                            // The timer's scope is cleared before start is called with the new
                            // interval.
                            timer.scope.clear()
                            timer.start(interval)
                        }
                    } else {
                        timer.interval = interval
                        timer.context.logger.log("[LiveUpdates][Timer][stop]")
                        timer.scope.clear()
                    }
                }

                is BannerCoefEvent -> {
                    logger.log("[LiveUpdates][Manager][onEvent][BannerFloorCoefficient] coefficient=${event.coefficient}")
                    // Coefficients are stored as received, with no range check.
                    bannerCoef = event.coefficient
                }

                is PostBidConfigEvent -> {
                    applyPostBidState(
                        times = event.times,
                        frequency = event.frequency,
                        coef = event.coef,
                        state = event.state,
                    )
                }

                is InterstitialCoefEvent -> {
                    interstitialCoef = event.coefficient
                }

                is EventForward -> {
                    // The forwarded event reaches eventFlow collectors; the result of tryEmit is
                    // ignored.
                    eventFlow.tryEmit(event)
                }

                is VideoLoadedEvent -> {
                    // Uses the same merge as remote config, so a field missing from the event
                    // keeps its previous value.
                    applyInterstitialLiteState(
                        type = event.type,
                        times = event.times,
                        networks = event.networks,
                        confidenceNetworks = event.confidenceNetworks,
                    )
                }

                is ResetEvent -> {
                    // A reset runs SignalEmitLambda with this manager in the manager's scope.
                    scope.launch {
                        signalEmit()
                    }
                }
            }
        }
    }

    /**
     * Compares the previous `InterstitialLiteState` with the newly constructed one.
     * Only emits an event when state fields actually changed.
     */
    fun applyInterstitialLiteState(
        type: String?,
        times: Int?,
        networks: List<String>?,
        confidenceNetworks: List<String>?,
    ) {
        val prev = interstitialLiteState
        // Each field takes the new value, else the previous one, else a default. An unknown type
        // key maps to Disabled rather than keeping the previous type. Networks are lowercased, so
        // ["ABC"] becomes ["abc"]. Callers in this class hold lock.
        val newState = InterstitialLiteState(
            type = type?.let { value -> InterstitialLiteType.all.firstOrNull { it.key == value } ?: InterstitialLiteType.Disabled } ?: prev?.type ?: InterstitialLiteType.Disabled,
            times = times ?: prev?.times ?: 0,
            networks = networks?.map { it.lowercase() } ?: prev?.networks ?: emptyList(),
            confidenceNetworks = confidenceNetworks?.map { it.lowercase() } ?: prev?.confidenceNetworks ?: emptyList(),
        )
        if (prev != newState) {
            interstitialLiteState = newState
            // Nothing is tracked for the first state. The value holds the previous merged state,
            // while extra holds the raw arguments, so null arguments are left out of extra.
            if (prev != null) {
                analytics.track(
                    event = "sk_interstitial_lite_state",
                    value = buildInterstitialLiteParams(
                        type = prev.type.key,
                        times = prev.times,
                        networks = prev.networks,
                        confidenceNetworks = prev.confidenceNetworks,
                    ),
                    extra = buildInterstitialLiteParams(
                        type = type,
                        times = times,
                        networks = networks,
                        confidenceNetworks = confidenceNetworks,
                    ),
                )
            }
        }
    }

    /**
     * Compares the previous `PostBidState` with the newly constructed one.
     * Only emits an event when state fields actually changed.
     */
    fun applyPostBidState(
        times: Int?,
        frequency: Int?,
        coef: Float?,
        state: Int?,
    ) {
        val prev = bidState.value
        // times is capped at 10 and a coef of 0 or less is ignored. For example, times 25 and coef
        // 0 with a previous coef of 1.5 give times 10 and coef 1.5. An unknown frequency maps to
        // BidTier.Default.
        val newState = AdSettings(
            times = times?.let { minOf(10, it) } ?: prev?.times ?: 1,
            frequency = frequency?.let { value -> BidTier.all.firstOrNull { it.value == value } ?: BidTier.Default } ?: prev?.frequency ?: BidTier.Default,
            coef = coef?.takeIf { it > 0 } ?: prev?.coef ?: 1.0f,
            state = state ?: prev?.state ?: 0,
        )
        if (prev != newState) {
            bidState.value = newState
            // extra reports the raw arguments, so the uncapped times or the ignored coef appear
            // there as sent.
            if (prev != null) {
                analytics.track(
                    event = "sk_post_bid_state",
                    value = buildPostBidParams(
                        times = prev.times,
                        frequency = prev.frequency.value,
                        coef = prev.coef,
                        state = prev.state,
                    ),
                    extra = buildPostBidParams(
                        times = times,
                        frequency = frequency,
                        coef = coef,
                        state = state,
                    ),
                )
            }
        }
    }

    /**
     * Set only by a successful refresh; it stays null until then.
     */
    var currentBidState: BidState? = null
    private var directDelay: Int? = null

    /**
     * Suspends for as long as the server flow lasts, and each event goes through onEvent.
     */
    private suspend fun startLiveUpdates() = liveServer.connect().collect { onEvent(it) }

    private fun startTimer() = timer.start(timer.interval)

    private fun postAnalytics(request: LiveRequest) = liveServer.post(request)

    /**
     * Load reports go through the same post call as impressions.
     */
    private fun loadAd(request: LiveRequest) = liveServer.post(request)

    private suspend fun signalEmit() = SignalEmitLambda(this)(scope)

    // Asks the server for the bid state and the direct delay; a failed refresh keeps the old ones.
    suspend fun refresh(): RefreshResponse = liveServer.refresh(RefreshRequest(lastAdType, lastLoadedAd)).also {
        // Both values change together under lock, so a reader holding lock sees a matching pair.
        if (it.success) synchronized(lock) {
            currentBidState = it.bidState
            directDelay = it.directDelay
        }
    }

    // Seconds to wait before direct loads, as the last refresh gave them.
    fun calculateDirectDelayTime(): Int? = directDelay

    /**
     * Both builders add only non-null arguments to a JSON object and return its string, or null
     * when every argument is null.
     */
    companion object {
        fun buildInterstitialLiteParams(
            type: String?,
            times: Int?,
            networks: List<String>?,
            confidenceNetworks: List<String>?,
        ): String? {
            val json = JsonObject()
            if (type != null) json.addProperty("interstitial_lite_type", type)
            if (times != null) json.addProperty("interstitial_lite_times", times)
            if (networks != null) {
                // The TypeToken gives Gson the generic List<String> type for toJsonTree.
                val listType = object : TypeToken<List<String>>() {}.type
                json.add("interstitial_lite_networks", AppGlobals.gson.toJsonTree(networks, listType))
            }
            if (confidenceNetworks != null) {
                val listType = object : TypeToken<List<String>>() {}.type
                json.add("interstitial_confidence_networks", AppGlobals.gson.toJsonTree(confidenceNetworks, listType))
            }
            return if (json.entrySet().isEmpty()) null else json.toString()
        }

        fun buildPostBidParams(
            times: Int?,
            frequency: Int?,
            coef: Float?,
            state: Int?,
        ): String? {
            val json = JsonObject()
            if (times != null) json.addProperty("post_bidding_times", times)
            if (frequency != null) json.addProperty("post_bidding_frequency", frequency)
            if (coef != null) json.addProperty("post_bidding_coef", coef)
            // The state is written under the post_bidding_try key.
            if (state != null) json.addProperty("post_bidding_try", state)
            return if (json.entrySet().isEmpty()) null else json.toString()
        }
    }
}
