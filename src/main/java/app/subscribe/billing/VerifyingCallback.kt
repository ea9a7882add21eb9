/*
 * Wraps another SubscribeCallback for one Product's purchase. On success it queues an order report
 * carrying the product's orderId, token and sku at default priority, then forwards success. Errors
 * and unavailability are forwarded, and other events are dropped. orderId and token must already
 * be set, as bindPurchase does, or onSuccess throws.
 */
package app.subscribe.billing

import app.subscribe2.OrderSubmitAction
import app.subscription.product.Product
import app.task.Priority
import app.task.TaskExecutor
import com.android.billingclient.api.PurchaseHistoryRecord

class VerifyingCallback(private val product: Product, private val callback: SubscribeCallback): SubscribeCallback {
    override fun onSuccess() {
        //region 订单上报
        TaskExecutor.execute(Priority.DEFAULT, OrderSubmitAction(product.orderId!!, product.token!!, product.sku))
        //endregion
        callback.onSuccess()
    }

    override fun onNotAvailable() {
        callback.onNotAvailable()
    }

    override fun onError(message: String) {
        callback.onError(message)
    }

    override fun onProductsLoaded(productList: List<Product>) {}

    override fun onPurchasesRestored(purchases: List<PurchaseHistoryRecord>?) {}

    override fun onStart() {}

    override fun onEnd() {}

    override fun onCancel() {}

    override fun onFinish() {}

    override fun onRetry() {}
}
