package app.subscribe.purchase

import app.subscribe.billing.SubscribeCallback
import app.subscribe.billing.SubscriptionManager
import app.subscription.product.Product
import app.subscription.product.SubscriptionStatus
import app.unlock.subscribe.SubscribeManager
import com.android.billingclient.api.PurchaseHistoryRecord

/**
 * 结束时按当前订阅状态设置强制状态并上报
 */
class SubscriptionStateCallback: SubscribeCallback {
    override fun onStart() {
    }

    override fun onSuccess() {
    }

    override fun onError(message: String) {
    }

    /**
     * Whenever the flow ends, the forced status is set from the purchases just queried, and then
     * the unlock state is reported. The other callbacks do nothing.
     */
    override fun onEnd() {
        // a status forced earlier (the account-hold dialog's) gives way to the fresh query
        SubscriptionManager.currentStatus = null
        if (SubscribeManager.isSubscribed()) {
            SubscribeManager.setForceStatus(SubscriptionStatus.InSubscribe)
        } else {
            SubscribeManager.setForceStatus(SubscriptionStatus.NotInSubscribe)
        }
        SubscribeManager.reportUnlockSubscribe()
    }

    override fun onCancel() {
    }

    override fun onRetry() {
    }

    override fun onPurchasesQueryFailed() {
    }

    override fun onProductsLoaded(productList: List<Product>) {
    }

    override fun onFinish() {
    }

    override fun onPurchasesRestored(purchaseRecordList: List<PurchaseHistoryRecord>?) {
    }
}
