/*
 * Defines the value types shared by ad loading and showing: ad and banner kinds, and the waterfall
 * unit types with their instance counts. AdInfo and AdDetails describe a loaded ad, and AdError a
 * failed one. Load and show requests and LoaderConfig, which parses waterfall entries, round it
 * out. Load results travel as AdInfo or AdError wrapped in AdResult subclasses. AdEventSourceImpl
 * fans events out to any collectors through a shared flow.
 */
package pellevan.saykit.ads

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdWaterfallInfo
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxErrorCode
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

internal enum class AdType(val value: String) { INTERSTITIAL("interstitial"), VIDEO_REWARDED("rewarded") }

internal enum class BannerType(val typeName: String) { Banner("banner"), BannerBidding("banner_bidding"), Native("native"), NativeBidding("native_bidding") }

// Waterfall kinds: EmptyType and FilledType count the earlier loaders without and with floors.
internal interface PrimaryWaterfall
internal interface SecondaryWaterfall

/**
 * toString is final and uses fullName from AdUnitIdentifier, built from baseName and
 * instanceIndex. EmptyType(2) has base 'empty' and index 2, while the singleton types have no
 * index.
 */
internal sealed class AdUnitType(private val name: String, private val index: Int? = null) : AdUnitIdentifier() {
    override fun baseName() = name
    override fun instanceIndex() = index
    final override fun toString() = fullName()
}
internal data class EmptyType(val count: Int = 0) : AdUnitType("empty", count)
internal data class FilledType(val count: Int = 0) : AdUnitType("filled", count)
internal object ProgrammaticType : AdUnitType("programmatic"), PrimaryWaterfall
internal sealed class DirectType : AdUnitType("direct"), SecondaryWaterfall { object Default : DirectType() }
internal object WaterfallType : AdUnitType("waterfall")

internal data class AdInfo(
    val type: AdUnitType,
    val details: AdDetails,
    val floor: Float?,
    val floorIndex: Int?,
    val loadTime: Duration?,
    val finishTime: Duration,
) {
    /**
     * Mutable after load: AdLoader.show sets placement just before showing.
     */
    var placement: String? = null
    var adGroupInfo: AdGroupInfo? = null

    companion object {
        // Higher revenue first; on equal revenue the ad loaded at the higher floor wins.
        val comparator = compareBy<AdInfo>({ it.details.revenue }, { it.floor ?: 0f })
    }
}

internal data class AdDetails(
    val adUnitId: String,
    val network: String,
    val revenue: Double,
    val adType: String,
    private val waterfall: Waterfall? = null,
) {
    fun waterfall() = waterfall

    // Seconds that one ad of a shown group may take.
    fun timeout(): Long = 5

    companion object {
        fun summaryOf(details: AdDetails) = mapOf("ad_unit_id" to details.adUnitId, "network" to details.network, "revenue" to details.revenue)

        /**
         * Copies id, network and revenue from the SDK ad. adType is the caller's label, and
         * waterfall info is wrapped only when the SDK supplies it.
         */
        fun of(ad: MaxAd, adType: String) = AdDetails(ad.adUnitId, ad.networkName, ad.revenue, adType, ad.waterfall?.let(::Waterfall))
    }
}

internal class Waterfall(info: MaxAdWaterfallInfo) {
    /**
     * Latencies arrive in milliseconds and become Durations; networks keep the SDK's response
     * order.
     */
    val duration = info.latencyMillis.milliseconds
    val networks = info.networkResponses.map {
        WaterfallNetwork(it.networkName, it.adapterClassName, it.isBidding, it.latencyMillis.milliseconds, it.adLoadState, it.errorMessage)
    }
}

internal class WaterfallNetwork(
    val networkName: String,
    val adapterClassName: String,
    val bidding: Boolean,
    val latency: Duration,
    val loadState: String,
    val errorMessage: String?,
)

internal data class WaterfallNetworkEntry(
    val networkName: String,
    val adapterClassName: String,
    val bidding: Boolean,
    val latencyMillis: Long,
    val loadState: String,
    val errorMessage: String?,
)

internal data class AdGroupInfo(val index: Int, val networkIds: List<AdUnitType>, val timeout: Long)

internal class AdError(val code: Int, val message: String, val details: AdDetails? = null) {
    fun isNoFill() = code == MaxErrorCode.NO_FILL
    fun isRateLimited() = code == MaxErrorCode.RATE_LIMITED
    fun isWrongAdUnit() = code == MaxErrorCode.INVALID_AD_UNIT_ID
    /**
     * No-fill, network error and network timeout count as retryable; rate-limited and invalid-id
     * errors do not.
     */
    fun isRetryable() = code == MaxErrorCode.NO_FILL || code == MaxErrorCode.NETWORK_ERROR || code == MaxErrorCode.NETWORK_TIMEOUT
    override fun toString() = "AdError(code=$code, message=$message)"

    companion object {
        /**
         * A failed load has no ad, so the details carry a blank network and 0.0 revenue along with
         * the SDK's waterfall, if any.
         */
        fun of(error: MaxError, adUnitId: String, adType: String) =
            AdError(error.code, error.message, AdDetails(adUnitId, "", 0.0, adType, error.waterfall?.let(::Waterfall)))
    }
}

internal sealed class AdResult
internal class LoadFailure(val error: AdError) : AdResult()

internal data class LoadRequest(
    val adUnitType: AdUnitType,
    val startLoadTime: Duration,
    val currentFloor: Float? = null,
    val floorIndex: Int? = null,
    val payload: Any? = null,
)

internal data class AdRequest(val placement: String?, val floor: Float?, val floorIndex: Int?)

internal object AdRequestFactory {
    fun create(placement: String?, floor: Float?, floorIndex: Int?) = AdRequest(placement, floor, floorIndex)
}

// A waterfall entry: an ad unit id, optionally followed by ':' and its comma-separated floors.
internal class LoaderConfig(private val entry: String) {
    /**
     * Trims spaces around the id: ' int_main ' gives 'int_main'.
     */
    fun id() = entry.substringBefore(':').trim()
    /**
     * Reads the part after the first colon, drops anything that is not a number, and returns null
     * when nothing remains. So 'int_main:4.0,1.5' gives [4.0, 1.5] and 'rv_main:3.0' gives [3.0].
     * 'int_backup' gives null, because with no colon there is nothing to parse.
     */
    fun floors(): List<Float>? = entry.substringAfter(':', "").split(',').mapNotNull { it.trim().toFloatOrNull() }.ifEmpty { null }
    override fun toString() = entry
}

internal interface WaterfallEvent {
    val name: String
    val details: AdDetails?
}

internal interface TypedEvent

internal open class AdEvent(override val name: String, override val details: AdDetails?) : WaterfallEvent, TypedEvent {
    override fun toString() = "AdEvent($name, $details)"
}

/**
 * Takes the error's details, so a failed load reports the unit id and waterfall held in the
 * AdError.
 */
internal class LoadEvent(val error: AdError, val duration: Duration, val isFinal: Boolean) :
    AdEvent("sk_fullscreen_load_failed", error.details)

internal fun interface EventHandler {
    fun handle(event: AdEvent)
}

internal class AdEventSourceImpl : EventHandler {
    private val flow = kotlinx.coroutines.flow.MutableSharedFlow<AdEvent>(
        extraBufferCapacity = 16,
        onBufferOverflow = kotlinx.coroutines.channels.BufferOverflow.DROP_OLDEST,
    )
    val events: kotlinx.coroutines.flow.SharedFlow<AdEvent> = flow

    /**
     * tryEmit never suspends. With no collectors the event is dropped, and past 16 buffered events
     * the oldest is dropped, so handle can be called from plain callbacks.
     */
    override fun handle(event: AdEvent) {
        flow.tryEmit(event)
    }
}

internal interface AdCallback {
    fun onAdShown(ad: AdInfo) {}
    fun onAdShowFailed(ad: AdInfo, error: AdError) {}
    fun onAdClosed(ad: AdInfo) {}
}

// A reason is also a callback that hears nothing, for shows that no host waits on.
internal enum class ShowReason : AdCallback { NothingElse, Double, Priority, HighestRevenue }

internal enum class FetchType(val code: Int) { UpgradeDefaultToFloor(0), ReloadAll(1) }

internal enum class BidTier(val value: Int) {
    Default(0), Always(1);

    companion object {
        val all = entries
    }
}

internal data class AdSettings(val times: Int, val frequency: BidTier, val coef: Float, val state: Int)

internal enum class BidStateType { Always, RewardReplaceOnly, NotRewardReplace, Never }

internal data class BidState(val type: BidStateType, val limit: Int, val allowed: Set<String>, val excluded: Set<String>)

internal object AdInfoConverter {
    /**
     * Adds the unit type's full name and the floor, which may be null, to the three summary keys.
     */
    fun convert(ad: AdInfo) = AdDetails.summaryOf(ad.details) + mapOf("ad_unit_type" to ad.type.fullName(), "floor" to ad.floor)
}
