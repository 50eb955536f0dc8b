/*
 * Exercises the live-updates manager in both directions. Events pushed through `liveServer` or
 * passed to `onEvent` change the ad config and the manager's state. Ad callbacks become requests
 * recorded in `liveServer.requests`. Other tests cover the refresh timer's reaction to TimerEvent,
 * the capping and tracking of post-bid settings and their handoff to the secondary cache, and the
 * normalising of interstitial lite state. A `settle` after each push or callback lets the handling
 * run before the assertions.
 */
package pellevan.saykit.ads

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LiveUpdatesTest : AppTest() {
    private val ad = AdInfo(FilledType(1), AdDetails("int_a", "admob", 0.002, "filled"), 2.5f, 1, 3.seconds, 5.seconds)

    @Test
    fun serverEventsAndRequestsFlowBothWays() = runTest {
        val app = app(RemoteBidConfig(mediation_interstitial_ids = listOf("int_a")))
        val live = app.liveUpdates
        // Settles first so the manager is listening before events are pushed.
        settle()
        app.liveServer.push(AdStateEvent(interstitialLoaders = listOf("int_z")))
        app.liveServer.push(GlobalCountEvent(true))
        app.liveServer.push(PostBidEvent(3, 1, 1.2f, false))
        app.liveServer.push(BannerCoefEvent(1.5f))
        app.liveServer.push(InterstitialCoefEvent(0.8f))
        settle()
        assertEquals(listOf("int_z"), app.adConfig.config.interstitial.mediationLoaders)
        assertTrue(live.adShowing)
        assertEquals(PostBidState(3, 1, 1.2f, false), live.postBidState)
        assertEquals(1.5f to 0.8f, live.bannerCoef to live.interstitialCoef)
        // GlobalCountEvent(true) set `adShowing`; closing an interstitial clears it.
        live.onAdClosed(AdType.INTERSTITIAL)
        assertFalse(live.adShowing)

        live.onVideoAdLoaded(AdType.INTERSTITIAL, ad, false, 4, 2, 0.004)
        live.onVideoImpression(AdType.VIDEO_REWARDED, ad, null, 5, 3)
        settle()
        // Network, type and revenue come from `ad`, along with floor 2.5 and index 1; 4 and 2 are
        // the counts passed to `onVideoAdLoaded`.
        val info = LiveUpdatesAdInfo("admob", FilledType(1), 0.002, 2.5f, 1, 2.seconds, 4, 2)
        assertEquals(VideoLoadRequestWithCpm(false, null, 0.004, info), app.liveServer.requests[0])
        // The impression request reuses that info with the counts 5 and 3 passed here, and a null
        // replacement value.
        assertEquals(ImpressionRequest(null, info.copy(globalCount = 5, sessionCount = 3)), app.liveServer.requests[1])

        val forwarded = mutableListOf<LiveEvent>()
        var resets = 0
        // Both collectors are started and settled before the events, so the emissions that follow
        // reach them.
        backgroundScope.launch { live.eventFlow.collect { forwarded += it } }
        backgroundScope.launch { live.commandFlow.collect { resets++ } }
        settle()
        live.onEvent(EventForward("open_store"))
        live.onEvent(ResetEvent)
        settle()
        assertEquals(listOf(EventForward("open_store")), forwarded)
        // EventForward is passed on through `eventFlow`, and ResetEvent reaches `commandFlow`
        // exactly once.
        assertEquals(1, resets)
    }

    @Test
    fun disabledLiveUpdatesNeitherListenNorSend() = runTest {
        // With this flag set, pushes change nothing and callbacks send no requests, even after 120
        // s.
        RemoteConfigHolder.config = RemoteConfig(runtime = RemoteConfig.Runtime(disable_cv_manager = true))
        val app = app()
        settle()
        app.liveServer.push(GlobalCountEvent(true))
        app.liveUpdates.onVideoImpression(AdType.INTERSTITIAL, ad, "replaced", 1, 1)
        settle(120_000)
        assertFalse(app.liveUpdates.adShowing)
        assertTrue(app.liveServer.requests.isEmpty())
    }

    @Test
    fun timerRestartsOnANewIntervalAndStopsOnZero() = runTest {
        val app = app()
        val refreshes = { app.liveServer.requests.count { it is RefreshRequest } }
        settle(60_000)
        // The default interval gives one refresh in the first 60 s; a 10 s interval then adds
        // three in 30 s.
        assertEquals(1, refreshes())
        app.liveUpdates.onEvent(TimerEvent(10.seconds))
        settle(30_000)
        assertEquals(4, refreshes())
        settle(5_000)
        app.liveUpdates.onEvent(TimerEvent(10.seconds))
        settle(5_000)
        assertEquals(5, refreshes())
        // A zero interval stops refreshes for the next 60 s, and a later 10 s interval brings them
        // back within 10 s.
        app.liveUpdates.onEvent(TimerEvent(Duration.ZERO))
        settle(60_000)
        assertEquals(5, refreshes())
        app.liveUpdates.onEvent(TimerEvent(10.seconds))
        settle(10_000)
        assertEquals(6, refreshes())
    }

    @Test
    fun postBidStateIsCappedTrackedAndHandedToTheAdapter() = runTest {
        val app = app()
        val live = app.liveUpdates
        app.interstitialAds.secondaryCache.initIfNeeded("int_post")
        // Default settings before any event, and nothing tracked yet.
        assertEquals(AdSettings(1, BidTier.Default, 1f, 0), live.bidState.value)
        assertTrue(app.tracked("sk_post_bid_state").isEmpty())
        live.onEvent(PostBidConfigEvent(25, 7, -1f, 1))
        // 25 times is capped at 10, the -1 coef is kept at 1, the tier stays Default and try
        // becomes 1.
        assertEquals(AdSettings(10, BidTier.Default, 1f, 1), live.bidState.value)
        val event = app.tracked("sk_post_bid_state").single().params
        // `value` holds the previous parameters and `extra` the raw received ones, uncapped.
        assertEquals("{\"post_bidding_times\":1,\"post_bidding_frequency\":0,\"post_bidding_coef\":1.0,\"post_bidding_try\":0}", event["value"])
        assertEquals("{\"post_bidding_times\":25,\"post_bidding_frequency\":7,\"post_bidding_coef\":-1.0,\"post_bidding_try\":1}", event["extra"])
        assertEquals(live.bidState.value, app.interstitialAds.secondaryCache.currentConfig)
        live.onRemoteConfig(RemoteBidConfig(post_bidding_frequency = 1, post_bidding_coef = 1.5f))
        // Remote config changes only the fields it sets: frequency 1 gives the Always tier and
        // coef 1.5, while times and try stay. The result reaches the secondary cache.
        assertEquals(AdSettings(10, BidTier.Always, 1.5f, 1), app.interstitialAds.secondaryCache.currentConfig)
        // All-null inputs give no parameters at all.
        assertNull(LiveUpdatesManager.buildPostBidParams(null, null, null, null))
    }

    @Test
    fun liteStateIsLowercasedAndUnknownTypesDisable() = runTest {
        val app = app()
        val live = app.liveUpdates
        assertEquals(InterstitialLiteState(InterstitialLiteType.Disabled, 0, emptyList(), emptyList()), live.interstitialLiteState)
        live.onEvent(VideoLoadedEvent("enabled", 2, listOf("AdMob"), null))
        // Networks are lowercased and a null confidence list becomes empty.
        assertEquals(InterstitialLiteState(InterstitialLiteType.Enabled, 2, listOf("admob"), emptyList()), live.interstitialLiteState)
        live.onEvent(VideoLoadedEvent("sometimes", null, listOf("admob"), null))
        // An unknown type disables lite; the tracked `extra` keeps the raw type with the
        // lowercased networks.
        assertEquals(InterstitialLiteType.Disabled, live.interstitialLiteState!!.type)
        val tracked = app.tracked("sk_interstitial_lite_state")
        assertEquals(2, tracked.size)
        assertEquals("{\"interstitial_lite_type\":\"sometimes\",\"interstitial_lite_networks\":[\"admob\"]}", tracked.last().params["extra"])
        live.onEvent(VideoLoadedEvent(null, null, listOf("ADMOB"), null))
        // Networks that differ only in case, sent with no type, add no tracking event.
        assertEquals(2, app.tracked("sk_interstitial_lite_state").size)
        assertNull(LiveUpdatesManager.buildInterstitialLiteParams(null, null, null, null))
    }
}
