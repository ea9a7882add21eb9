package app.themestore

import android.os.Looper
import com.dordedex.snapcam.DordedexApplication
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Starts the stub server and points the app's base URL at it. */
fun startServer() {
    DordedexApplication.serverBaseUrl = StubServer.start()
}

/** Runs the main looper (where ResourceUtils works) until [done] holds, for at most 20 s. */
fun waitFor(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    assertTrue("timed out waiting for $what", done())
}

/** Asks the theme-store API for the catalog, as the Application does at start, and waits. */
fun loadCatalog(): String? {
    startServer()
    val latch = CountDownLatch(1)
    var error: String? = null
    ThemeStoreHelper.requireThemeStoreData({ latch.countDown() }, { error = it; latch.countDown() })
    assertTrue("catalog request timed out", latch.await(20, TimeUnit.SECONDS))
    return error
}
