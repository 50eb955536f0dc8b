/*
 * Loads and holds two banner ads: a base banner through baseLoader and a bidding banner through
 * biddingLoader. initIfNeeded must run first, because it chooses the unit ids, prepares the
 * loaders and requests the Amazon bid. loadIfNeeded then launches runLoad in scope, wrapped in
 * retryWithBackoff, and fills in whichever banner is still missing. The base load can use a scaled
 * floor and retries once without it, while the bidding load walks the configured floor list in
 * order. Fetch, error and success events go to one shared flow, and clearLoadedBanner drops a held
 * banner so that a later loadIfNeeded can refill it.
 */
package pellevan.saykit.ads

import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlin.math.min
import kotlin.math.pow
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class AdBannerLoadController(
    private val baseType: BannerType,
    private val biddingType: BannerType,
    private val baseLoader: BannerLoader,
    private val biddingLoader: BannerLoader,
    services: AppContext,
): LoggerProvider,
    ServicesProvider by services
{
    // With the default settings (no replay, no extra buffer), emit does not suspend when nothing
    // collects, and an event emitted with no active collector is lost.
    private val events = MutableSharedFlow<Event>()
    // The lock guards only the two banner properties below; the other flags are plain fields.
    private val lock = Any()

    // This flag is set before the ids are checked, so initIfNeeded never runs a second time, even
    // after it returns early with no base unit.
    private var initialized = false
    // loadIfNeeded and runLoad do nothing for the base banner unless initIfNeeded found a base
    // unit id.
    private var hasBaseUnit = false
    private var hasFallbackUnit = false

    private var loadedBanner: BannerAd? = null
        get() = synchronized(lock) { field }
        set(banner) = synchronized(lock) { field = banner }

    private var biddingBanner: BannerAd? = null
        get() = synchronized(lock) { field }
        set(banner) = synchronized(lock) { field = banner }

    private var loading = false
    private var loadJob: Job? = null

    // These values are set by loadIfNeeded and cleared by loadBaseBanner after a retryable floored
    // failure, so later loads run without a floor until a new non-null floor arrives.
    private var baseFloor: Float? = null
    private var floorCoefficient: Float? = null

    // The Amazon bid is requested once in initIfNeeded and passed to every base load, including
    // the unfloored retry.
    private var amazonBid: AmazonBidResult? = null

    // The two ids are checked separately, so both banners are cleared if both came from the given
    // unit.
    fun clearLoadedBanner(adUnitId: String) {
        logger.log("[AdBannerLoadController][clearLoadedBanner] adId=$adUnitId")

        if (loadedBanner?.details?.adUnitId == adUnitId) {
            logger.log("[AdBannerLoadController][clearLoadedBanner] Cleared $baseType")
            loadedBanner = null
        }
        if (biddingBanner?.details?.adUnitId == adUnitId) {
            logger.log("[AdBannerLoadController][clearLoadedBanner] Cleared $biddingType")
            biddingBanner = null
        }
    }

    // Runs only while either banner is missing. A null baseFloor keeps the previous floor and
    // coefficient, but a non-null baseFloor replaces both, even when the coefficient is null.
    fun loadIfNeeded(baseFloor: Float?, coefficient: Float?) {
        logger.log("[AdBannerLoadController][loadIfNeeded][${baseType.typeName}] baseFloor=$baseFloor, floorCoefficient=$coefficient")
        if (!hasBaseUnit) return
        if (loading) {
            logger.log("[AdBannerLoadController][loadIfNeeded][${baseType.typeName}] Skip: load already in progress")
            return
        }
        if (loadedBanner != null && biddingBanner != null) {
            logger.log("[AdBannerLoadController][loadIfNeeded][${baseType.typeName}] Skip: ad already loaded")
            return
        }

        if (baseFloor != null) {
            this.baseFloor = baseFloor
            this.floorCoefficient = coefficient
        }

        // Any earlier load job is cancelled before a new one starts, so only one retry loop stays
        // active.
        loadJob?.cancel()
        loadJob = scope.launch { retryWithBackoff { runLoad() } }
    }

    private suspend fun trackFetchEvent(
        adUnitId: String,
        type: BannerType,
        floor: Float? = null,
        floorIndex: Int? = null,
        floorCoefficient: Float? = null
    ) {
        logger.log("[AdBannerLoadController][trackFetchEvent] adUnitId=$adUnitId, type=$type, floor=$floor, floorIndex=$floorIndex, floorCoefficient=$floorCoefficient")
        events.emit(FetchEvent(adUnitId, type = type, floor = floor, floorIndex = floorIndex, floorCoefficient = floorCoefficient))
    }

    private suspend fun trackLoadErrorEvent(
        error: AdError,
        duration: Duration,
        adUnitId: String,
        type: BannerType,
        floor: Float? = null,
        floorIndex: Int? = null,
        floorCoefficient: Float? = null,
    ) {
        logger.log("[AdBannerLoadController][trackLoadErrorEvent] error=$error, duration=$duration, adUnitId=$adUnitId, type=$type, floor=$floor, floorIndex=$floorIndex, floorCoefficient=$floorCoefficient")
        events.emit(LoadErrorEvent(error, duration, adUnitId, type = type, floor = floor, floorIndex = floorIndex, floorCoefficient = floorCoefficient))
    }

    // With one id, that id becomes the base unit and there is no fallback unit. With two or more
    // ids, the last is the base unit and the first is the fallback. For example, ["a","b","c"]
    // gives base "c" and fallback "a", and also sends an sk_error event carrying the list as JSON.
    suspend fun initIfNeeded(adIds: List<String>?, amazonAdId: String?) {
        if (initialized) return

        initialized = true
        logger.log("[AdBannerLoadController][initIfNeeded] adIds=$adIds, amazonAdId=$amazonAdId")

        if (adIds.isNullOrEmpty()) return

        if (adIds.size > 2) {
            val json = gson.toJsonTree(adIds, object : TypeToken<List<String>>() {}.type).toString()
            analytics.trackEvent("sk_error", message = json, adType = baseType.typeName)
        }

        // The floor list matters only when a fallback bidding unit exists, so an empty list is
        // reported just in that case.
        if (adIds.size > 1) {
            val floors = if (biddingType == BannerType.NativeBidding) {
                bannerConfig.config.banner.nativeFloor
            } else {
                bannerConfig.config.banner.bannerFloor
            }
            if (floors.isNullOrEmpty()) {
                val message = "floor list is empty"
                analytics.trackEvent("sk_error", message = message, adType = baseType.typeName)
            }
        }

        val baseUnitId = if (adIds.size > 1) adIds.lastOrNull() else adIds.firstOrNull()
        val fallbackUnitId = if (adIds.size > 1) adIds.firstOrNull() else null

        if (baseUnitId == null) {
            logger.warn("[AdBannerLoadController][initIfNeeded] baseUnitId = null")
            return
        }

        hasBaseUnit = true
        baseLoader.prepare(baseUnitId, baseType)

        if (fallbackUnitId != null) {
            hasFallbackUnit = true
            biddingLoader.prepare(fallbackUnitId, biddingType)
        }

        // A null amazonAdId leaves amazonBid null. Otherwise the bid uses the configured banner
        // width and height.
        amazonBid = amazonAdId?.let { id ->
            val bannerSize = adSettings.bannerSize
            amazon.bid(bannerSize.width, bannerSize.height, id)
        }
    }

    // Returns the loaded ad or null, and emits a fetch event and an error event for each attempt.
    private suspend fun loadBaseBanner(): BannerAd? {
        val baseUnitId = baseLoader.adUnitId
        // Scaling example: baseFloor 0.5 with coefficient 2 gives 0.5 * 2 * 1000 = 1000. With a
        // null coefficient the factor is 1, which gives 500. A null baseFloor gives a null floor.
        val scaledBaseFloor = baseFloor?.let { it * (floorCoefficient ?: 1f) * 1000 }

        val baseStartTime = currentDuration.value

        trackFetchEvent(baseUnitId, baseType, scaledBaseFloor, floorCoefficient = floorCoefficient)

        val loadAdResult = baseLoader.load(scaledBaseFloor, amazonBid)

        logger.log("[AdBannerLoadController][loadBaseBanner][$baseType] load result=$loadAdResult")

        return when (loadAdResult) {
            is LoadAdResult.Success -> {
                loadAdResult.ad.apply {
                    floor = scaledBaseFloor
                    floorIndex = null
                    floorCoefficient = this@AdBannerLoadController.floorCoefficient
                }
            }
            is LoadAdResult.Error -> {
                val error = loadAdResult.error
                val baseLoadDuration = timeDiffer.getDiff(baseStartTime)

                trackLoadErrorEvent(error, baseLoadDuration, baseUnitId, baseType, scaledBaseFloor, null, floorCoefficient)

                // There is no second attempt when the error is not retryable or when the first
                // attempt already had no floor.
                if (!error.isRetryable() || baseFloor == null) return null

                // Retry once without the floor; later loads also go without it
                baseFloor = null
                floorCoefficient = null

                val baseSecondAttemptStartTime = currentDuration.value

                trackFetchEvent(baseUnitId, baseType)

                val baseRetryLoadAdResult = baseLoader.load(null, amazonBid)

                logger.log("[AdBannerLoadController][loadBaseBanner][$baseType] load result=$baseRetryLoadAdResult")

                when (baseRetryLoadAdResult) {
                    is LoadAdResult.Success -> baseRetryLoadAdResult.ad
                    is LoadAdResult.Error -> {
                        val error = baseRetryLoadAdResult.error
                        val baseLoadDuration = timeDiffer.getDiff(baseSecondAttemptStartTime)
                        trackLoadErrorEvent(error, baseLoadDuration, baseUnitId, baseType, null, null, null)
                        null
                    }
                }
            }
        }
    }

    // If the base banner is not loaded, this makes one unfloored bidding load. Otherwise it tries
    // each configured floor in turn and returns the first success, or null when every floor fails
    // or no list is configured.
    private suspend fun loadBiddingBanner(baseAlreadyLoaded: Boolean): BannerAd? {
        val biddingUnitId = biddingLoader.adUnitId

        if (!baseAlreadyLoaded) {
            val startTime = currentDuration.value

            trackFetchEvent(biddingUnitId, biddingType)
            val loadAdResult = biddingLoader.load(null, null)
            logger.log("[AdBannerLoadController][loadBiddingBanner][$biddingType] load result=$loadAdResult")

            return when (loadAdResult) {
                is LoadAdResult.Success -> loadAdResult.ad
                is LoadAdResult.Error -> {
                    val error = loadAdResult.error
                    val loadDuration = timeDiffer.getDiff(startTime)
                    trackLoadErrorEvent(error, loadDuration, biddingUnitId, biddingType, null, null, null)
                    null
                }
            }
        }

        val floors = (if (biddingType == BannerType.NativeBidding) {
            bannerConfig.config.banner.nativeFloor
        } else {
            bannerConfig.config.banner.bannerFloor
        }) ?: return null

        // forEachIndexed is inline, so the return inside it exits loadBiddingBanner. An empty list
        // loops zero times and reaches the final null. For example, with floors [3.0, 1.5], the
        // method tries 3.0 at index 0 and then 1.5 at index 1.
        floors.forEachIndexed { i, floorValue ->
            val floor = floorValue.toFloat()

            val startTime = currentDuration.value

            trackFetchEvent(biddingUnitId, biddingType, floor, i)
            val loadAdResult = biddingLoader.load(floor, null)
            logger.log("[AdBannerLoadController][loadBiddingBanner][$biddingType] load result=$loadAdResult")

            when (loadAdResult) {
                is LoadAdResult.Success -> {
                    return loadAdResult.ad.apply {
                        this.floor = floor
                        this.floorIndex = i
                        this.floorCoefficient = null
                    }
                }
                is LoadAdResult.Error -> {
                    val error = loadAdResult.error
                    val loadDuration = timeDiffer.getDiff(startTime)
                    trackLoadErrorEvent(error, loadDuration, biddingUnitId, biddingType, floor, i, null)
                }
            }
        }

        return null
    }

    // Runs block until it returns true, waiting 2, 4, 8, then 16 seconds between attempts
    private suspend fun retryWithBackoff(block: suspend () -> Boolean) {
        var attempt = 0
        while (!block()) {
            attempt = min(4, attempt + 1)
            delay(2.0.pow(attempt).toInt().toDuration(DurationUnit.SECONDS))
        }
    }

    // Returns whether the base banner is loaded
    private suspend fun runLoad(): Boolean {
        // loadIfNeeded reads this flag to skip overlapping loads. It is cleared only when runLoad
        // reaches its end.
        loading = true

        // The base banner is loaded first, so the bidding step below can see whether it succeeded.
        if (hasBaseUnit && loadedBanner == null) {
            val baseStartTime = currentDuration.value
            loadedBanner = loadBaseBanner()?.also {
                val baseLoadDuration = timeDiffer.getDiff(baseStartTime)
                events.emit(LoadSuccessEvent(
                    it.details,
                    loadDuration = baseLoadDuration,
                    type = it.type,
                    floor = it.floor,
                    floorIndex = it.floorIndex,
                    floorCoefficient = it.floorCoefficient,
                    nextLoadAdIsBidding = biddingBanner != null
                ))
            }
        }

        if (hasFallbackUnit && biddingBanner == null) {
            val biddingStartTime = currentDuration.value

            // The base result chooses the bidding mode: with the base banner held, the bidding
            // load walks the floor list; without it, the bidding load makes one unfloored attempt.
            val baseAlreadyLoaded = loadedBanner != null
            biddingBanner = loadBiddingBanner(baseAlreadyLoaded)?.also {
                val biddingLoadDuration = timeDiffer.getDiff(biddingStartTime)
                events.emit(LoadSuccessEvent(
                    it.details,
                    loadDuration = biddingLoadDuration,
                    type = it.type,
                    floor = it.floor,
                    floorIndex = it.floorIndex,
                    floorCoefficient = it.floorCoefficient,
                    nextLoadAdIsBidding = loadedBanner != null
                ))
            }
        }

        loading = false

        // Only a missing base banner causes a retry, so a bidding failure alone does not keep the
        // backoff loop running.
        return loadedBanner != null
    }
}
