/*
 * Runs when the retention screen's confirm action fires. If configInfo holds a product
 * (RetentionProductSelectObserver sets it), the handler starts the purchase with the resource id
 * from resourceIdDelegate, shows the cover toast tagged "2" and uploads second-screen show-time
 * and click statistics. If there is no product, it only asks the view model to load products.
 */
package app.subscribe.purchase.observer

import app.common.EnterTracker
import app.covertoast.CoverToastUtil
import app.subscribe.plan.StyledPlan
import app.statistics2.StatisticsBean
import app.crash.AppUtils
import com.dordedex.snapcam.unlock.subscribe.ui.activity.OneSubscribeRetentionActivity

/**
 * 确定按钮点击之后的操作：
 * 执行订阅（如果存在有效商品），否则请求商品信息
 */
class RetentionActionHandler(
    private val activity: OneSubscribeRetentionActivity,
): () -> Unit {

    override fun invoke() {
        if (activity.configInfo != null) {
            activity.viewModel.startSubscribe(activity, activity.enterType, activity.configInfo!!,activity.resourceIdDelegate.value)
            // 订阅基本信息提示
            CoverToastUtil.showCoverToast(activity, CoverToastUtil.StatisticsParam(activity.viewModel.getPlanCode(), EnterTracker.toEnterCode(activity.enterType),"2"))
            // 上报二次挽留弹窗的显示时长
            val duration = ((System.currentTimeMillis() - activity.shownTime) / 1000).toString()
            // Seconds since shownTime, truncated by integer division, so 4,500 ms gives "4".
            // Unlike the result screens, neither event carries a position.
            AppUtils.uploadStatistics(StatisticsBean("f000_sub_second_show_time", activity.viewModel.getPlanCode(), iconType = EnterTracker.toEnterCode(activity.enterType),association = duration))
            // 上报二次挽留弹窗的点击
            val positionStr = activity.configInfo?.sku
            AppUtils.uploadStatistics(StatisticsBean("c000_sub_second_cli", activity.viewModel.getPlanCode(),iconType = EnterTracker.toEnterCode(activity.enterType), remark = positionStr))
        } else {
            activity.viewModel.loadProducts(activity, activity.enterType, activity.resourceIdDelegate.value)    // 尝试加载商品信息
        }
    }
}
