/*
 * Drives the whole SDK from one host activity under Robolectric. It first seeds MaxStandIn fills,
 * an Amazon bid and the global RemoteConfigHolder, then builds one AppContextImpl. From there it
 * walks through config, live updates, mediation start, the fullscreen waterfall and show, banners,
 * billing and the update popup, printing each result. All app coroutines run on a single
 * StandardTestDispatcher over the test scheduler, so nothing advances until step is called.
 * Seeding comes first so that the loads that follow find their fills, bid and config already in
 * place.
 */
package pellevan.saykit.example

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import com.amazon.device.ads.DTBAdRequest
import com.applovin.mediation.MaxStandIn
import com.google.gson.Gson
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import pellevan.saykit.R
import pellevan.saykit.ads.AdCallback
import pellevan.saykit.ads.AdInfo
import pellevan.saykit.ads.AdStateEvent
import pellevan.saykit.ads.AppContextImpl
import pellevan.saykit.ads.AppDispatchers
import pellevan.saykit.ads.BidState
import pellevan.saykit.ads.BidStateType
import pellevan.saykit.ads.Logger
import pellevan.saykit.ads.PaymentMethod
import pellevan.saykit.ads.Product
import pellevan.saykit.ads.PurchaseOffer
import pellevan.saykit.ads.PurchaseRequest
import pellevan.saykit.ads.RemoteBidConfig
import pellevan.saykit.ads.RemoteConfig
import pellevan.saykit.ads.RemoteConfigHolder
import pellevan.saykit.ads.SdkConfig

// The host app's part: it builds the SDK in its activity, tells the stand-ins what to answer, and
// runs each job once, printing what comes back. Run it with the command in the README.
@RunWith(RobolectricTestRunner::class)
class HostExample {
    /**
     * Remote ad settings under RemoteBidConfig's key names. The first interstitial id is padded
     * with spaces, and loader entries take the form id:floor,floor. So 'int_main:4.0,1.5' names
     * int_main with floors 4.0 and 1.5, while 'int_backup' carries no floors. The
     * amazon_aps_inter_slot_id value is the same key that DTBAdRequest.bids is filled under below.
     */
    private val remoteJson = """{"mediation_interstitial_ids":[" int_main ","int_backup"],"mediation_interstitial_post_id":"int_post",
        "interstitial_lite_id":"int_lite","mediation_rewarded_ids":["rv_main"],"mediation_banner_ids":["banner_fallback","banner_main"],
        "mediation_banner_floor":["2.0","0.5"],"mediation_native_ids":["native_bid","native_main"],"mediation_native_floor":["1.5","0.8"],
        "interstitial_loaders":["int_main:4.0,1.5","int_backup"],"post_bidding_times":2,
        "post_bidding_frequency":1,"interstitial_lite_type":"enabled","interstitial_lite_networks":["Meta"],
        "interstitial_confidence_networks":["meta"],"amazon_aps_enabled":true,"amazon_aps_app_id":"aps-app","amazon_aps_inter_slot_id":"aps-inter"}"""

    /**
     * advanceTimeBy runs tasks due strictly before the new time, and runCurrent then runs those
     * due exactly at it. Idling the main looper afterwards lets work posted to the Android main
     * thread, such as listener calls and dialogs, run too. With the default 0 it only flushes
     * pending work.
     */
    private fun TestScope.step(millis: Long = 0) {
        advanceTimeBy(millis)
        runCurrent()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun hostUsesTheSdk() = runTest {
        // setup() takes the activity through create, start and resume, so it is visible and can
        // host the dialogs shown later.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Each fill call names an ad unit, the network it answers with and its revenue; int_backup
        // gets no fill entry.
        MaxStandIn.fill("int_main", "applovin", 0.002)
        MaxStandIn.fill("int_post", "meta", 0.0025)
        MaxStandIn.fill("int_lite", "mintegral", 0.0012)
        MaxStandIn.fill("rv_main", "unity", 0.004)
        MaxStandIn.fill("banner_main", "admob", 0.0008)
        MaxStandIn.fill("banner_fallback", "meta", 0.001)
        MaxStandIn.fill("native_main", "admob", 0.002)
        MaxStandIn.fill("native_bid", "meta", 0.001)
        DTBAdRequest.bids["aps-inter"] = "aps-bid-1"
        // RemoteConfigHolder is a process-wide object, so this assignment is seen by every
        // AppContextImpl and has to come before the work that reads it. use_legacy_gp true makes
        // useLegacyGp true.
        RemoteConfigHolder.config = Gson().fromJson("""{"runtime":{"waterfall_check":1,"use_legacy_gp":true},"ads_settings":{"maxsdk_key":"demo-key"}}""", RemoteConfig::class.java)
        val remote = Gson().fromJson(remoteJson, RemoteBidConfig::class.java)
        // One StandardTestDispatcher fills all three AppDispatchers slots, so every coroutine the
        // app starts waits on testScheduler and runs only inside step.
        val dispatcher = StandardTestDispatcher(testScheduler)
        // backgroundScope is cancelled when runTest ends, so the app's long-lived collectors do
        // not keep the run from finishing. The fixed user id replaces the random UUID default.
        val app = AppContextImpl(activity, backgroundScope, AppDispatchers(dispatcher, dispatcher, dispatcher), "player-42")

        // int_backup is named in disable_ad_unit_cache; the same remote object is handed to
        // liveUpdates on the next line.
        app.adConfig.applyRemoteConfig(SdkConfig(disable_ad_unit_cache = listOf("int_backup")), remote)
        app.liveUpdates.onRemoteConfig(remote)
        val config = app.adConfig.config
        println("remote config: interstitial ids=${config.interstitial.mediationIds}, loaders=${config.interstitial.loaders}, aps=${config.interstitial.apsId}")

        step()
        // The step before the push lets whatever applyRemoteConfig and onRemoteConfig launched run
        // first. The step after it delivers the event before config.rewarded is read.
        app.liveServer.push(AdStateEvent(rewardedLoaders = listOf("rv_main:3.0"), rewardedPostId = "rv-payload"))
        step()
        println("live ad state: rewarded loaders=${config.rewarded.mediationLoaders}, payload=${config.rewarded.payload}")

        app.mediation.initialize()
        // The mediation SDK's singleton is read back to show what initialize passed to it.
        val sdk = com.applovin.sdk.AppLovinSdk.getInstance(activity)
        println("mediation: ad units=${sdk.initConfiguration?.adUnitIds}, user=${sdk.settings.userIdentifier}, country=${app.countryCode.countryCode}, amazon=${app.amazon.enabled}")
        println("banner size: ${app.mediation.getBannerWidth()}x${app.mediation.getBannerHeight()}")

        // The bid state is set before initIfNeeded, so it is in place when loading begins.
        app.liveServer.bidState = BidState(BidStateType.Always, 3, setOf("filled"), setOf("direct"))
        app.interstitialAds.initIfNeeded(config.interstitial)
        app.rewardedAds.initIfNeeded(config.rewarded)
        // Advances 61 seconds of virtual time, so every load and delayed task scheduled within
        // that span runs before the loaded ads are read.
        step(61_000)
        val loaded = app.interstitialAds.getAllLoadedAds()
        println("fullscreen waterfall: " + loaded.joinToString { "${it.details.adUnitId}(${it.type}, floor=${it.floor})" })
        println("post-bid: ${app.interstitialAds.secondaryCache.getLoadedAd()?.details?.adUnitId}, lite: ${app.interstitialAds.tertiaryCache.loadedAd?.details?.adUnitId}")
        // AdLoader emits sk_waterfall_loaded and sk_waterfall_failed. This prefix keeps those and
        // any other sk_waterfall events the recorder holds.
        println("waterfall logs: " + app.recorder.events().filter { it.name.startsWith("sk_waterfall") }.map { "${it.name}:${it.params["attempts"]}" })

        // The !! stops the run here if selectAdToShow chooses nothing; otherwise it yields the ads
        // to show and the reason.
        val (ads, reason) = app.interstitialAds.selectAdToShow(isRewardReplace = false, validateCache = true)!!
        println("chosen: ${ads.map { it.details.adUnitId }} because $reason")
        // Only shown and closed are overridden. onAdShowFailed keeps AdCallback's empty default,
        // so a failed show prints nothing here.
        val host = object : AdCallback {
            override fun onAdShown(ad: AdInfo) = println("host heard: shown ${ad.details.adUnitId} at ${ad.placement}")
            override fun onAdClosed(ad: AdInfo) = println("host heard: closed ${ad.details.adUnitId}")
        }
        app.interstitialPresenter.showAds(ads, host, "level_end") { println("revenue: ${it.details.revenue}") }
        // 20 seconds of virtual time let the show sequence run before banners start.
        step(20_000)

        app.banner.initIfNeeded(config.banner.bannerIds, null)
        app.banner.loadIfNeeded(0.0005f, 1.2f)
        step()
        println("banner loads: ${MaxStandIn.loads.filterKeys { it.startsWith("banner") }}")
        app.nativeBanner.initIfNeeded(config.banner.nativeIds, null)
        app.nativeBanner.loadIfNeeded(null, null)
        step()
        // Native progress is read back from Logger.TAG log lines. For success lines,
        // BannerAd.toString puts the ad unit id right after 'BannerAd(', so the text up to the
        // next comma is that id.
        val nativeLogs = ShadowLog.getLogsForTag(Logger.TAG).map { it.msg }.filter { "Native" in it }
        println("native banner: tried " + nativeLogs.filter { "trackFetchEvent" in it }.map { it.substringAfter("adUnitId=").substringBefore(", floorIndex") } +
            ", loaded " + nativeLogs.filter { "result=Success" in it }.map { it.substringAfter("BannerAd(").substringBefore(",") })

        app.liveUpdates.onVideoAdLoaded(pellevan.saykit.ads.AdType.INTERSTITIAL, loaded.first(), false, 1, 1, null)
        step()
        println("live updates: server got ${app.liveServer.requests.map { it::class.simpleName }}, bid state=${app.liveUpdates.bidState.value}")

        app.purchaseApi.addProduct(Product("gems", "Gems", "100 gems", 0.99, "USD"))
        app.billing.setServiceState(enabled = true, saypay = true)
        // The purchase waits on a dialog, so it runs in async. The first step brings the dialog
        // up, the click answers it, and the second step lets the purchase finish before await.
        val purchase = async { app.billing.makePurchaseWithRetry(PurchaseRequest("gems"), PurchaseOffer(PaymentMethod.Platform), null) }
        step()
        // The cast throws if no AlertDialog has been shown.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        println("billing dialog: ${shadowOf(dialog).title} / ${shadowOf(dialog).message}")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        step()
        println("purchase answered: ${purchase.await()}")

        // The popup's flow is collected in backgroundScope, and cancelling this job is the only
        // close step taken here. The final print reports whether the dialog is still showing
        // afterwards.
        val popup = backgroundScope.launch { app.appUpdatePopup.show("Update ready", "Version 2 is here", "Update").collect { println("popup clicked") } }
        step()
        val shown = ShadowDialog.getLatestDialog()
        val button = shown.findViewById<TextView>(R.id.sk_app_update_button)
        println("popup: ${shown.findViewById<TextView>(R.id.sk_app_update_title).text} / ${button.text}")
        button.performClick()
        step()
        popup.cancel()
        step()
        println("popup showing after cancel: ${shown.isShowing}")
    }
}
