/*
 * Tests small ad SDK pieces on a Robolectric app built by AppTest's app(), calling settle() after
 * asynchronous steps before checking results. The first test collects the app update popup's flow
 * and checks its texts, width, cancelability and click emissions. The others feed events and
 * values through forwarders, recorders and filtering collectors and check what arrives. The last
 * checks the value types' equality and how Gson reads the JSON types.
 */
package pellevan.saykit.ads

import android.view.View
import android.widget.TextView
import com.google.gson.Gson
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pellevan.saykit.R

class PiecesTest : AppTest() {
    @Test
    fun appUpdatePopupShowsTheTextsAndEmitsOnEachClick() = runTest {
        val app = app()
        val clicks = mutableListOf<Unit>()
        // The flow is collected in backgroundScope so that runTest does not wait on it; each
        // button click adds one Unit to clicks.
        val job = backgroundScope.launch { app.appUpdatePopup.show("Update", "A new version", "Get it").collect { clicks += it } }
        settle()
        val dialog = ShadowDialog.getLatestDialog()
        // The title's parent is taken as the popup's content root, so its layout width can be
        // checked below.
        val content = dialog.findViewById<View>(R.id.sk_app_update_title).parent as View
        assertEquals("Update", content.findViewById<TextView>(R.id.sk_app_update_title).text)
        assertEquals("A new version", content.findViewById<TextView>(R.id.sk_app_update_description).text)
        val button = content.findViewById<TextView>(R.id.sk_app_update_button)
        assertEquals("Get it", button.text)
        val resources = activity.resources
        // The expected width is the maximum width dimension capped at the screen width: with a
        // maximum of 400 px on a 320 px wide screen it is 320.
        assertEquals(resources.getDimensionPixelSize(R.dimen.sk_app_update_width_max).coerceAtMost(resources.displayMetrics.widthPixels), content.layoutParams.width)
        assertFalse(shadowOf(dialog).isCancelable)
        button.performClick()
        button.performClick()
        settle()
        assertEquals(2, clicks.size)
        // Clicks emit but do not close the dialog; only cancelling the collecting job does, as the
        // next lines check.
        assertTrue(dialog.isShowing)
        job.cancel()
        settle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun eventPiecesForwardRecordAndSignal() = runTest {
        val app = app()
        val source = AdEventSourceImpl()
        val seen = mutableListOf<AdEvent>()
        backgroundScope.launch { source.events.collect { seen += it } }
        settle()
        val event = AdEvent("sk_waterfall_loaded", null)
        EventForwardLambda(source).run(event)
        settle()
        assertEquals(listOf(event), seen)

        NotificationStartEventAction(NotificationScheduler(app)).run()
        assertEquals(mapOf("old_state" to "local"), app.tracked("notification_start").single().params)
        InsertEventsLambda(app.recorder, arrayListOf("raw", null))()
        // takeLast(2) skips any rows already stored by the app, and the null entry must come back
        // as null.
        assertEquals(listOf("raw", null), app.analyticsDatabase().eventsDao().all().takeLast(2))

        var started = 0
        // The lambda runs its block once when the flow is collected and emits nothing, so the list
        // is empty and started is 1.
        assertEquals(emptyList<Any?>(), flow(FlowRefreshLambda { started++ }).toList())
        assertEquals(1, started)
    }

    @Test
    fun collectorsPassOnlyWhatTheirRulesAllow() = runTest {
        val passed = mutableListOf<Any?>()
        val sink = FlowCollector<Any?> { passed += it }
        val event = AdEvent("e", null)
        for (value in listOf(null, "text", event)) {
            TypeFilterCollector(sink).emit(value)
            TypeFilterFlowCollector(sink).emit(value)
            TypeFilterCollector2(sink).emit(value)
        }
        // Three inputs pass through three collectors, and only the AdEvent gets through each one,
        // which gives three copies.
        assertEquals(listOf(event, event, event), passed)
        passed.clear()
        TrueFilterCollector(sink).emit(true)
        TrueFilterCollector(sink).emit(false)
        // Going by this check, the collector passes false and drops true.
        assertEquals(listOf(false), passed)
        passed.clear()

        val app = app()
        // Six waterfall_check values are tried, and exactly two of them let the event through the
        // app's mediation, as the count below requires.
        for (check in 0..5) {
            RemoteConfigHolder.config = RemoteConfig(runtime = RemoteConfig.Runtime(waterfall_check = check))
            WaterfallFilterCollector(sink, app.mediation).emit(event)
        }
        assertEquals(listOf(event, event), passed)
    }

    @Test
    fun valueTypesCompareAndReadJson() {
        assertEquals("filled_2", FilledType(2).fullName())
        assertEquals("empty", EmptyType().fullName())
        assertEquals("direct", DirectType.Default.fullName())
        val details = AdDetails("int_a", "admob", 0.002, "empty")
        val ad = AdInfo(EmptyType(), details, null, null, null, Duration.ZERO)
        assertEquals(AdSuccessResult(ad), AdSuccessResult(ad.copy()))
        // The floor takes part in equality, so a copy with another floor gives a different result.
        assertNotEquals(AdSuccessResult(ad), AdSuccessResult(ad.copy(floor = 1f)))
        assertEquals(LevelsChunkData("a", 1, 2.seconds), LevelsChunkData("a", 1, 2.seconds))
        assertNotEquals(LevelsChunkData("a", 1, 2.seconds), LevelsChunkData("a", 2, 2.seconds))

        val gson = Gson()
        val dto = gson.fromJson("{\"hash\":\"h1\",\"language\":\"en\",\"strings\":{\"ok\":\"OK\"}}", LocalizationDto::class.java)
        assertEquals(LocalizationDto("h1", "en", mapOf("ok" to "OK")), dto)
        // Gson reads an untyped JSON number as a Double, so 3 comes back as 3.0.
        assertEquals(mapOf("level" to 3.0), gson.fromJson<Map<String, Any>>("{\"level\":3}", StringObjectMapToken().type))
        assertEquals(mapOf("k" to "v"), gson.fromJson<SerializedState>("{\"values\":{\"k\":\"v\"}}", SerializedStateTypeToken().type).values)
    }
}
