/*
 * Runs the interstitial controller through load waterfalls, retries, a pre-bidding delay, ad
 * selection and showing, with each unit's fill or failure set before loading starts. `loaded`
 * builds the app, sets the server bid state, initializes mediation and starts collecting
 * controller results into `results`. It then initializes the interstitial controller and advances
 * virtual time, 61 s by default. The tests then check the loaded ads, the secondary and tertiary
 * caches, load counts per unit and tracked events.
 */
package pellevan.saykit.ads

import com.amazon.device.ads.DTBAdRequest
import com.applovin.mediation.MaxErrorCode
import com.applovin.mediation.MaxStandIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FullscreenTest : AppTest() {
    /**
     * Gets every LoadEvent from the background collector; `isFinal` marks the event that ends a
     * waterfall pass.
     */
    private val results = mutableListOf<LoadEvent>()

    private suspend fun TestScope.loaded(remote: RemoteBidConfig, bid: BidState? = null, wait: Long = 61_000): AppContextImpl {
        val app = app(remote)
        app.liveServer.bidState = bid
        app.mediation.initialize()
        // Launched before `initIfNeeded` so results emitted while loading are collected;
        // `backgroundScope` cancels it when the test ends.
        backgroundScope.launch { app.interstitialAds.results.collect { results += it } }
        app.interstitialAds.initIfNeeded(app.adConfig.config.interstitial)
        settle(wait)
        return app
    }

    @Test
    fun waterfallTriesFloorsInOrderThenPostBidAndLite() = runTest {
        // int_x gets no fill, so the waterfall moves past it.
        MaxStandIn.fill("int_a", "admob", 0.002)
        MaxStandIn.fill("int_post", "meta", 0.004)
        MaxStandIn.fill("int_lite", "mintegral", 0.001)
        DTBAdRequest.bids["aps-slot"] = "bid-1"
        val app = loaded(
            RemoteBidConfig(
                interstitial_loaders = listOf("int_x", "int_a:3.0,1.0"), mediation_interstitial_post_id = "int_post",
                interstitial_lite_id = "int_lite", post_bidding_times = 1, post_bidding_frequency = 1,
                interstitial_lite_type = "enabled", interstitial_lite_networks = listOf("AdMob"), interstitial_confidence_networks = listOf("x"),
                amazon_aps_enabled = true, amazon_aps_app_id = "aps", amazon_aps_inter_slot_id = "aps-slot",
            ),
        )
        val controller = app.interstitialAds
        // int_x and int_a at floor 3.0 both fail, so the single loaded ad is int_a at its second
        // floor 1.0, index 1.
        val ad = controller.getLoadedAds().single()
        assertEquals(1.0f, ad.floor)
        assertEquals(1, ad.floorIndex)
        assertEquals(FilledType(0), ad.type)
        val noFills = app.tracked("interstitial_no_fill")
        // Two no-fill events, both with value 0; the last carries floor 3.0 in `extra` and "204"
        // in `info`.
        assertEquals(listOf(0, 0), noFills.map { it.params["value"] })
        assertTrue((noFills.last().params["extra"] as String).contains("\"floor\":3.0"))
        assertEquals("204", noFills.last().params["info"])
        // The APS bid for the interstitial slot is attached to int_a's ad through its local extra
        // parameters.
        assertEquals("bid-1", (controller.loaders["int_a"]!!.ad.localExtraParameters["amazon_ad_response"] as com.amazon.device.ads.DTBAdResponse).bid)
        // The post-bid cache holds an ad at floor 2.0, and the lite cache is filled from the
        // mintegral unit.
        assertEquals(2.0f, controller.secondaryCache.getLoadedAd()!!.floor)
        assertEquals("mintegral", controller.tertiaryCache.loadedAd!!.details.network)
        // No result was emitted while an ad loaded.
        assertTrue(results.isEmpty())
    }

    @Test
    fun rateLimitsRetryTheSameLoaderAndWrongUnitsSkipIt() = runTest {
        MaxStandIn.fail("int_a", MaxErrorCode.RATE_LIMITED)
        MaxStandIn.fail("int_b", MaxErrorCode.INVALID_AD_UNIT_ID)
        // Waits 60.1 s instead of the default, so only the first pass has reported.
        val app = loaded(RemoteBidConfig(interstitial_loaders = listOf("int_a", "int_b")), wait = 60_100)
        assertEquals(listOf(false), results.map { it.isFinal })
        settle(1_000)
        // The rate-limited unit keeps getting retried, at least four loads within about 61 s.
        assertTrue(MaxStandIn.loads["int_a"]!! >= 4)
        MaxStandIn.fail("int_a", MaxErrorCode.NO_FILL)
        settle(10_000)
        // The invalid unit is tried once and skipped; the pass then ends with a final event
        // carrying its error code and a "wrong ad unit" exception event.
        assertEquals(1, MaxStandIn.loads["int_b"])
        assertEquals(listOf(false, true), results.map { it.isFinal })
        assertEquals(MaxErrorCode.INVALID_AD_UNIT_ID, results.last().error.code)
        assertEquals("wrong ad unit", app.tracked("sk_exception").last().params["info"])
    }

    @Test
    fun preBiddingWaitsForTheDirectDelay() = runTest {
        MaxStandIn.fill("int_pre", "pre", 0.001)
        MaxStandIn.fill("int_a", "admob", 0.001)
        val app = app(RemoteBidConfig(mediation_interstitial_ids = listOf("int_a"), mediation_interstitial_pre_id = "int_pre"))
        // With a direct delay of 5, int_a is still unloaded at 4 s and loaded once by 6 s, and a
        // RefreshRequest has been sent.
        app.liveServer.directDelay = 5
        app.interstitialAds.initIfNeeded(app.adConfig.config.interstitial)
        settle(4_000)
        assertNull(MaxStandIn.loads["int_a"])
        settle(2_000)
        assertEquals(1, MaxStandIn.loads["int_a"])
        assertTrue(app.liveServer.requests.any { it is RefreshRequest })
    }

    @Test
    fun choosesOneAdAPairOrTheBestByRevenue() = runTest {
        MaxStandIn.fill("int_a", "admob", 0.002)
        val remote = RemoteBidConfig(interstitial_loaders = listOf("int_a"), mediation_interstitial_post_id = "int_post", post_bidding_times = 1, post_bidding_frequency = 1)
        val pair = BidState(BidStateType.NotRewardReplace, 2, setOf("empty"), setOf("direct"))
        val app = loaded(remote, pair)
        val controller = app.interstitialAds
        // Only int_a has loaded, so the reason is NothingElse.
        assertEquals(ShowReason.NothingElse, controller.selectAdToShow(false, false)!!.second)

        MaxStandIn.fill("int_post", "meta", 0.002)
        // Once the post-bid unit fills, two ads are ready: they form the bid pair and the reason
        // becomes Double.
        controller.loadExternalLoaders(controller.getLoadedAds().single())
        settle()
        assertEquals(ShowReason.Double, controller.selectAdToShow(false, false)!!.second)
        assertEquals(listOf("int_a", "int_post"), controller.selectBidPairAds()!!.map { it.details.adUnitId })
        // With the first flag set, or with `bidCount` at 2, the reason is Priority instead.
        assertEquals(ShowReason.Priority, controller.selectAdToShow(true, false)!!.second)
        controller.bidCount = 2
        assertEquals(ShowReason.Priority, controller.selectAdToShow(false, false)!!.second)

        // Once the post-bid ad has expired and the second flag is set, selection falls back to
        // NothingElse.
        MaxStandIn.expire("int_post")
        assertEquals(ShowReason.NothingElse, controller.selectAdToShow(false, true)!!.second)
    }

    @Test
    fun higherRevenueWinsAndPreBidCanBeHeldBack() = runTest {
        // Set before `loaded`, so the app is built with pre-bidding IIR disabled.
        RemoteConfigHolder.config = RemoteConfig(ads_settings = RemoteConfig.AdsSettings(pre_bidding_iir_disabled = true))
        MaxStandIn.fill("int_pre", "pre", 0.003)
        MaxStandIn.fill("int_a", "admob", 0.002)
        val app = loaded(RemoteBidConfig(interstitial_loaders = listOf("int_a"), mediation_interstitial_pre_id = "int_pre"))
        val controller = app.interstitialAds
        // The pre-bid ad (0.003) beats int_a (0.002) and is chosen as ProgrammaticType for
        // HighestRevenue; with the first flag set it is held back and NothingElse results.
        assertEquals(ProgrammaticType to ShowReason.HighestRevenue, controller.selectAdToShow(false, false)!!.let { it.first.single().type to it.second })
        assertEquals(ShowReason.NothingElse, controller.selectAdToShow(true, false)!!.second)
    }

    @Test
    fun showUsesTheLoaderOfTheAdAndClearsOneThatIsNotReady() = runTest {
        MaxStandIn.fill("int_a", "admob", 0.002)
        MaxStandIn.fill("int_b", "admob", 0.001)
        val app = loaded(RemoteBidConfig(mediation_interstitial_ids = listOf("int_a", "int_b")))
        val controller = app.interstitialAds
        assertTrue(controller.hasReadyAd())
        // Only int_a's ad is loaded even though int_b also fills; showing it records the placement
        // on int_a's ad and leaves nothing ready.
        val ad = controller.getLoadedAds().single()
        controller.show(ad, ShowReason.NothingElse, "level_end")
        assertEquals("level_end", controller.loaders["int_a"]!!.ad.lastPlacement)
        assertFalse(controller.hasReadyAd())

        controller.loadNext()
        settle()
        // Expires the reloaded ad, so showing it clears the loader's ad and tracks an `sk_error`
        // naming int_a.
        MaxStandIn.expire("int_a")
        controller.show(controller.getLoadedAds().single(), ShowReason.NothingElse, "menu")
        assertNull(controller.loaders["int_a"]!!.loadedAd)
        assertTrue((app.tracked("sk_error").single().params["info"] as String).contains("int_a"))
    }

    @Test
    fun postBidAndLiteLoadAgainAfterShowingWithNothingReady() = runTest {
        MaxStandIn.fill("int_a", "admob", 0.002)
        val controller = loaded(RemoteBidConfig(interstitial_loaders = listOf("int_a"), mediation_interstitial_post_id = "int_post", interstitial_lite_id = "int_lite",
            post_bidding_times = 1, post_bidding_frequency = 1, interstitial_lite_type = "enabled", interstitial_lite_networks = listOf("AdMob"), interstitial_confidence_networks = listOf("x"))).interstitialAds
        // Shows both caches while nothing else is ready; the next `load` then loads the post-bid
        // and lite units a second time each.
        controller.secondaryCache.showAd("menu", ShowReason.NothingElse)
        controller.tertiaryCache.show("menu", ShowReason.NothingElse)
        controller.load()
        settle()
        assertEquals(listOf(2, 2), listOf(MaxStandIn.loads["int_post"], MaxStandIn.loads["int_lite"]))
    }
}
