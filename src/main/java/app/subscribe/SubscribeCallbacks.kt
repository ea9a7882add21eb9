package app.subscribe

import app.purchase.PurchaseRecord
import app.subscribe.billing.SubscribeCallback
import app.subscribe.billing.SkuDetailsItem

/**
 * Only onEnd matters: it marks the billing config fetch as done, which the splash timer waits for.
 */
class SubscribeCallbacks(
  private val viewModel: SubscribeViewModel
) : SubscribeCallback {

  override fun onProductsLoaded(productList: List<SkuDetailsItem>) {}

  override fun onSuccess() {}

  override fun onError(message: String) {}

  override fun onStart() {}

  override fun onEnd() {
    viewModel.configFetched = true
  }

  override fun onFinish() {}

  override fun onCancel() {}

  override fun onPurchasesRestored(purchases: List<PurchaseRecord>) {}

  override fun onRetry() {}

  override fun onNotAvailable() {}
}
