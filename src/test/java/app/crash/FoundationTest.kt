/*
 * Checks shared pieces on a plain Application, so the app's own start-up does not run. Room DAOs
 * are exercised on in-memory databases, the GCM helpers on a round trip, the isToday extension on
 * two timestamps, and BaseActivity's permission flow through a small subclass. Because the real
 * application class is absent, setUp assigns AppUtils.application before each test.
 */
package app.crash

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.room.Room
import org.robolectric.RuntimeEnvironment
import app.crash.record.RecordEvent
import app.local.db.LocalResource
import com.dordedex.snapcam.base.BaseActivity
import com.dordedex.snapcam.utils.resource.db.LocalResourceDatabase
import com.zero.supportlib.utils.db.MainDatabase
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import com.dordedex.snapcam.AppTestRunner
import org.robolectric.annotation.Config

/** The shared foundation: Room's hand-written implementations, the GCM pair, the permission path. */
@RunWith(AppTestRunner::class)
@Config(application = Application::class)
class FoundationTest {

    @Before
    fun setUp() {
        // Needed because AppUtils and the Room builders below use this context and the plain
        // Application sets nothing.
        AppUtils.application = RuntimeEnvironment.getApplication()
    }

    @Test
    fun recordDaoSavesAndFindsByEventType() {
        // In-memory with main-thread queries allowed, so DAO calls run directly in the test and
        // the data goes away on close.
        val db = Room.inMemoryDatabaseBuilder(AppUtils.application, MainDatabase::class.java).allowMainThreadQueries().build()
        db.cacheDao().save(RecordEvent().apply { id = 3; totalCount = 2; todayCount = 1; lastTime = 5L })
        val found = db.cacheDao().findById(3)!!
        assertEquals(2, found.totalCount)
        assertEquals(5L, found.lastTime)
        // An id that was never saved gives null.
        assertNull(db.cacheDao().findById(4))
        db.close()
    }

    @Test
    fun localResourceDaosKeepTheirOwnTables() {
        val db = Room.inMemoryDatabaseBuilder(AppUtils.application, LocalResourceDatabase::class.java).allowMainThreadQueries().build()
        db.resourceDao.insert(LocalResource(7, "http://x/7.zip", "/data/7", "filter"))
        db.resourceDao.insert(LocalResource(8, "http://x/8.zip", "/data/8", "sticker"))
        // Deletes by the resource id, leaving only 8.
        db.resourceDao.deleteByResourceId(7)
        assertEquals(listOf(8L), db.resourceDao.getAll()!!.map { it.resourceId })
        // The home-resource DAO has its own table, so inserts into resourceDao never show up here.
        assertTrue(db.homeResourceDao().getAll()!!.isEmpty())
        db.close()
    }

    @Test
    fun gcmRoundTripAndToday() {
        // The same token must both seal and open the text for the round trip to return the
        // original JSON.
        val sealed = AppUtils.encryptGCM("{\"a\":1}", "token")
        assertEquals("{\"a\":1}", AppUtils.decryptGCM(sealed, "token"))
        assertTrue(System.currentTimeMillis().isToday)
        // Two days back is outside today whatever the time of day.
        assertTrue(!(System.currentTimeMillis() - 2 * 86_400_000L).isToday)
    }

    /**
     * A layoutId of null lets the activity start without a layout; granted records what the base
     * class passes on.
     */
    class PermissionActivity : BaseActivity() {
        override val layoutId: Int? = null
        var granted: Array<String>? = null
        override fun onPermissionsGranted(permissions: Array<String>) {
            granted = permissions
        }
    }

    @Test
    fun permissionResultsReachTheActivity() {
        val controller = Robolectric.buildActivity(PermissionActivity::class.java)
        // The theme is set before setup because an AppCompat activity needs an AppCompat theme
        // when it is created.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat)
        val activity = controller.setup().get()
        activity.delegatePermissionRequest(arrayOf(Manifest.permission.CAMERA))
        // The grant is fed straight into onRequestPermissionsResult, so the test follows the path
        // from the result to onPermissionsGranted without a system dialog.
        activity.onRequestPermissionsResult(1000, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), activity.granted)
    }
}
