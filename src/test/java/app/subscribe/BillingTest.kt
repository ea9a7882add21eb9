/*
 * Checks the billing layer with no store to connect to. Purchase and product queries report
 * through SubscribeCallback and leave the user unsubscribed, an acknowledged cached purchase
 * counts as subscribed, and disabled billing answers with fixed products. setUp resets the
 * SubscriptionManager and PurchaseCache singletons, because every test reads them and some change
 * them. Each query test passes a Recorder whose one-count latch opens on the first callback.
 */
package app.subscribe

import app.subscribe.billing.PurchaseCache
import app.subscribe.billing.SubscribeCallback
import app.subscribe.billing.SubscriptionManager
import app.subscription.product.Product
import app.subscription.product.SubscriptionStatus
import app.unlock.subscribe.SubscribeManager
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import com.dordedex.snapcam.AppTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** No Play Store runs here: the billing client cannot connect and the app answers unpaid. */
@RunWith(AppTestRunner::class)
class BillingTest {

    /**
     * Logs each callback under a short name and counts the latch down once per event. With a latch
     * of one, the test waits only for the first callback.
     */
    private class Recorder(private val latch: CountDownLatch) : SubscribeCallback {
        val events = mutableListOf<String>()
        private fun add(e: String) { events += e; latch.countDown() }
        override fun onError(message: String) = add("error")
        override fun onNotAvailable() = add("notAvailable")
        override fun onSuccess() = add("success")
        override fun onPurchasesRestored(purchases: List<PurchaseHistoryRecord>?) = add("restored")
        override fun onStart() = add("start")
        override fun onEnd() = add("end")
        override fun onCancel() = add("cancel")
        override fun onFinish() = add("finish")
        override fun onRetry() = add("retry")
        override fun onProductsLoaded(productList: List<Product>) = add("products")
    }

    @Before
    fun setUp() {
        SubscriptionManager.subscriptionDisabled = false
        SubscriptionManager.currentStatus = null
        // Empties the cache so a purchase left by another test cannot make the user subscribed.
        PurchaseCache.updateCache(emptyList())
    }

    @Test
    fun purchaseQueryFailsAndUserIsUnpaid() {
        val latch = CountDownLatch(1)
        val recorder = Recorder(latch)
        SubscriptionManager.queryPurchases(recorder)
        assertTrue(latch.await(10, TimeUnit.SECONDS))
        // Read right after the latch opens: the failed purchase query has produced onRetry and
        // nothing before it.
        assertEquals(listOf("retry"), recorder.events)
        assertFalse(SubscribeManager.isSubscribed())
        // refreshStatus works from the now-empty cache and gives NotInSubscribe.
        assertEquals(SubscriptionStatus.NotInSubscribe, SubscriptionManager.refreshStatus())
    }

    @Test
    fun productQueryFailsWithoutStore() {
        val latch = CountDownLatch(1)
        val recorder = Recorder(latch)
        SubscriptionManager.querySkuDetails(listOf("com.month.try"), recorder)
        assertTrue(latch.await(10, TimeUnit.SECONDS))
        // Without a store, the product query reports onNotAvailable.
        assertEquals(listOf("notAvailable"), recorder.events)
    }

    @Test
    fun acknowledgedPurchaseCountsAsSubscribed() {
        // only a test's own call makes a purchase
        val json = """{"orderId":"GPA.1","packageName":"com.dordedex.snapcam","productId":"com.month.try",
            "purchaseTime":1,"purchaseState":0,"purchaseToken":"tok","acknowledged":true}"""
        // One acknowledged purchase in the cache is enough for isSubscribed. Clearing the cache
        // turns it off again, so the answer follows the cache.
        PurchaseCache.updateCache(listOf(Purchase(json, "sig")))
        assertTrue(SubscribeManager.isSubscribed())
        PurchaseCache.updateCache(emptyList())
        assertFalse(SubscribeManager.isSubscribed())
    }

    @Test
    fun disabledBillingGivesFixedPrices() {
        SubscriptionManager.subscriptionDisabled = true
        val latch = CountDownLatch(1)
        var products: List<Product> = emptyList()
        // Delegation lets the Recorder supply every other callback; only onProductsLoaded is
        // replaced, to capture the list.
        SubscriptionManager.querySkuDetails(listOf("month", "year", "com.month.try"), object : SubscribeCallback by Recorder(latch) {
            override fun onProductsLoaded(productList: List<Product>) { products = productList; latch.countDown() }
        })
        // The answer comes through the main looper, which Robolectric runs only when idled, so the
        // looper is idled before the latch is awaited.
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        assertTrue(latch.await(1, TimeUnit.SECONDS))
        // Products are checked by their position in the requested id list: "month" at 23.99,
        // "year" with a yearly period, and "com.month.try" with no price.
        assertEquals(23.99f, products[0].price!!.amount)
        assertEquals(Product.Period.Year, products[1].price!!.period)
        assertEquals(null, products[2].price)
        // setUp also resets this flag, so the next test starts with billing enabled.
        SubscriptionManager.subscriptionDisabled = false
    }
}
