/*
 * Checks mediation SDK setup and what depends on it. This covers the unit list for selective init,
 * extra parameters and disabled adapters, the user id, the country code, the debuggers and APS
 * registration. It also checks banner size by screen width, and waterfall event logging with its
 * gating by `waterfall_check`. The shared `remote` names one unit per format, so the expected init
 * order can be read against it. `loadedDetails` builds AdDetails from a filled unit for the
 * logging tests.
 */
package pellevan.saykit.ads

import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.MRAIDPolicy
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxStandIn
import com.applovin.sdk.AppLovinSdk
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

class MediationTest : AppTest() {
    private val remote = RemoteBidConfig(
        mediation_interstitial_ids = listOf("int_a"),
        mediation_interstitial_post_id = "int_post",
        interstitial_lite_id = "int_lite",
        mediation_rewarded_pre_id = "rv_pre",
        mediation_banner_ids = listOf("ban_a"),
        mediation_native_ids = listOf("nat_a"),
        inplay_id = "inplay",
        amazon_aps_enabled = true,
        amazon_aps_app_id = "aps-app",
        disabled_networks = "admob, vungle,unity,foo",
    )

    @Test
    fun initializeConfiguresTheSdk() = runTest {
        RemoteConfigHolder.config = RemoteConfig(ads_settings = RemoteConfig.AdsSettings(maxsdk_key = "key"))
        val app = app(remote, SdkConfig(debug_mediation = true, disable_ad_unit_cache = listOf("c1", "c2")))
        var resumed = false
        // Suspends until the SDK is initialized, so `resumed` stays false until `initialize` runs.
        backgroundScope.launch { app.mediation.awaitSdkAndShowDebugger(); resumed = true }
        settle()
        assertFalse(resumed)
        // The count is taken before init so the check can require exactly one new registration
        // across both `initialize` calls.
        val registrations = AdRegistration.registrations

        app.mediation.initialize()
        app.mediation.initialize()
        settle()

        val sdk = AppLovinSdk.getInstance(activity)
        // Init order: interstitial ids, post-bid, lite, rewarded pre-bid, banner, native, then
        // inplay.
        assertEquals(listOf("int_a", "int_post", "int_lite", "rv_pre", "ban_a", "nat_a", "inplay"), sdk.initConfiguration!!.adUnitIds)
        assertEquals("key", sdk.initConfiguration!!.sdkKey)
        assertEquals("c1,c2", sdk.settings.extraParameters["disable_b2b_ad_unit_ids"])
        assertEquals(
            "com.applovin.mediation.adapters.GoogleMediationAdapter,com.applovin.mediation.adapters.UnityAdsMediationAdapter",
            sdk.settings.extraParameters["disable_adapters"],
        )
        assertEquals("user-1", sdk.settings.userIdentifier)
        assertEquals("US", app.countryCode.countryCode)
        assertEquals("c1,c2", app.tracked("sk_disable_max_cache").last().params["extra"])
        assertTrue(resumed)
        assertEquals(3, sdk.mediationDebuggerShown)
        assertTrue(sdk.settings.creativeDebuggerEnabled)
        assertEquals(registrations + 1, AdRegistration.registrations)
        assertEquals("aps-app", AdRegistration.current!!.appKey)
        assertEquals(MRAIDPolicy.CUSTOM, AdRegistration.mraidPolicy)
        assertTrue(app.amazon.enabled)
        assertEquals("maxsdk", FirebaseCrashlytics.getInstance().customKeys["mediation"])
    }

    @Test
    fun selectiveInitCanBeDisabledAndBlankCountryIsNull() = runTest {
        RemoteConfigHolder.config = RemoteConfig(runtime = RemoteConfig.Runtime(disable_selective_init = true))
        val locale = Locale.getDefault()
        // A locale with no country, which gives a null country code; the finally block restores
        // the default for other tests.
        Locale.setDefault(Locale("en"))
        try {
            val app = app(remote.copy(amazon_aps_app_id = null))
            app.mediation.initialize()
            // Disabling selective init leaves the unit list null, and without an APS app id APS
            // stays off.
            assertNull(AppLovinSdk.getInstance(activity).initConfiguration!!.adUnitIds)
            assertNull(app.countryCode.countryCode)
            assertFalse(app.amazon.enabled)
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun phonesGetTheBannerSize() = runTest {
        val app = app()
        // Phones get 320 by 50; the sw720dp test below expects 728 by 90.
        assertEquals(320 to 50, app.mediation.getBannerWidth() to app.mediation.getBannerHeight())
    }

    @Test
    @Config(qualifiers = "sw720dp")
    fun tabletsGetTheLeaderSize() = runTest {
        val app = app()
        assertEquals(728 to 90, app.mediation.getBannerWidth() to app.mediation.getBannerHeight())
    }

    private fun loadedDetails(): AdDetails {
        MaxStandIn.fill("unit", "applovin", 0.001)
        return AdDetails.of(MaxStandIn.answer("unit", MaxAdFormat.INTERSTITIAL, null) as MaxAd, "empty")
    }

    @Test
    fun waterfallEventCarriesTheNetworks() = runTest {
        val app = app()
        MaxMediationManager.logWaterfallEvent(app.mediation, loadedDetails(), "sk_test_waterfall")
        val params = app.tracked("sk_test_waterfall").single().params
        // One attempt, an integer ttl, the network name as JSON in `extra` and the unit id in
        // `trace`.
        assertEquals(1, params["attempts"])
        assertTrue(params["ttl"] is Int)
        assertTrue((params["extra"] as String).contains("\"networkName\":\"applovin\""))
        assertTrue((params["trace"] as String).contains("ad_unit_id=unit"))
    }

    @Test
    fun failedSerializationIsReported() = runTest {
        val app = app()
        // Delegates every dependency to `app` except the serializer, whose factory throws "no
        // gson".
        val broken = object : AdsDependencies by app {
            override fun jsonSerializer() = GsonJsonSerializer { error("no gson") }
        }
        val before = FirebaseCrashlytics.getInstance().exceptions.size
        MaxMediationManager.logWaterfallEvent(MaxMediationManager(broken), loadedDetails(), "sk_test_waterfall")
        // The event is still tracked, but with no `extra`; the failure is tracked as an exception
        // and recorded once in Crashlytics.
        assertNull(app.tracked("sk_test_waterfall").single().params["extra"])
        assertEquals("no gson", app.tracked("sk_exception").single().params["trace"])
        assertEquals(before + 1, FirebaseCrashlytics.getInstance().exceptions.size)
    }

    @Test
    fun waterfallChainsLogOnlyWhenTheCheckAllows() = runTest {
        for (check in listOf(2, 5)) {
            RemoteConfigHolder.config = RemoteConfig(runtime = RemoteConfig.Runtime(waterfall_check = check, disable_cv_manager = true))
            val app = app(RemoteBidConfig(mediation_interstitial_ids = listOf("int_a"), mediation_rewarded_ids = listOf("rv_a")))
            MaxStandIn.fill("int_a", "applovin", 0.001)
            app.mediation.initialize()
            app.interstitialAds.initIfNeeded(app.adConfig.config.interstitial)
            app.rewardedAds.initIfNeeded(app.adConfig.config.rewarded)
            settle(61_000)
            val logged = listOf("sk_waterfall_loaded", "sk_waterfall_failed", "sk_fullscreen_load_failed").map { app.tracked(it).size }
            // A check of 5 logs one loaded, one failed and one load-failed event, while a check of
            // 2 logs none.
            assertEquals(if (check == 5) listOf(1, 1, 1) else listOf(0, 0, 0), logged)
        }
    }

    @Test
    fun everyLoadedUnitIsLoggedOnceIncludingPreBidAndALiveLoader() = runTest {
        // A check of 1 here; every loaded unit is expected to log once.
        RemoteConfigHolder.config = RemoteConfig(runtime = RemoteConfig.Runtime(waterfall_check = 1))
        listOf("int_a" to "admob", "int_pre" to "pre", "int_post" to "meta", "int_lite" to "mintegral", "int_new" to "unity").forEach { MaxStandIn.fill(it.first, it.second, 0.001) }
        val app = app(RemoteBidConfig(interstitial_loaders = listOf("int_a"), mediation_interstitial_pre_id = "int_pre", mediation_interstitial_post_id = "int_post",
            interstitial_lite_id = "int_lite", post_bidding_times = 1, post_bidding_frequency = 1, interstitial_lite_type = "enabled",
            interstitial_lite_networks = listOf("AdMob"), interstitial_confidence_networks = listOf("x")))
        app.mediation.initialize()
        val controller = app.interstitialAds
        controller.initIfNeeded(app.adConfig.config.interstitial)
        settle()
        controller.show(controller.getLoadedAds().single(), ShowReason.NothingElse, "menu")
        // After showing int_a's ad, a live event swaps the loaders to int_new, so the next `load`
        // uses it.
        app.liveServer.push(AdStateEvent(interstitialLoaders = listOf("int_new")))
        settle()
        controller.load()
        settle()
        // Takes the unit id between "ad_unit_id=" and the next comma; the list is sorted because
        // load order is not fixed.
        val logged = app.tracked("sk_waterfall_loaded").map { (it.params["trace"] as String).substringAfter("ad_unit_id=").substringBefore(",") }
        assertEquals(listOf("int_a", "int_lite", "int_new", "int_post", "int_pre"), logged.sorted())
    }
}
