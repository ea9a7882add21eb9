/*
 * Runs a local HttpServer in place of the subscription service and drives order submit, status
 * check and the on-hold flow through it. Each request body is decrypted with AppUtils.decryptGCM
 * under KEY, and its X-Signature header is compared to a hex digest of the method, URL and plain
 * body. The reply is encrypted back and sent as a JSON string. Tokens from successful submits are
 * remembered: the status path reports them as 2, unknown tokens as 1, and the token "hold" as 3.
 * The SubscribeUploader settings point the client at this server before each test.
 */
package app.subscribe3

import android.app.Activity
import android.os.Looper
import app.crash.AppUtils
import app.crash.util.HexUtils
import app.net.model.BaseRequest
import app.net.model.SubscriptionStatus
import app.subscribe.billing.PurchaseCache
import app.subscribe.billing.SubscriptionManager
import app.subscribe.purchase.PurchaseHolder
import app.subscribe.purchase.PurchaseSyncCallback
import app.subscribe.purchase.SubscriptionStateCallback
import app.unlock.subscribe.SubscribeManager
import app.subscribe2.OrderSubmitAction
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import com.dordedex.snapcam.AppTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.net.ServerSocket

/**
 * The subscription server path: an order is sent signed and encrypted (5 tries when the server
 * fails) and the status check finds it.
 */
@RunWith(AppTestRunner::class)
class OrderSubmitTest {
    private lateinit var server: HttpServer
    /**
     * When set, submits answer success 0 and their tokens are not remembered.
     */
    private var failing = false
    /**
     * Counts every submit request, whether it failed or not.
     */
    private var submits = 0
    /**
     * Counts requests whose X-Signature header does not match the digest. It must stay at zero.
     */
    private var badSignatures = 0
    /**
     * Tokens accepted by a successful submit; the status path reads them.
     */
    private val tokens = mutableSetOf<String>()

    @Before
    fun startServer() {
        // Binds to loopback on the port chosen in the companion. A backlog of 0 leaves the queue
        // length to the system.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val plain = AppUtils.decryptGCM(exchange.requestBody.readBytes().toString(Charsets.UTF_8), KEY)
            val url = "http://127.0.0.1:$port$path"
            // The signed text is "POST", the full URL, an empty line and the plain body, joined by
            // newlines and digested with AGENT.
            val sign = HexUtils.toHex(AppUtils.digest(AGENT, "POST\n$url\n\n$plain"))
            if (sign != exchange.requestHeaders.getFirst("X-Signature")) badSignatures++
            val subscription = JSONObject(plain).getJSONObject("subscription")
            val answer = when {
                // Paths ending in ISO1865003 are order submits; every other path is treated as a
                // status check.
                path.endsWith("ISO1865003") -> {
                    submits++
                    if (!failing) tokens += subscription.getString("token")
                    if (failing) """{"success":0}""" else """{"success":1}"""
                }
                else -> {
                    val token = subscription.getString("token")
                    // For example, "tok-1" gives 1 before its submit and 2 after it, while "hold"
                    // always gives 3.
                    val status = if (token == "hold") 3 else if (token in tokens) 2 else 1
                    """{"success":1,"data":{"status":$status,"statusDays":30}}"""
                }
            }
            // The ciphertext is wrapped in quotes, so the client receives it as a JSON string.
            val body = ("\"" + AppUtils.encryptGCM(answer, KEY) + "\"").toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.write(body)
            exchange.close()
        }
        server.start()
        // ApiHolder reads the base URL once, on first use in a test
        SubscribeUploader.baseUrl = "http://127.0.0.1:$port/"
        SubscribeUploader.authToken = KEY
        SubscribeUploader.userAgent = AGENT
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * Sends a signed status request for the token through the real API client and returns the
     * status number from the reply.
     */
    private fun status(token: String) = ApiHolder.apiLazy.value.checkSubscribe(
        BaseRequest(SubscriptionStatus(token, "com.month.try", SubscribeUploader.packageName), SubscribeUploader.buildRequestInfo())
    ).data!!.status

    @Test
    fun submittedOrderIsFoundByStatusCheck() {
        assertEquals(1, status("tok-1"))
        // invoke finishes the submit before it returns, so the counters can be read straight away.
        OrderSubmitAction("GPA.1", "tok-1", "com.month.try").invoke()
        assertEquals(1, submits)
        assertEquals(2, status("tok-1"))
        assertEquals(0, badSignatures)
    }

    @Test
    fun failedSubmitIsTriedFiveTimes() {
        failing = true
        OrderSubmitAction("GPA.2", "tok-2", "com.month.try").invoke()
        // All five tries are answered with success 0, so the token is never remembered and its
        // status stays 1.
        assertEquals(5, submits)
        assertEquals(1, status("tok-2"))
    }

    @Test
    fun accountOnHoldShowsRetentionDialog() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val holder = PurchaseHolder()
        // The token "hold" makes the status path answer 3.
        val record = PurchaseHistoryRecord("""{"productId":"com.month.try","purchaseToken":"hold","purchaseTime":1}""", "sig")
        PurchaseSyncCallback(holder, activity).onPurchasesRestored(listOf(record))
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to 10 s, idling the main looper each time so the status result can reach
        // the holder and set activityRef.
        while (holder.activityRef == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(holder.activityRef!!.isShowing)
        assertFalse(SubscribeManager.isSubscribed())
        // "Fix payment" repaired the account: the purchases re-queried on the way back hold it again
        try {
            PurchaseCache.updateCache(listOf(Purchase("""{"productId":"com.month.try","purchaseToken":"hold","purchaseTime":1,"acknowledged":true}""", "sig")))
            SubscriptionStateCallback().onEnd()
            assertTrue(SubscribeManager.isSubscribed())
        } finally {
            // Restores an empty cache and no status even when an assert fails, so other tests
            // start unpaid.
            PurchaseCache.updateCache(emptyList())
            SubscriptionManager.currentStatus = null
        }
    }

    companion object {
        private const val KEY = "order-key"
        private const val AGENT = "order-agent"
        /**
         * Asks the OS for a free port through a socket bound to port 0, then closes it. The port
         * number is reused for every test in the class.
         */
        private val port = ServerSocket(0).use { it.localPort }
    }
}
