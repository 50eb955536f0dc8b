// Stand-in for the AppLovin MAX mediation classes (com.applovin.mediation), which no registry here
// serves. No network is reached: each ad unit answers as MaxStandIn was told by a test or the example.
package com.applovin.mediation

import com.applovin.sdk.AppLovinSdkUtils
import java.util.concurrent.ConcurrentHashMap

class MaxAdFormat private constructor(val label: String, val size: AppLovinSdkUtils.Size) {
    companion object {
        val BANNER = MaxAdFormat("BANNER", AppLovinSdkUtils.Size(320, 50))
        val LEADER = MaxAdFormat("LEADER", AppLovinSdkUtils.Size(728, 90))
        val INTERSTITIAL = MaxAdFormat("INTER", AppLovinSdkUtils.Size(-1, -1))
        val REWARDED = MaxAdFormat("REWARDED", AppLovinSdkUtils.Size(-1, -1))
    }
}

object MaxErrorCode {
    const val NO_FILL = 204
    const val RATE_LIMITED = 429
    const val INVALID_AD_UNIT_ID = -5603
    const val NETWORK_ERROR = -1000
    const val NETWORK_TIMEOUT = -1001
    const val AD_NOT_READY = -24
}

class MaxAd(val adUnitId: String, val format: MaxAdFormat, val networkName: String, val revenue: Double, val waterfall: MaxAdWaterfallInfo?)

class MaxError(val code: Int, val message: String, val waterfall: MaxAdWaterfallInfo? = null)

class MaxAdWaterfallInfo(val latencyMillis: Long, val networkResponses: List<MaxNetworkResponseInfo>)

class MaxNetworkResponseInfo(
    val networkName: String,
    val adapterClassName: String,
    val isBidding: Boolean,
    val latencyMillis: Long,
    val adLoadState: String,
    val errorMessage: String?,
)

interface MaxAdListener {
    fun onAdLoaded(ad: MaxAd)
    fun onAdLoadFailed(adUnitId: String, error: MaxError)
    fun onAdDisplayed(ad: MaxAd) {}
    fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {}
    fun onAdHidden(ad: MaxAd) {}
}

object MaxStandIn {
    // revenue is per impression, so 0.002 meets floors up to 2.0 (CPM); errorCode makes every load fail.
    class Fill(val network: String, val revenue: Double, val errorCode: Int? = null, val bidding: Boolean = false)

    private val fills = ConcurrentHashMap<String, Fill>()
    private val expired = ConcurrentHashMap.newKeySet<String>()
    val loads = ConcurrentHashMap<String, Int>()

    fun fill(adUnitId: String, network: String, revenue: Double, bidding: Boolean = false) {
        fills[adUnitId] = Fill(network, revenue, bidding = bidding)
    }

    fun fail(adUnitId: String, errorCode: Int) {
        fills[adUnitId] = Fill("none", 0.0, errorCode)
    }

    // Ads already loaded for the unit stop being ready, as when they expire.
    fun expire(adUnitId: String) {
        expired += adUnitId
    }

    fun reset() {
        fills.clear()
        expired.clear()
        loads.clear()
    }

    fun isExpired(adUnitId: String) = adUnitId in expired

    // A MaxAd when the unit has a fill that meets the floor, else a MaxError; both carry the waterfall.
    fun answer(adUnitId: String, format: MaxAdFormat, floor: Float?): Any {
        val started = System.nanoTime()
        loads.merge(adUnitId, 1, Int::plus)
        expired -= adUnitId
        val fill = fills[adUnitId]
        val code = when {
            fill == null -> MaxErrorCode.NO_FILL
            fill.errorCode != null -> fill.errorCode
            floor != null && fill.revenue * 1000 < floor -> MaxErrorCode.NO_FILL
            else -> null
        }
        val message = code?.let { "load failed with $it for $adUnitId at floor $floor" }
        val latency = (System.nanoTime() - started) / 1_000_000
        val network = fill?.network ?: "none"
        val response = MaxNetworkResponseInfo(
            network, "com.applovin.mediation.adapters.${network.replaceFirstChar(Char::uppercase)}MediationAdapter",
            fill?.bidding ?: false, latency, if (code == null) "AD_LOADED" else "FAILED_TO_LOAD", message,
        )
        val waterfall = MaxAdWaterfallInfo(latency, listOf(response))
        return if (code == null) MaxAd(adUnitId, format, network, fill!!.revenue, waterfall) else MaxError(code, message!!, waterfall)
    }
}
