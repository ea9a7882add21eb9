/*
 * Answers whether the user is subscribed by refreshing SubscriptionManager's status, and publishes
 * that answer through UnlockRouter as an all-function subscribe unlock. setForceStatus overwrites
 * the status before refreshing it.
 */
package app.unlock.subscribe

import app.common.EnterTracker
import app.subscribe.billing.SubscriptionManager
import app.subscription.product.SubscriptionStatus
import app.unlock.UnlockRouter
import app.unlock.model.UnlockFunType
import app.unlock.model.UnlockResult
import app.unlock.model.UnlockType

/**
 * 订阅状态的门面：状态来自 SubscriptionManager，解锁结果经 UnlockRouter 发出
 */
object SubscribeManager {

    fun isSubscribed(): Boolean {
        val status = SubscriptionManager.refreshStatus()
        // InSubscribe and FreeInSubscribe count as subscribed; every other status does not.
        return status == SubscriptionStatus.InSubscribe || status == SubscriptionStatus.FreeInSubscribe
    }

    fun setForceStatus(status: SubscriptionStatus) {
        SubscriptionManager.currentStatus = status
        SubscriptionManager.refreshStatus()
    }

    fun reportUnlockSubscribe() {
        UnlockRouter.postResult(UnlockResult(UnlockType.Unlock_Subscribe, UnlockFunType.Fun_All, -1, isSubscribed()))
    }

    /**
     * 订阅页关闭时通知进入方解锁结果
     */
    fun postEnterEvent(enterType: EnterTracker.EnterType) {
        reportUnlockSubscribe()
    }

    /**
     * Uses isSubscribed's rule without a refresh: "1" for the two subscribed statuses, "2" for
     * everything else.
     */
    fun toStatisticCode(status: SubscriptionStatus): String =
        if (status == SubscriptionStatus.InSubscribe || status == SubscriptionStatus.FreeInSubscribe) "1" else "2"
}
