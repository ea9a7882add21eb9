package app.crash

import android.app.NotificationManager
import android.content.Context
import android.os.Environment
import com.dordedex.snapcam.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The handler the app's start installs: a worker's uncaught exception leaves a crash file and a notification. */
@RunWith(AppTestRunner::class)
class CrashHandlerTest {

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
