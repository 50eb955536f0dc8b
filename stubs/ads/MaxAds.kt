// Stand-in for the AppLovin MAX ad classes (com.applovin.mediation.ads), which no registry here
// serves. Loads are answered at once by MaxStandIn; a shown ad reports displayed, then hidden.
package com.applovin.mediation.ads

import android.app.Activity
import android.content.Context
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxErrorCode
import com.applovin.mediation.MaxStandIn

private class AdSlot(val adUnitId: String, val format: MaxAdFormat) {
    var listener: MaxAdListener? = null
    var ad: MaxAd? = null
    val extraParameters = mutableMapOf<String, String?>()
    val localExtraParameters = mutableMapOf<String, Any?>()

    val isReady get() = ad != null && !MaxStandIn.isExpired(adUnitId)

    /**
     * The listener is called before load() returns, whereas MAX loads over the network and calls
     * back later.
     */
    fun load() {
        ad = null
        when (val answer = MaxStandIn.answer(adUnitId, format, extraParameters["floor"]?.toFloatOrNull())) {
            is MaxAd -> listener?.onAdLoaded(answer.also { ad = it })
            else -> listener?.onAdLoadFailed(adUnitId, answer as MaxError)
        }
    }
}

abstract class MaxFullscreenAd internal constructor(adUnitId: String, format: MaxAdFormat) {
    private val slot = AdSlot(adUnitId, format)
    val adUnitId get() = slot.adUnitId
    val isReady get() = slot.isReady
    val localExtraParameters: Map<String, Any?> get() = slot.localExtraParameters
    var lastPlacement: String? = null
        private set

    fun setListener(listener: MaxAdListener) {
        slot.listener = listener
    }

    fun setExtraParameter(key: String, value: String?) {
        slot.extraParameters[key] = value
    }

    fun setLocalExtraParameter(key: String, value: Any?) {
        slot.localExtraParameters[key] = value
    }

    fun loadAd() = slot.load()

    /**
     * Displayed and hidden are reported at once with no screen shown, whereas MAX reports hidden
     * only when the user closes the ad.
     */
    fun showAd(placement: String?) {
        val ad = slot.ad ?: return
        val listener = slot.listener
        if (!slot.isReady) {
            listener?.onAdDisplayFailed(ad, MaxError(MaxErrorCode.AD_NOT_READY, "ad is not ready"))
            return
        }
        lastPlacement = placement
        slot.ad = null
        listener?.onAdDisplayed(ad)
        listener?.onAdHidden(ad)
    }

    fun destroy() {
        slot.ad = null
        slot.listener = null
    }
}

class MaxInterstitialAd(adUnitId: String, activity: Activity) : MaxFullscreenAd(adUnitId, MaxAdFormat.INTERSTITIAL)

class MaxRewardedAd private constructor(adUnitId: String) : MaxFullscreenAd(adUnitId, MaxAdFormat.REWARDED) {
    companion object {
        /**
         * A new object is made on each call, whereas MAX keeps one rewarded ad per ad unit id.
         */
        fun getInstance(adUnitId: String, activity: Activity) = MaxRewardedAd(adUnitId)
    }
}

class MaxAdView(adUnitId: String, format: MaxAdFormat, context: Context) : FrameLayout(context) {
    private val slot = AdSlot(adUnitId, format)
    val localExtraParameters: Map<String, Any?> get() = slot.localExtraParameters

    fun setListener(listener: MaxAdListener) {
        slot.listener = listener
    }

    fun setExtraParameter(key: String, value: String?) {
        slot.extraParameters[key] = value
    }

    fun setLocalExtraParameter(key: String, value: Any?) {
        slot.localExtraParameters[key] = value
    }

    fun loadAd() = slot.load()
}
