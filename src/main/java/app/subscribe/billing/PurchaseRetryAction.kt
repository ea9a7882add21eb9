/*
 * Retries acknowledgement of a product's bound purchase as a no-argument function that launches
 * confirmPurchase in the API's scope.
 */
package app.subscribe.billing

import app.subscription.product.Product
import kotlinx.coroutines.launch

/**
 * @desc 确认订单，重试
 */
internal class PurchaseRetryAction internal constructor(
    private val billingManager: AppSubscribeApi,
    private val appSubscribeProduct: Product,
    private val subscribeCallback: SubscribeCallback?
) :
    () -> Unit {
    override fun invoke() {
        // Read at invoke time, so a purchase bound after construction is used. A null purchase
        // ends in onNotAvailable.
        val tempPurchase = appSubscribeProduct.purchase
        billingManager.scope.launch {
            billingManager.confirmPurchase(tempPurchase, subscribeCallback)
        }
    }
}
