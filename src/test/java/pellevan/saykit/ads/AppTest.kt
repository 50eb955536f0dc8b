/*
 * Gives every test a fresh app on a virtual-time scheduler, with helpers to advance time and to
 * read back analytics events and log lines.
 */
package pellevan.saykit.ads

import android.app.Activity
import com.amazon.device.ads.DTBAdRequest
import com.applovin.mediation.MaxStandIn
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

// Each test builds the app as the host does, on the test's scheduler.
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var activity: Activity

    @Before
    fun resetWorld() {
        MaxStandIn.reset()
        DTBAdRequest.bids.clear()
        RemoteConfigHolder.config = RemoteConfig()
        ShadowLog.clear()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    internal fun TestScope.app(remote: RemoteBidConfig = RemoteBidConfig(), sdk: SdkConfig = SdkConfig()): AppContextImpl {
        // One StandardTestDispatcher serves as all three dispatchers, so every coroutine waits for
        // the test to advance time, and backgroundScope cancels loops still running when the test
        // ends.
        val dispatcher = StandardTestDispatcher(testScheduler)
        return AppContextImpl(activity, backgroundScope, AppDispatchers(dispatcher, dispatcher, dispatcher), "user-1")
            .also {
                it.adConfig.applyRemoteConfig(sdk, remote)
                it.liveUpdates.onRemoteConfig(remote)
            }
    }

    // Runs what the app scheduled within the next millis of virtual time.
    fun TestScope.settle(millis: Long = 0) {
        // advanceTimeBy leaves tasks due exactly at the new time unrun, so runCurrent runs them;
        // settle() with 0 runs only what is due now.
        advanceTimeBy(millis)
        runCurrent()
    }

    internal fun AppContextImpl.tracked(name: String) = recorder.events().filter { it.name == name }

    fun logs(): List<String> = ShadowLog.getLogsForTag(Logger.TAG).map { it.msg }
}
