/*
 * Reports each global subscription status change to MobclickAgent as a sub_change event. Every
 * value it receives must be a SubscriptionStatus, or the cast throws.
 */
package app.subscribe

import androidx.lifecycle.Observer
import app.subscription.product.SubscriptionStatus
import app.crash.AppUtils
import com.umeng.analytics.MobclickAgent

/**
 * 订阅变更观察者
 *
 * 监听全局订阅状态变更，数据上报
 */
object SubChangeObserver : Observer<Any> {

    override fun onChanged(o: Any) {
        // 统一数据上报
        val status = (o as SubscriptionStatus).statusName
        MobclickAgent.onEvent(AppUtils.getApp(), "sub_change", mapOf("status" to status))
    }

}
