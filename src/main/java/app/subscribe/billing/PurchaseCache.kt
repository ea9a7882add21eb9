/*
 * Holds process-wide product and purchase lists. Each purchase update replaces the whole list, so
 * refreshStatus reads the latest set without duplicates.
 */
package app.subscribe.billing

import app.crash.Logger
import app.subscription.product.Product
import com.android.billingclient.api.Purchase
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 需要必须确保，重复更新只会覆盖状态，不会重复加入列表。
 */
object PurchaseCache {
    val productCache = CopyOnWriteArrayList<Product>()
    val purchaseCache = CopyOnWriteArrayList<Purchase>()

    fun updateCache(purchaseList: List<Purchase>?) {
        // A null list leaves the previous cache untouched, while an empty list clears it.
        purchaseList ?: return

        purchaseCache.clear()
        purchaseCache.addAll(purchaseList)

        if (Logger.enabled) Logger.logChunked("app_sub", "更新缓存的购买信息，${purchaseCache.fold("") { acc, purchaseRecord -> "$acc$purchaseRecord" }}")
    }
}
