package app.themestore

import android.os.Looper
import app.resource.ResourceUtils
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch

/** Runs the main looper (where ResourceUtils works) until [done] holds, for at most 20 s. */
fun waitFor(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    assertTrue("timed out waiting for $what", done())
}

/**
 * Asks the theme-store API (the stub server that AppTestRunner starts) for the catalog, as the
 * Application does at start, and waits.
 */
fun loadCatalog(): String? {
    val latch = CountDownLatch(1)
    var error: String? = null
    ThemeStoreHelper.requireThemeStoreData({ latch.countDown() }, { error = it; latch.countDown() })
    waitFor("the catalog") { latch.count == 0L }
    return error
}

/** Records what ResourceUtils reports for one request. */
class Result : ResourceUtils.ResourceListener {
    val progress = ArrayList<Int>()
    var value: Any? = null
    var error: String? = null
    var failed = false
    override fun onSuccess(result: Any) { value = result }
    override fun onError(error: String?) { this.error = error; failed = true }
    override fun onProgress(progress: Int) { this.progress.add(progress) }
    val done get() = value != null || failed
}

/** ResourceUtils.getResourceById for [id], waited for. */
fun request(id: Int): Result {
    val result = Result()
    ResourceUtils.getResourceById(id, result)
    waitFor("resource $id") { result.done }
    return result
}
