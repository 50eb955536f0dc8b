/*
 * Checks how the ad configuration is built from a RemoteBidConfig and SdkConfig, and how live
 * AdStateEvents change it afterwards. The shared `remote` holds padded and blank strings, so tests
 * can see values trimmed, blank ids dropped and loader strings split into ids and floors. Each
 * test builds an app and reads `adConfig.config`, and some count the tracking events fired on
 * startup or on updates.
 */
package pellevan.saykit.ads

import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

class ConfigTest : AppTest() {
    /**
     * Values carry leading and trailing spaces and blank entries; the assertions expect trimmed
     * ids and blanks removed.
     */
    private val remote = RemoteBidConfig(
        amazon_aps_enabled = true,
        amazon_aps_app_id = " app ",
        amazon_aps_banner_slot_id = "phone-slot",
        amazon_aps_banner_leader_slot_id = "tablet-slot",
        amazon_aps_inter_slot_id = " inter-slot ",
        mediation_interstitial_ids = listOf(" int_a ", "  ", "int_b"),
        mediation_rewarded_ids = listOf(" ", ""),
        mediation_interstitial_post_id = " post ",
        srv_interstitial_payload = "payload-1",
        interstitial_loaders = listOf("int_a:2.5,1.0", "int_b"),
        mediation_banner_floor = listOf("0.5"),
    )

    @Test
    fun remoteConfigBuildsTheSettings() = runTest {
        val app = app(remote, SdkConfig(debug_mediation = true, disable_ad_unit_cache = listOf("x")))
        val config = app.adConfig.config
        // " int_a " is trimmed and "  " dropped; a list with only blank entries becomes null
        // rather than an empty list.
        assertEquals(listOf("int_a", "int_b"), config.interstitial.mediationIds)
        assertNull(config.rewarded.mediationIds)
        assertEquals("post", config.interstitial.postId)
        assertEquals("inter-slot", config.interstitial.apsId)
        assertEquals("phone-slot", config.banner.apsId)
        assertEquals("app", config.apsApplicationId)
        assertEquals("payload-1", config.interstitial.payload)
        assertTrue(config.debugMediation)
        val loaders = config.interstitial.loaders!!
        assertEquals(listOf("int_a", "int_b"), loaders.map { it.id() })
        // "int_a:2.5,1.0" splits into id int_a with floors [2.5, 1.0]; "int_b" has no colon, so
        // its floors are null.
        assertEquals(listOf(listOf(2.5f, 1.0f), null), loaders.map { it.floors() })
        // Startup fires exactly one live-ad-unit event and one banner-floor event.
        assertEquals(1, app.tracked("sk_live_ad_unit").size)
        assertEquals(1, app.tracked("sk_banner_floor_state").size)
    }

    @Test
    fun apsIdsStayNullWhenApsIsOff() = runTest {
        // The slot ids are still set, yet with APS not enabled both APS ids stay null.
        val config = app(remote.copy(amazon_aps_enabled = null)).adConfig.config
        assertNull(config.interstitial.apsId)
        assertNull(config.banner.apsId)
    }

    @Test
    @Config(qualifiers = "sw720dp")
    fun tabletsUseTheLeaderSlot() = runTest {
        assertEquals("tablet-slot", app(remote).adConfig.config.banner.apsId)
    }

    @Test
    fun liveAdStateOverwritesOnlyPresentFieldsAndTracksRealChanges() = runTest {
        val app = app(remote)
        // Fields that are absent keep their old values, so the interstitial payload stays; the
        // empty banner floor list is not applied either, and the floor stays ["0.5"].
        app.liveUpdates.onEvent(AdStateEvent(rewardedPostId = "rv-payload", interstitialLoaders = listOf("int_c"), mediationBannerFloor = emptyList()))
        val config = app.adConfig.config
        assertEquals("payload-1", config.interstitial.payload)
        assertEquals("rv-payload", config.rewarded.payload)
        assertEquals(listOf("int_c"), config.interstitial.mediationLoaders)
        assertEquals(listOf("0.5"), config.banner.bannerFloor)
        // The loader change adds a second live-ad-unit event, while the banner floor, being
        // unchanged, adds none.
        assertEquals(2, app.tracked("sk_live_ad_unit").size)
        assertEquals(1, app.tracked("sk_banner_floor_state").size)

        // Sending values equal to the current ones tracks nothing new.
        app.liveUpdates.onEvent(AdStateEvent(interstitialLoaders = listOf("int_c"), mediationBannerFloor = listOf("0.5")))
        assertEquals(2, app.tracked("sk_live_ad_unit").size)
        assertEquals(1, app.tracked("sk_banner_floor_state").size)
    }
}
