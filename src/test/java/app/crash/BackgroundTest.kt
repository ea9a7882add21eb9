package app.crash

import android.app.NotificationManager
import android.content.Context
import android.os.Environment
import app.themestore.waitFor
import com.dordedex.snapcam.home.HomeActivity
import org.json.JSONArray
import org.robolectric.Robolectric
import com.dordedex.snapcam.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The background work the app's start sets up: crash capture, and the statistics of a screen. */
@RunWith(AppTestRunner::class)
class BackgroundTest {

    @Test
    fun screenEventReachesTheStubServer() {
        val posted = AppTestRunner.received("/stats/104")
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        waitFor("the event") { posted.any { it.contains("f000_hp_show") } }
        val event = posted.flatMap { body -> JSONArray(body).let { a -> (0 until a.length()).map(a::getJSONObject) } }
            .first { it.getString("op") == "f000_hp_show" }
        assertEquals(6, event.getInt("pn"))
    }

    @Test
    fun workerCrashLeavesFileAndNotification() {
        val worker = Thread({ throw IllegalStateException("worker failed") }, "crash-worker")
        worker.start()
        worker.join(10_000)
        val dir = File(AppUtils.application.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "error_log")
        val manager = AppUtils.application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val end = System.currentTimeMillis() + 10_000
        while (shadowOf(manager).allNotifications.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20)
        val file = dir.listFiles()!!.single { it.name.startsWith("Crash_") }
        assertTrue(file.readText().contains("crash-worker"))
        assertTrue(file.readText().contains("worker failed"))
        assertEquals(1, shadowOf(manager).allNotifications.size)
    }
}
