package app.subscribe.purchase

import android.app.Activity
import app.subscription.product.SubscriptionStatus
import app.crash.Logger
import app.crash.record.count.EventType
import app.crash.record.count.RecordCounter
import app.unlock.subscribe.SubscribeManager

class ShowAccountRetentionAction(private val purchaseHolder: PurchaseHolder, private val activity: Activity) :
    () -> Unit {
    override fun invoke() {
        if (purchaseHolder.activityRef == null) {
            purchaseHolder.activityRef = AccountRetentionDialog(activity)
        }
        val activityRef = purchaseHolder.activityRef
        if (activityRef != null && !activityRef.isShowing) {
            purchaseHolder.activityRef?.show()
        }
        RecordCounter.increment(EventType.SHOW_ACCOUNT_RETENTION.value)
        if (Logger.isDebug) {
            Logger.logChunked(
                "sub_upload",
                "显示账号保留弹窗"
            )
        }

        SubscribeManager.setForceStatus(SubscriptionStatus.NotInSubscribe)
        SubscribeManager.reportUnlockSubscribe()
    }
}
