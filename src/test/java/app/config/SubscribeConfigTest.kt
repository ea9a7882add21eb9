/*
 * Runs SubscribeConfig against a local HttpServer that recomputes the request's HMAC signature and
 * answers only correctly signed queries. Each test builds a config aimed at that server, calls
 * fetchAndApply, then reads the chosen style from styleStore and its SharedPreferences. Setup
 * first lets the app's own start-up fetch finish on the TaskExecutor pool and clears the global
 * config and campaign, so those fetches cannot write into the same preferences mid-test. The reply
 * for sub_nkz lives in a mutable field that tests swap for malformed plans.
 */
package app.config

import app.crash.AppUtils
import app.task.TaskExecutor
import attribution.user.UserTypeStore
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import com.dordedex.snapcam.AppTestRunner
import java.net.InetSocketAddress
import java.util.Base64
import java.util.Locale
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The remote config against a small config server that checks the request signature the way the
 * real one does: fetch, pick a style by channel / campaign / weight, persist it.
 */
@RunWith(AppTestRunner::class)
class SubscribeConfigTest {
    /**
     * Recreated for each test on a free loopback port and stopped afterwards.
     */
    private lateinit var server: HttpServer
    /**
     * Counts every request to the configuration path, signed or not.
     */
    private val requests = AtomicInteger()
    /**
     * Counts requests refused with 401 because their signature did not match.
     */
    private var rejected = 0

    /**
     * A style object left open on purpose: each entry in goodPlans appends its own percent, name
     * and ID and the closing brace.
     */
    private val style = """{"sys_min_version":1,"sys_max_version":99,"country":["ALL"],"channel":{"type":[0]},"back_hj":true,"close_btn_show_timer":3,"close_btn_style":60"""
    /**
     * One plan whose version and time window cover the present, with two equally weighted styles;
     * only G carries a campaign keyword, so it is chosen only when the stored campaign contains
     * that keyword.
     */
    private val goodPlans = """[{"min_version":1,"max_version":100,"start_timer":"2020-01-01 00:00:00","end_timer":"2099-01-01 00:00:00",
        "style":[$style,"percent":1,"name":"A","ID":"com.month.a"},$style,"percent":1,"name":"G","ID":"com.month.g","cam":"promo"}]}]"""
    /**
     * The reply served for sub_nkz; tests replace it before building a config.
     */
    private var subNkz = goodPlans

    @Before
    fun startServer() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api/v4/configurations") { exchange ->
            requests.incrementAndGet()
            val query = exchange.requestURI.rawQuery
            // The signature is HMAC-SHA256 keyed with the shared secret over the method, path and
            // raw query, each followed by a newline, then Base64-encoded.
            val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("secret".toByteArray(), "HmacSHA256")) }
            val expected = Base64.getEncoder().encodeToString(mac.doFinal("GET\n/api/v4/configurations\n$query\n".toByteArray()))
            // A missing or different X-Auth-Token gets 401 with length -1, which sends no body.
            val body = if (exchange.requestHeaders.getFirst("X-Auth-Token") != expected) {
                rejected++
                exchange.sendResponseHeaders(401, -1)
                null
            } else {
                // The comma-separated names run from config_names= to the next parameter.
                val names = query.substringAfter("config_names=").substringBefore("&").split(",")
                val values = mapOf(
                    "sub_kz" to """{"switcher":true,"install_day":3,"show_sub_count":5}""",
                    "sub_nkz" to subNkz,
                    "free_kz" to """{"switcher":true,"params":[{"percent":100,"country":"ALL"}]}"""
                )
                // Answers a JSON object with one member per requested name, in request order; for
                // example a request for sub_kz,free_kz gets exactly those two members.
                names.joinToString(",", "{", "}") { "\"$it\":${values[it] ?: "\"\""}" }.toByteArray()
            }
            if (body != null) {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            // Closing the exchange ends the response; without it the client waits for more body.
            exchange.close()
        }
        server.start()
        // the app's start loads its own config from the stub server on a worker: let it finish,
        // and keep a later user-type change from fetching into the same preferences
        awaitWorkers()
        // Clears the loaded config, then waits again for any work this triggers.
        SubscribeConfigLoader.config = null
        awaitWorkers()
        // With no campaign, G's keyword cannot match.
        UserTypeStore.getInstance(AppUtils.context).campaign = null
    }

    /**
     * Reads TaskExecutor's private static executor by reflection and polls every 20 ms until no
     * task is active or queued, giving up silently after 10 seconds.
     */
    private fun awaitWorkers() {
        val pool = TaskExecutor::class.java.getDeclaredField("executor")
            .apply { isAccessible = true }.get(null) as ThreadPoolExecutor
        val end = System.currentTimeMillis() + 10_000
        while ((pool.activeCount > 0 || pool.queue.isNotEmpty()) && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * The secret only changes how the client signs; the server always checks against "secret".
     */
    private fun config(secret: String = "secret") =
        SubscribeConfig("http://127.0.0.1:${server.address.port}", "key", secret, "200", System.currentTimeMillis())

    @Test
    fun fetchedStyleIsPickedAndPersisted() {
        val config = config()
        config.fetchAndApply()
        // G names a campaign keyword, so without a campaign only A qualifies
        assertEquals("A", config.styleStore.code)
        assertEquals("com.month.a", config.styleStore.productId)
        assertEquals(3, config.styleStore.closeBtnShowTimer)
        assertTrue(config.styleStore.backHijack)
        assertTrue(config.styleStore.verified)
        val prefs = config.styleStore.preferences
        assertEquals("A", prefs.getString("config_style_name", null))
        // The close-button style is stored as an int under config_cls_style.
        assertEquals(60, prefs.getInt("config_cls_style", 0))
        assertTrue(config.checkEnabled())
    }

    @Test
    fun campaignKeywordWins() {
        UserTypeStore.getInstance(AppUtils.context).campaign = "summer_promo_2"
        val config = config()
        config.fetchAndApply()
        assertEquals("G", config.styleStore.code)
    }

    @Test
    fun anArabicLocaleStillSignsAsciiDigits() {
        val locale = Locale.getDefault()
        // Under this locale, locale-aware number formatting yields non-ASCII digits; no rejections
        // means the signed query still equals the raw query the server rehashes.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"))
        try {
            val config = config()
            config.fetchAndApply()
            assertEquals(0, rejected)
            assertEquals("A", config.styleStore.code)
        } finally {
            // Restored in finally so later tests keep the original default locale.
            Locale.setDefault(locale)
        }
    }

    @Test
    fun malformedPlansAreAskedForAgainOrSkipped() {
        // a reply that is no list of plans leaves the styles unverified, so the next start asks again
        subNkz = "\"oops\""
        val first = config()
        first.fetchAndApply()
        // The default of true means this passes only if false was actually written.
        assertFalse(first.styleStore.preferences.getBoolean("conf_style_service_success", true))
        // a plan without styles is passed over for the next one
        subNkz = """[{"min_version":1,"max_version":100,"start_timer":"2020-01-01 00:00:00","end_timer":"2099-01-01 00:00:00"},""" + goodPlans.substring(1)
        val config = config()
        config.fetchAndApply()
        assertEquals("A", config.styleStore.code)
    }

    @Test
    fun badSignatureIsRefusedAndNothingApplied() {
        val config = config(secret = "wrong")
        config.fetchAndApply()
        assertEquals(1, rejected)
        assertNull(config.styleStore.code)
        // A refused fetch leaves the fetcher with no state at all.
        assertNull(config.configFetcher.state)
    }

    @Test
    fun serverDownGivesNoConfig() {
        // Stopped before fetching, so the connection itself fails.
        server.stop(0)
        val config = config()
        config.fetchAndApply()
        assertNull(config.configFetcher.state)
        assertNull(config.styleStore.code)
    }
}
