/*
 * When invoked, starts the purchase flow for one product on the billing manager's coroutine scope.
 * The product's SKU details are built into the flow parameters. A missing SKU or a non-zero launch
 * response is reported to the optional callback as an error. A successful launch reports nothing
 * here.
 */
package app.subscribe.billing

import android.app.Activity
import app.crash.Logger
import app.subscription.product.Product
import com.android.billingclient.api.BillingFlowParams
import kotlinx.coroutines.launch

internal class PayProductLauncher(
    private val billingManager: AppSubscribeApi, private val product: Product
    , private val subscribeCallback: SubscribeCallback?,
    private val activity: Activity
) : () -> Unit {

    override fun invoke() {
        billingManager.scope.launch {
            val sku = product.skuDetails
            // Without SKU details no flow parameters can be built, so the coroutine stops here.
            if (sku == null) {
                subscribeCallback?.onError("sku is empty")
                return@launch
            }
            if (Logger.enabled) {
                Logger.log("app_sub", "开始支付：商品：$product")
            }
            val params = BillingFlowParams.newBuilder()
                .setSkuDetails(sku)
                .build()
            val result = billingManager.billingClient.launchBillingFlow(activity, params)
            // Zero is the billing library's OK response code, so any other value means the flow
            // did not start.
            if (result.responseCode != 0) {
                subscribeCallback?.onError("api used fail:${result.debugMessage}")

            }

        }
    }
}
