/*
 * Handles a tap on the confirm button of GSubscribeResultActivity. If configInfo holds a product
 * (GProductSelectObserver sets it), the handler starts the purchase, shows the cover toast and
 * uploads click and show-time statistics, all tagged with position "1". If there is no product, it
 * only asks the view model to load products, so a later tap can subscribe.
 */
package app.subscribe.purchase.observer

import android.view.View
import app.common.EnterTracker
import app.covertoast.CoverToastUtil
import app.subscribe.plan.MonthTryGResultPlan
import app.statistics2.StatisticsBean
import app.crash.AppUtils
import com.dordedex.snapcam.unlock.subscribe.ui.activity.GSubscribeResultActivity

/**
 * 确定按钮点击之后的操作：
 * 执行订阅（如果存在有效商品），否则请求商品信息
 */
class GConfirmClickHandler(
    private val activity: GSubscribeResultActivity,
): (View) -> Unit {

    override fun invoke(view: View) {
        if (activity.configInfo != null) {
            activity.viewModel.startSubscribe(activity, activity.enterType, activity.configInfo!!,activity.resourceId)
            // 订阅基本信息提示
            CoverToastUtil.showCoverToast(activity, CoverToastUtil.StatisticsParam(activity.viewModel.getPlanCode(), EnterTracker.toEnterCode(activity.enterType),"1"))
            // 上报订阅按钮点击
            AppUtils.uploadStatistics(StatisticsBean("c000_sub_cli", activity.viewModel.getPlanCode(),iconType = EnterTracker.toEnterCode(activity.enterType), position = "1", remark = activity.configInfo?.sku))
            // 上报订阅页显示时长
            val time = ((System.currentTimeMillis() - activity.shownTimeDelegate.value) / 1000).toString()
            // Seconds since shownTimeDelegate.value, truncated by integer division, so 12,900 ms
            // gives "12". These statistics fire only on the subscribe branch.
            AppUtils.uploadStatistics(StatisticsBean("f000_sub_show_time", activity.viewModel.getPlanCode(), iconType = EnterTracker.toEnterCode(activity.enterType),position = "1", association = time, resource = activity.resourceId))
        } else {
            activity.viewModel.loadProducts(activity, activity.enterType, activity.resourceId)    // 尝试加载商品信息
        }
    }
}
