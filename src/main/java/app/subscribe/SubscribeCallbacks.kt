/*
 * Billing callback that ignores every event except onEnd. onEnd sets the view model's
 * configFetched flag, which SplashCountDownTimer waits for before routing.
 */
package app.subscribe

import com.android.billingclient.api.PurchaseHistoryRecord
import app.subscribe.billing.SubscribeCallback
import app.subscription.product.Product

class SubscribeCallbacks(
  private val viewModel: SubscribeViewModel
) : SubscribeCallback {

  override fun onProductsLoaded(productList: List<Product>) {}

  override fun onSuccess() {}

  override fun onError(message: String) {}

  override fun onStart() {}

  /**
   * This is the only place here that sets configFetched, and SplashCountDownTimer.onTick will not
   * route until it is true.
   */
  override fun onEnd() {
    viewModel.configFetched = true
  }

  override fun onFinish() {}

  override fun onCancel() {}

  override fun onPurchasesRestored(purchases: List<PurchaseHistoryRecord>?) {}

  override fun onRetry() {}

  override fun onNotAvailable() {}
}
