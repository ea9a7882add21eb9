/*
 * Feeds ConfigRetryCallback five failed results while the config server is unreachable, and checks
 * that the shared counter stops at three retries. A success result and the local-config callback
 * then set the view model's subscribed and userReady flags.
 */
package app.subscribe

import app.config.SubscribeConfigLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.dordedex.snapcam.AppTestRunner
import kotlin.jvm.internal.Ref

/** A failed style request loads the config again, at most three times. */
@RunWith(AppTestRunner::class)
class ConfigRetryCallbackTest {

    @Test
    fun failedLoadIsRetriedThreeTimes() {
        val serverUrl = SubscribeConfigLoader.serverUrl
        // Port 1 on loopback has no listener, so every retried load fails as well. The URL is
        // restored before the asserts run.
        SubscribeConfigLoader.serverUrl = "http://127.0.0.1:1"
        val viewModel = SubscribeViewModel()
        // A mutable int box, so the callback and the test share one retry count.
        val count = Ref.IntRef()
        val callback = ConfigRetryCallback(viewModel, count)
        repeat(5) { callback.onResult(false) }
        SubscribeConfigLoader.serverUrl = serverUrl
        assertEquals(3, count.element)
        assertFalse(viewModel.subscribed)
        callback.onResult(true)
        assertTrue(viewModel.subscribed)
        callback.onLocalConfigLoaded()
        assertTrue(viewModel.userReady)
    }
}
