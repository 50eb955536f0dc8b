// Stand-in for Amazon Publisher Services (com.amazon.device.ads), which no registry here serves.
// A slot bids only when a test or the example has put a bid for it in DTBAdRequest.bids.
package com.amazon.device.ads

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

class AdRegistration private constructor(val appKey: String, val context: Context) {
    companion object {
        var registrations = 0
            private set
        var current: AdRegistration? = null
            private set
        var mraidPolicy: MRAIDPolicy? = null
            private set
        var mraidVersions: List<String> = emptyList()
            private set

        fun getInstance(appKey: String, context: Context) = AdRegistration(appKey, context).also {
            current = it
            registrations++
        }

        fun setMRAIDPolicy(policy: MRAIDPolicy) {
            mraidPolicy = policy
        }

        fun setMRAIDSupportedVersions(versions: Array<String>) {
            mraidVersions = versions.toList()
        }
    }
}

enum class MRAIDPolicy { CUSTOM }

enum class DTBAdNetwork { MAX }

class DTBAdNetworkInfo(val network: DTBAdNetwork)

class DTBAdSize(val width: Int, val height: Int, val slotUUID: String)

class DTBAdResponse(val slotUUID: String, val bid: String)

class AdError(val code: Int, val message: String)

interface DTBAdCallback {
    fun onSuccess(response: DTBAdResponse)
    fun onFailure(error: AdError)
}

class DTBAdRequest {
    private var sizes = emptyList<DTBAdSize>()

    fun setSizes(vararg sizes: DTBAdSize) {
        this.sizes = sizes.toList()
    }

    /**
     * Only the first size's slot is looked up, and the callback comes at once from bids, whereas
     * the Amazon SDK asks its servers and calls back later.
     */
    fun loadAd(callback: DTBAdCallback) {
        val slot = sizes.first().slotUUID
        val bid = bids[slot]
        if (bid != null) callback.onSuccess(DTBAdResponse(slot, bid)) else callback.onFailure(AdError(204, "no bid for slot $slot"))
    }

    companion object {
        val bids = ConcurrentHashMap<String, String>()
    }
}
