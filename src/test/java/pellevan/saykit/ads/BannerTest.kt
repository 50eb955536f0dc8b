/*
 * Drives banner and native banner loading against MaxStandIn fills and checks the order of fetch
 * attempts, load results and retries through the SDK's log lines. The first id acts as the bidding
 * unit, tried at each floor of the remote list in turn, and the last as the base unit loaded as
 * Banner or Native. The final test checks the small banner helpers directly.
 */
package pellevan.saykit.ads

import android.widget.FrameLayout
import com.amazon.device.ads.DTBAdRequest
import com.applovin.mediation.MaxStandIn
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BannerTest : AppTest() {
    /**
     * Fetch lines keep only the text after the method tag, e.g. "adUnitId=base, type=Banner, ...".
     */
    private fun fetches() = logs().filter { it.startsWith("[AdBannerLoadController][trackFetchEvent]") }.map { it.substringAfter("] ") }
    private fun results() = logs().filter { it.contains("load result=") }.map { it.substringAfter("load result=") }

    @Test
    fun baseLoadsAtTheScaledFloorAndRetriesOnceWithout() = runTest {
        MaxStandIn.fill("base", "admob", 0.5)
        DTBAdRequest.bids["aps-banner"] = "bid-9"
        val app = app(RemoteBidConfig(mediation_banner_floor = listOf("3.0", "1.0")))
        app.amazonAds().initialized = true
        val banner = app.banner
        banner.initIfNeeded(listOf("fallback", "base"), "aps-banner")
        banner.initIfNeeded(listOf("other"), null)
        // 0.5 × 2.0 = 1.0 is logged as base floor 1000.0; the 0.5 fill is below it, so the base
        // fails once and succeeds on a retry without a floor. The second initIfNeeded changes
        // nothing, and fallback, having no fill, fails at both floors 3.0 and 1.0.
        banner.loadIfNeeded(0.5f, 2f)
        settle()
        assertEquals(
            listOf(
                "adUnitId=base, type=Banner, floor=1000.0, floorIndex=null, floorCoefficient=2.0",
                "adUnitId=base, type=Banner, floor=null, floorIndex=null, floorCoefficient=null",
                "adUnitId=fallback, type=BannerBidding, floor=3.0, floorIndex=0, floorCoefficient=null",
                "adUnitId=fallback, type=BannerBidding, floor=1.0, floorIndex=1, floorCoefficient=null",
            ),
            fetches(),
        )
        assertTrue(results()[1].startsWith("Success(ad=BannerAd(base, Banner, floor=null"))
        assertEquals(1, logs().count { it.startsWith("[AdBannerLoadController][trackLoadErrorEvent] error=AdError(code=204") && it.contains("adUnitId=fallback") && it.contains("floorIndex=1") })
        assertEquals(1, logs().count { it.startsWith("[AdBannerLoadController][trackLoadErrorEvent]") && it.contains("adUnitId=base") })
        // Reads the private amazonBid field by reflection to confirm the bid for slot aps-banner
        // was kept.
        val bid = AdBannerLoadController::class.java.getDeclaredField("amazonBid").apply { isAccessible = true }.get(banner)
        assertEquals("bid-9", (bid as AmazonResponse).response.bid)
    }

    @Test
    fun biddingWinsAtTheFirstFloorItMeets() = runTest {
        MaxStandIn.fill("base", "admob", 0.01)
        MaxStandIn.fill("fallback", "meta", 0.002)
        val banner = app(RemoteBidConfig(mediation_banner_floor = listOf("3.0", "1.0"))).banner
        banner.initIfNeeded(listOf("fallback", "base"), null)
        banner.loadIfNeeded(null, null)
        settle()
        // fallback's 0.002 fill misses the 3.0 floor with error 204 and meets the 1.0 floor.
        assertEquals(listOf("Success(ad=BannerAd(base", "Error(error=AdError(code=204", "Success(ad=BannerAd(fallback"), results().map { it.take(28).substringBefore(",") })
        assertEquals("adUnitId=fallback, type=BannerBidding, floor=1.0, floorIndex=1, floorCoefficient=null", fetches().last())
        // A second load with both banners in place loads nothing; after fallback is cleared only
        // fallback reloads, so base stays at 1 load and fallback reaches 4, two attempts per
        // round.
        banner.loadIfNeeded(null, null)
        settle()
        assertEquals(1, MaxStandIn.loads["base"])
        banner.clearLoadedBanner("fallback")
        banner.loadIfNeeded(null, null)
        settle()
        assertEquals(1, MaxStandIn.loads["base"])
        assertEquals(4, MaxStandIn.loads["fallback"])
    }

    @Test
    fun withoutABaseBannerBiddingTriesOnceAndTheBaseBacksOff() = runTest {
        MaxStandIn.fill("fallback", "meta", 0.002)
        val app = app()
        val banner = app.banner
        banner.initIfNeeded(listOf("fallback", "mid", "base"), null)
        // Three ids record one sk_error carrying the list as JSON, and the missing floor list
        // records another.
        assertEquals("[\"fallback\",\"mid\",\"base\"]", app.tracked("sk_error").first().params["message"])
        assertEquals("floor list is empty", app.tracked("sk_error").last().params["message"])
        banner.loadIfNeeded(null, null)
        settle()
        // Without floors the bidding unit is tried once, with no floor.
        assertEquals("adUnitId=fallback, type=BannerBidding, floor=null, floorIndex=null, floorCoefficient=null", fetches().last())
        // With no base fill, the base retries after 2 s and again after 4 s more, giving 3 loads.
        settle(2_000)
        settle(4_000)
        assertEquals(3, MaxStandIn.loads["base"])
        assertEquals(1, MaxStandIn.loads["fallback"])
        // A new loadIfNeeded starts a fourth base load at once.
        banner.loadIfNeeded(null, null)
        settle()
        assertEquals(4, MaxStandIn.loads["base"])
        // After the fill, exactly one more base load happens over the next 62 s of virtual time.
        MaxStandIn.fill("base", "admob", 0.001)
        settle(2_000)
        settle(60_000)
        assertEquals(5, MaxStandIn.loads["base"])
    }

    @Test
    fun nativeBannerBidsAtTheNativeFloors() = runTest {
        MaxStandIn.fill("nat_base", "admob", 0.01)
        val app = app(RemoteBidConfig(mediation_banner_floor = listOf("3.0"), mediation_native_ids = listOf("nat_bid", "nat_base"), mediation_native_floor = listOf("2.0", "1.0")))
        app.nativeBanner.initIfNeeded(app.adConfig.config.banner.nativeIds, null)
        app.nativeBanner.loadIfNeeded(null, null)
        settle()
        // Native ids use the native floors 2.0 and 1.0, not the banner floor 3.0.
        assertEquals(listOf("nat_base, type=Native, floor=null", "nat_bid, type=NativeBidding, floor=2.0", "nat_bid, type=NativeBidding, floor=1.0"), fetches().map { it.substringAfter("=").substringBefore(", floorIndex") })
        assertTrue(results()[0].startsWith("Success(ad=BannerAd(nat_base"))
    }

    @Test
    fun oneIdIsTheBaseAlone() = runTest {
        MaxStandIn.fill("only", "admob", 0.001)
        val banner = app().banner
        banner.initIfNeeded(listOf("only"), null)
        banner.loadIfNeeded(null, null)
        settle()
        assertEquals(listOf("adUnitId=only, type=Banner, floor=null, floorIndex=null, floorCoefficient=null"), fetches())
        // A single id is loaded only as the base, and clearing it lets the next load fetch it
        // again.
        banner.clearLoadedBanner("only")
        banner.loadIfNeeded(null, null)
        settle()
        assertEquals(2, MaxStandIn.loads["only"])
    }

    @Test
    fun bannerPiecesClearLoadAndLog() = runTest {
        val parent = FrameLayout(activity)
        val container = FrameLayout(activity).apply { addView(FrameLayout(activity)) }
        parent.addView(container)
        val holder = BannerHolder(container)
        // Clearing empties the container, removes it from its parent and nulls the holder's
        // reference; the test expects a second clear with no container not to throw.
        ClearBannerLambda(holder).clear()
        assertEquals(0, container.childCount + parent.childCount)
        assertNull(holder.container)
        ClearBannerLambda(holder).clear()

        val view = AdView(activity)
        val request = AdManagerAdRequest.Builder().build()
        // The load action hands its request to the AdView unchanged.
        AdViewLoadAction(view, request).load()
        assertEquals(listOf(request), view.requests)

        // The web logger writes the event under the MaxBannerWebLoader tag.
        BannerWebEventLogger(MaxBannerWebLoader(app()), BannerWebEvent("loaded", "https://ads.example/b")).log()
        assertEquals("[MaxBannerWebLoader][event] BannerWebEvent(name=loaded, url=https://ads.example/b)", logs().last())
    }
}
