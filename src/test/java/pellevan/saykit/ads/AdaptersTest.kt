/*
 * Checks the post-bid, lite and presenter pieces of the interstitial controller against MaxStandIn
 * fills on a test scheduler. Each test builds a fresh app, drives one piece through its load rules
 * and reads the outcome from return values, tracked analytics events and the adapter's fields.
 */
package pellevan.saykit.ads

import com.applovin.mediation.MaxErrorCode
import com.applovin.mediation.MaxStandIn
import kotlin.time.Duration
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AdaptersTest : AppTest() {
    /**
     * Builds an ad for the given unit, network and revenue with zero duration and three null
     * fields; the type defaults to EmptyType.
     */
    private fun ad(unit: String, network: String, revenue: Double, type: AdUnitType = EmptyType()) =
        AdInfo(type, AdDetails(unit, network, revenue, type.baseName()), null, null, null, Duration.ZERO)

    @Test
    fun postBidFollowsItsLoadRules() = runTest {
        val adapter = app().interstitialAds.secondaryCache
        val source = ad("int_a", "admob", 0.002)
        assertFalse(adapter.canLoadAd(source, false))
        adapter.initIfNeeded("int_post")
        adapter.updateConfig(AdSettings(0, BidTier.Default, 1f, 0))
        assertFalse(adapter.canLoadAd(source, false))
        // Only this second settings change makes the same admob source loadable, while a
        // FilledType source stays refused when the boolean argument is false.
        adapter.updateConfig(AdSettings(0, BidTier.Default, 1.5f, 1))
        assertTrue(adapter.canLoadAd(source, false))
        assertFalse(adapter.canLoadAd(ad("int_b", "admob", 0.002, FilledType()), false))
        // With nothing filled for int_post the load returns null, and afterwards the same source
        // is refused.
        assertNull(adapter.loadAd(source, false))
        assertFalse(adapter.canLoadAd(source, false))

        // Under AdSettings(2, Always, 1.5f, 0) a FilledType source is accepted when the boolean is
        // true, and a load made with true blocks only later true checks; false still accepts the
        // source.
        adapter.updateConfig(AdSettings(2, BidTier.Always, 1.5f, 0))
        assertTrue(adapter.canLoadAd(ad("int_b", "admob", 0.002, FilledType()), true))
        adapter.loadAd(source, true)
        assertFalse(adapter.canLoadAd(source, true))
        assertTrue(adapter.canLoadAd(source, false))
    }

    @Test
    fun postBidLoadsAtTheSourceRevenueAndReportsFailures() = runTest {
        val app = app()
        val adapter = app.interstitialAds.secondaryCache
        adapter.initIfNeeded("int_post")
        adapter.updateConfig(AdSettings(1, BidTier.Always, 1.5f, 0))
        MaxStandIn.fill("int_post", "meta", 0.0029)
        // Source revenue 0.002 times 1.5 gives 0.003, reported as floor 3.0; a 0.0029 fill is
        // below it, so the load returns null and one external error names the floor and the source
        // unit.
        assertNull(adapter.loadAd(ad("int_a", "admob", 0.002), false))
        val error = app.tracked("sk_external_ad_error").single().params
        assertEquals(0, error["ad_format"])
        assertTrue((error["error"] as String).contains("floor 3.0"))
        assertEquals("int_a", (error["info"] as Map<*, *>)["ad_unit_id"])

        // A 0.003 fill meets the floor, and the loaded ad carries floor 3.0.
        MaxStandIn.fill("int_post", "meta", 0.003)
        assertEquals(3.0f, (adapter.loadAd(ad("int_a", "admob", 0.002), false) as AdInfo).floor)
        // Showing an expired ad records one sk_error and leaves no loaded ad.
        MaxStandIn.expire("int_post")
        adapter.showAd("menu", ShowReason.NothingElse)
        assertTrue((app.tracked("sk_error").single().params["error"] as String).contains("post bid interstitial"))
        assertNull(adapter.getLoadedAd())
    }

    @Test
    fun liteLoadsOnlyBesideExactlyOneAdOfItsNetworks() = runTest {
        val app = app()
        val lite = app.interstitialAds.tertiaryCache
        val admob = listOf(ad("int_a", "admob", 0.002))
        assertFalse(lite.canLoadAd(admob))
        lite.initIfNeeded("int_lite")
        // A disabled state refuses, and so does an enabled state with an empty last list; only
        // after the call with list x does a single admob ad qualify.
        app.liveUpdates.applyInterstitialLiteState("disabled", 1, listOf("admob"), listOf("x"))
        assertFalse(lite.canLoadAd(admob))
        app.liveUpdates.applyInterstitialLiteState("enabled", null, null, emptyList())
        assertFalse(lite.canLoadAd(admob))
        app.liveUpdates.applyInterstitialLiteState(null, null, null, listOf("x"))
        assertTrue(lite.canLoadAd(admob))
        // Two ads of the network, or one ad of another network, are refused.
        assertFalse(lite.canLoadAd(admob + ad("int_b", "admob", 0.001)))
        assertFalse(lite.canLoadAd(listOf(ad("int_b", "meta", 0.001))))

        // A failed lite load returns null and reports waterfall_type 2.
        MaxStandIn.fail("int_lite", MaxErrorCode.NETWORK_ERROR)
        assertNull(lite.load())
        assertEquals(2, app.tracked("sk_external_ad_error").single().params["waterfall_type"])
        MaxStandIn.fill("int_lite", "admob", 0.001)
        assertNotNull(lite.load())
        assertFalse(lite.canLoadAd(admob))
        lite.show("menu", ShowReason.NothingElse)
        assertEquals("menu", lite.loader!!.ad.lastPlacement)
        // The first show records its placement; the second show adds the test's only sk_error.
        lite.show("menu", ShowReason.NothingElse)
        assertEquals(1, app.tracked("sk_error").size)
    }

    @Test
    fun presenterShowsGroupsAndTellsTheHost() = runTest {
        MaxStandIn.fill("int_a", "admob", 0.002)
        MaxStandIn.fill("int_b", "meta", 0.001)
        val app = app(RemoteBidConfig(mediation_interstitial_ids = listOf("int_a", "int_b"), interstitial_ui_enabled = true))
        val controller = app.interstitialAds
        controller.loadLoaders(controller.adConfigStore.config.interstitial.loaders!!)
        val ads = controller.loaders.values.map { (it.load(LoadRequest(EmptyType(), Duration.ZERO)) as AdSuccessResult).ad }
            .sortedByDescending { it.details.revenue }
        val heard = mutableListOf<String>()
        val callback = object : AdCallback {
            override fun onAdShown(ad: AdInfo) { heard += "shown ${ad.details.adUnitId}" }
            override fun onAdClosed(ad: AdInfo) { heard += "closed ${ad.details.adUnitId}" }
        }
        val presenter = app.interstitialPresenter
        val revenues = mutableListOf<AdInfo>()

        // An empty list leaves ads null and records one sk_error.
        presenter.showAds(emptyList(), callback, "menu", revenues::add)
        assertNull(presenter.ads)
        assertEquals(1, app.tracked("sk_error").size)

        // Two ads sorted by revenue, int_a (0.002) then int_b (0.001), form groups 0 and 1 with a
        // timeout of 10 on the second; the first show counts one bid.
        presenter.showAds(ads, callback, "menu", revenues::add)
        assertEquals(listOf(0, 1), ads.map { it.adGroupInfo!!.index })
        assertEquals(10L, ads[1].adGroupInfo!!.timeout)
        assertEquals(1, controller.bidCount)
        assertNotNull(presenter.showJob)
        // int_a shows and closes at once; int_b follows only after 10 000 ms of virtual time, and
        // the revenue callback receives both in show order.
        settle()
        assertEquals(listOf("shown int_a", "closed int_a"), heard)
        settle(10_000)
        assertEquals(listOf("shown int_a", "closed int_a", "shown int_b", "closed int_b"), heard)
        assertEquals(ads, revenues)

        // Showing the pair again counts a second bid, while a single ad resets the count to 0 and
        // leaves loadJob null.
        presenter.showAds(ads, callback, "menu", revenues::add)
        assertEquals(2, controller.bidCount)
        presenter.showAds(ads.take(1), callback, "menu", revenues::add)
        assertEquals(0, controller.bidCount)
        assertNull(presenter.loadJob)
    }
}
