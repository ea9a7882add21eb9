/*
 * Tests the statistics pipeline against local HTTP servers by reading the rows it leaves in the
 * app's content provider. Beans become protocol-104 rows that are uploaded, retried, marked failed
 * or deleted. Activity lifecycle callbacks purge sent rows, and conversion data sets the
 * attribution fields. setUp clears the cached singletons and then wires the application, a
 * StubServer URL and a BufferedUploadWorker into a tracker got from getInstance; the clearing
 * comes first. The status and rowIds helpers query the provider directly, so each test can see
 * what the pipeline stored, kept or removed.
 */
package stats

import android.app.Activity
import android.app.Application
import android.content.ContentValues
import android.os.Environment
import android.os.Looper
import app.crash.AppUtils
import app.http.AttributionTracker
import app.http.ServiceBinding
import app.http.model.StatisticsRecord
import app.http.model.StatisticsDatabaseManager
import app.statistics.AdIdState
import app.statistics.AdvertisingId
import app.statistics.ForegroundMonitor
import app.statistics.PrefsStore
import app.statistics.ReportCache
import app.statistics2.StatisticsBean
import attribution.user.ChannelUserType
import attribution.user.ConversionListener
import attribution.user.UseType
import attribution.user.UserTypeStore
import com.dordedex.snapcam.AppTestRunner
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import stats.upload.BufferedUploadWorker
import stats.upload.BuilderUploadWorker
import stats.upload.EventUploader
import stats.upload.PlainUploadWorker
import stats.upload.UploadWorker
import stubserver.StubServer
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/** The statistics pipeline: bean to event 104, storage, upload with retries, purge, attribution. */
@RunWith(AppTestRunner::class)
@Config(application = Application::class)
class StatsPipelineTest {
    private lateinit var app: Application
    private lateinit var tracker: AttributionTracker

    @Before
    fun setUp() {
        // Clears each cached singleton, so the objects this test uses are fetched again afterwards
        // rather than kept from an earlier test.
        StatisticsDatabaseManager.instance = null
        PrefsStore.instance = null
        ReportCache.instance = null
        AdIdState.instance = null
        UserTypeStore.instance = null
        AttributionTracker.instance = null
        app = RuntimeEnvironment.getApplication()
        AppUtils.application = app
        AdvertisingId.instance.context = app
        tracker = AttributionTracker.getInstance()
        tracker.application = app
        tracker.context = app
        // StubServer.start gives the base URL, and the tests look up bodies by path under it, such
        // as /stats/104.
        tracker.serverUrl = StubServer.start()
        tracker.sessionHandler = BufferedUploadWorker()
    }

    @Test
    fun cachedReportsAreReadBackWithoutExternalStorage() {
        // With external storage reported unmounted, a report saved for protocol 59 must still load
        // back by id with its json unchanged.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED)
        val cache = ReportCache.getInstance(app)
        cache.saveReport(StatisticsRecord().apply { id = "r1"; protocol = 59; json = "{\"op\":1}" })
        assertEquals("{\"op\":1}", cache.loadReports(59)!!.single { it.id == "r1" }.json)
    }

    /**
     * Unlike idleUntil elsewhere, this wait fails with the awaited thing named after 30 s, and it
     * runs the looper until idle on each round.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /**
     * Returns null when no row has the id, so null means the row was deleted, not merely unsent.
     */
    private fun status(id: String): Int? =
        app.contentResolver.query(AppUtils.getContentUri(), null, "_id=?", arrayOf(id), null)!!.use {
            if (it.moveToFirst()) it.getInt(it.getColumnIndexOrThrow("status")) else null
        }

    /**
     * Collects the _id of every row stored for one protocol; an empty list means none is left.
     */
    private fun rowIds(protocol: Int): List<String> =
        app.contentResolver.query(AppUtils.getContentUri(), null, "protocol=?", arrayOf("$protocol"), null)!!.use {
            val ids = ArrayList<String>()
            while (it.moveToNext()) ids.add(it.getString(it.getColumnIndexOrThrow("_id")))
            ids
        }

    @Test
    fun reportedBeanReachesTheServerAsEvent104() {
        // Only bodies posted after this point count, because the size is noted before the event is
        // tracked.
        val posted = StubServer.receivedOn("/stats/104")
        val before = posted.size
        AppUtils.trackEvent(StatisticsBean("c000_test_cli", tab = "2", skuIds = "sku1", resourceId = "r9"))
        waitFor("the upload") { posted.size > before }
        // The body is a JSON array of events, and the first is checked field by field: tab arrives
        // as tb, skuIds as ob and resourceId as mk, with pn fixed at 6.
        val event = JSONArray(posted.last()).getJSONObject(0)
        assertEquals(6, event.getInt("pn"))
        assertEquals("c000_test_cli", event.getString("op"))
        assertEquals("2", event.getString("tb"))
        assertEquals("sku1", event.getString("ob"))
        assertEquals("r9", event.getString("mk"))
        // the sent row is removed once the server has answered
        waitFor("the sent row to go") { rowIds(104).isEmpty() }
    }

    @Test
    fun eventIsKeptWhileServerIsDownAndSentWhenBack() {
        val down = AtomicBoolean(true)
        val hits = AtomicInteger()
        val bodies = java.util.Collections.synchronizedList(ArrayList<String>())
        // Port 0 lets the system pick a free port. The handler counts every request, keeps its
        // body, and answers 500 while down is set and 200 otherwise, with a one-byte body.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            hits.incrementAndGet()
            bodies.add(String(ex.requestBody.readAllBytes()))
            val code = if (down.get()) 500 else 200
            ex.sendResponseHeaders(code, 1)
            ex.responseBody.use { it.write('1'.code) }
        }
        server.start()
        try {
            tracker.serverUrl = "http://127.0.0.1:${server.address.port}/"
            // Cast to UploadWorker so resume can be called once the server is back.
            val worker = tracker.sessionHandler as UploadWorker
            AppUtils.reportStatistics(StatisticsBean("u000_offline"))
            waitFor("the row to be stored") { rowIds(104).size == 1 }
            val id = rowIds(104)[0]
            // first try plus three retries, then the row is marked failed (2)
            waitFor("the retries to end") { status(id) == 2 }
            // Four hits are one first try plus three retries, and no further request is made while
            // the row stays failed.
            assertEquals(4, hits.get())

            down.set(false)
            // After resume, exactly one more request is expected, which brings the count from 4 to
            // 5, and it must carry the stored event.
            worker.resume()
            waitFor("the resend") { hits.get() == 5 }
            assertEquals("u000_offline", JSONArray(bodies.last()).getJSONObject(0).getString("op"))
            waitFor("the sent row to go") { status(id) == null }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun foregroundPurgesSentRowsOnly() {
        tracker.installHandler = PlainUploadWorker()
        tracker.conversionHandler = PlainUploadWorker()
        tracker.eventHandler = EventUploader(app)
        tracker.launchHandler = BuilderUploadWorker()
        // Inserts two rows under protocol 999, one with status 1 and one with status 2, so the
        // purge can be seen to tell them apart.
        for ((id, status) in listOf("sent" to 1, "failed" to 2)) {
            app.contentResolver.insert(AppUtils.getContentUri(), ContentValues().apply {
                put("_id", id); put("status", status); put("protocol", 999); put("json", "{}"); put("timestamp", "1")
            })
        }
        val monitor = ForegroundMonitor()
        monitor.listener = ServiceBinding(tracker, app)
        app.registerActivityLifecycleCallbacks(monitor.lifecycleCallbacks)
        // Launching any activity runs the registered lifecycle callbacks. Afterwards the status-1
        // row is gone and the status-2 row remains.
        Robolectric.buildActivity(Activity::class.java).setup()
        assertEquals(null, status("sent"))
        assertEquals(2, status("failed"))
    }

    @Test
    fun conversionDataSetsTheUserTypeAndFiresCallbacks() {
        val listener = ConversionListener(app, "dev-key")
        tracker.conversionListener = listener
        var fired = 0
        tracker.addCallback { fired++ }
        // A googleadwords_int source makes the user an Adwords user and a buying user, stores the
        // campaign, and saves the type's value under ChannelUseType; the default of -100 shows
        // whether it was saved at all.
        listener.onConversionDataSuccess(mapOf("media_source" to "googleadwords_int", "campaign" to "xm1_a"))
        assertEquals(1, fired)
        assertEquals(ChannelUserType.Type_AdwordsUser, tracker.channelUserType)
        assertEquals(UseType.Type_BuyingUser, tracker.useType)
        assertEquals("xm1_a", tracker.campaign)
        assertEquals(ChannelUserType.Type_AdwordsUser.value,
            AppUtils.getPreferences(app).getInt("ChannelUseType", -100))
        // a lower-ranked result changes nothing
        listener.onConversionDataSuccess(mapOf("media_source" to "other_network"))
        // The callback count stays at 1 and the channel type is unchanged after the lower-ranked
        // source.
        assertEquals(1, fired)
        assertEquals(ChannelUserType.Type_AdwordsUser, tracker.channelUserType)
    }
}
