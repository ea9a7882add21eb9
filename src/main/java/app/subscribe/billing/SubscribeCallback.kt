/*
 * Receives loading, purchase, restore and flow events. onNotAvailable and onPurchasesQueryFailed
 * default to empty bodies, so implementers may omit them.
 */
package app.subscribe.billing

import app.subscription.product.Product
import com.android.billingclient.api.PurchaseHistoryRecord

/**
 * 指定多个回调，用于实现划分商品加载，购买功能的业务。
 */
interface SubscribeCallback {
    fun onError(message: String)

    fun onNotAvailable() {}

    fun onSuccess()

    fun onPurchasesRestored(purchases: List<PurchaseHistoryRecord>?)

    fun onPurchasesQueryFailed() {}

    fun onStart()

    fun onEnd()

    fun onCancel()

    fun onFinish()

    fun onRetry()

    fun onProductsLoaded(productList: List<Product>)
}
