/*
 * Holds an AdView and its Ad Manager request; load() hands the request to the view.
 */
package pellevan.saykit.ads

import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.admanager.AdManagerAdRequest

internal class AdViewLoadAction(
    private val view: AdView,
    private val request: AdManagerAdRequest,
) {
    suspend fun load() {
        view.loadAd(request)
    }
}
