/*
 * Exercises work started by the app's own start: the statistics upload for the home screen, the
 * per-day event counts in RecordCounter and the crash handler for uncaught exceptions. Each test
 * triggers the work, then polls with waitFor or a timed loop until its asynchronous result shows
 * up.
 */
package app.crash

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Environment
import app.crash.record.count.EventType
import app.crash.record.count.RecordCounter
import app.themestore.waitFor
import com.dordedex.snapcam.home.HomeActivity
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import com.dordedex.snapcam.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The background work the app's start sets up: crash capture, the statistics of a screen, the event counts. */
@RunWith(AppTestRunner::class)
class BackgroundTest {

    @Test
    fun screenEventReachesTheStubServer() {
        // Collects the bodies posted to this statistics path on the test runner's stub server.
        val posted = AppTestRunner.received("/stats/104")
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        waitFor("the event") { posted.any { it.contains("f000_hp_show") } }
        // Each posted body is a JSON array of events, so the arrays are flattened before looking
        // for the home-screen event.
        val event = posted.flatMap { body -> JSONArray(body).let { a -> (0 until a.length()).map(a::getJSONObject) } }
            .first { it.getString("op") == "f000_hp_show" }
        // The page number recorded for this screen's event.
        assertEquals(6, event.getInt("pn"))
        // the app's token and channel
        assertEquals("com.dordedex.snapcam", event.getString("at"))
        assertEquals(200, event.getInt("ch"))
    }

    @Test
    fun theDaysCountsOutliveARestart() {
        val rating = EventType.RATING_GUIDE.key
        // The start loads one cache entry per EventType; increasing before that could be
        // overwritten by the load.
        waitFor("the counts of the start") { RecordCounter.eventCache.size == EventType.values().size }
        val today = RecordCounter.getTodayCount(rating)
        RecordCounter.increase(rating)
        waitFor("the count") { RecordCounter.getTodayCount(rating) == today + 1 }
        // a new process starts with no counts in memory, and the app's start reads them back
        RecordCounter.eventCache.clear()
        RuntimeEnvironment.getApplication().onCreate()
        waitFor("the counts read back") { RecordCounter.getTodayCount(rating) == today + 1 }
    }

    @Test
    fun workerCrashLeavesFileAndNotification() {
        // The exception escapes the thread's run, so it reaches the default uncaught-exception
        // handler the app installed.
        val worker = Thread({ throw IllegalStateException("worker failed") }, "crash-worker")
        worker.start()
        // Waits at most 10 seconds for the thread to die.
        worker.join(10_000)
        val dir = File(AppUtils.application.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "error_log")
        val manager = AppUtils.application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val end = System.currentTimeMillis() + 10_000
        // The crash file and notification are written after the thread dies, so this polls up to
        // 10 seconds for the notification.
        while (shadowOf(manager).allNotifications.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20)
        // single fails if the crash left no Crash_ file or more than one.
        val file = dir.listFiles()!!.single { it.name.startsWith("Crash_") }
        assertTrue(file.readText().contains("crash-worker"))
        assertTrue(file.readText().contains("worker failed"))
        assertEquals(1, shadowOf(manager).allNotifications.size)
        // with no cause, the error's own message is the title
        assertEquals("worker failed", shadowOf(manager).allNotifications[0].extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString())
    }
}
