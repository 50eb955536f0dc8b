// Stand-in for Google Mobile Ads' AdView and AdManagerAdRequest and for Firebase Crashlytics, which
// no registry here serves: the members this SDK calls, keeping what they are given.
package com.google.android.gms.ads

import android.content.Context
import android.widget.FrameLayout
import com.google.android.gms.ads.admanager.AdManagerAdRequest

class AdView(context: Context) : FrameLayout(context) {
    val requests = mutableListOf<AdManagerAdRequest>()

    fun loadAd(request: AdManagerAdRequest) {
        requests += request
    }
}
