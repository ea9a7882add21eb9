/*
 * Keeps at most one SubTipsDialog. showCoverToast first closes any previous dialog, then shows a
 * new one over the activity; dismiss cancels it only if it is showing and then forgets it.
 */
package app.covertoast

import android.app.Activity
import app.subscribe.purchase.SubTipsDialog

/**
 * 订阅时盖在页面上的提示层（SubTipsDialog），支付结果返回时清除
 */
object CoverToastUtil {
    private var dialog: SubTipsDialog? = null

    class StatisticsParam(val plan: String, val enter: String, val position: String)

    fun showCoverToast(activity: Activity, param: StatisticsParam) {
        dismiss()
        dialog = SubTipsDialog(activity).also { it.show() }
    }

    fun dismiss() {
        dialog?.takeIf { it.isShowing }?.cancel()
        dialog = null
    }
}
