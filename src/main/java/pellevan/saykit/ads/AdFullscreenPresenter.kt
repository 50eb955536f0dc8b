/*
 * Shows fullscreen ads from a list, using the primary controller for interstitials and the
 * secondary one for rewarded video. A list of more than one ad is a group: each ad gets its index,
 * the list's network types and the summed timeout, and a post-bid load starts from the first ad.
 * For a group, showAd then starts a timer that shows the next ad once the timeout passes. The ads
 * list and the two jobs are shared state that showAds resets before each new list.
 */
package pellevan.saykit.ads

import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class AdFullscreenPresenter(
    val adType: AdType,
    val adSettings: AdSessionState,
    appContext: AppContext,
) : AdPresenterApi, AdPresenterContext by appContext {
    var ads: List<AdInfo>? = null
    var loadJob: Job? = null
    var showJob: Job? = null

    fun showAds(
        ads: List<AdInfo>,
        callback: AdCallback,
        placement: String?,
        onRevenueLevelReceived: (AdInfo) -> Unit,
    ) {
        // An empty list is logged and tracked as sk_error, and the current list and jobs are left
        // untouched.
        if (ads.isEmpty()) {
            val message = "[AdFullscreenPresenter][show] Empty ads list"
            logger.error(message)
            analytics.track(event = "sk_error", value = message)
            return
        }

        // The previous list's jobs are cancelled first, so its pending timeout cannot show an ad
        // after the new list starts.
        this.ads = null
        loadJob?.cancel()
        showJob?.cancel()
        loadJob = null
        showJob = null

        this.ads = ads

        if (ads.size > 1) {
            val networkIds = ads.map { it.type }
            // The timeout is summed over the whole group: for example, timeouts of 5 and 10 give
            // 15 seconds for each ad.
            val timeout = ads.fold(0L) { accumulator, adInfo ->
                accumulator + adInfo.details.timeout()
            }
            ads.forEachIndexed { index, adInfo ->
                adInfo.adGroupInfo = AdGroupInfo(index, networkIds, timeout)
            }
            scope.launch {
                postBidForFullscreenAd()
            }
            // bidCount counts group shows in a row, and a single-ad show resets it to 0.
            adSettings.bidCount++
        } else {
            adSettings.bidCount = 0
        }

        showAd(ads.first(), callback, placement, onRevenueLevelReceived)
    }

    fun showAd(
        ad: AdInfo,
        callback: AdCallback,
        placement: String?,
        onRevenueLevelReceived: (AdInfo) -> Unit,
    ) {
        onRevenueLevelReceived(ad)

        // The timeout and the reload run only while the current list is a group.
        if (this.ads.orEmpty().size > 1) {
            val configs = events.config
            val config = when (adType) {
                AdType.INTERSTITIAL -> configs.interstitial
                AdType.VIDEO_REWARDED -> configs.rewarded
            }
            if (config.uiEnabled) {
                showJob?.cancel()
                showJob = scope.launch {
                    retryAd(ad)
                }
            }
            loadJob?.cancel()
            loadJob = scope.launch {
                showTimeout(ad, callback, placement, onRevenueLevelReceived)
            }
        }

        scope.launch {
            adRequest(
                ad = ad,
                callback = callback,
                placement = placement,
            )
        }
    }

    private fun controller() = if (adType == AdType.INTERSTITIAL) primaryFullscreenAds() else secondaryFullscreenAds()

    // Post-bid loads from the group's first ad while the group shows.
    private fun postBidForFullscreenAd() {
        ads?.firstOrNull()?.let(controller()::loadExternalLoaders)
    }

    // Reloads the waterfall so that an ad is ready once the group is shown.
    private suspend fun retryAd(ad: AdInfo) {
        logger.log("[AdFullscreenPresenter][retryAd] after ${ad.details.adUnitId}")
        controller().load()
    }

    // When the group's time is up, its next ad is shown.
    private suspend fun showTimeout(
        ad: AdInfo,
        callback: AdCallback,
        placement: String?,
        onRevenueLevelReceived: (AdInfo) -> Unit,
    ) {
        val group = ad.adGroupInfo ?: return
        delay(group.timeout.seconds)
        // Past the last ad nothing more is shown; each next ad waits the same summed timeout
        // again.
        ads?.getOrNull(group.index + 1)?.let { showAd(it, callback, placement, onRevenueLevelReceived) }
    }

    private suspend fun adRequest(ad: AdInfo, callback: AdCallback, placement: String?) =
        controller().show(ad, callback, placement.orEmpty())
}
