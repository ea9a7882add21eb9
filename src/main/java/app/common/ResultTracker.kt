/*
 * Sends one Umeng "sub_result" event through MobclickAgent, with the four given strings passed
 * unchanged as plan, entrance, sku_id and result.
 */
package app.common

import app.crash.AppUtils
import com.umeng.analytics.MobclickAgent

/** Logs the outcome of a subscription attempt. */
object ResultTracker {
    fun trackSubResult(plan: String, entrance: String, skuId: String, result: String) {
        MobclickAgent.onEvent(
            AppUtils.application(), "sub_result",
            mapOf("plan" to plan, "entrance" to entrance, "sku_id" to skuId, "result" to result)
        )
    }
}
