/*
 * Passes billing results to a SubscribeViewModel. When products load, it splits them into the view
 * model's two lists on the main thread, publishes them and reports an open and a successful look.
 * When the flow finishes, it clears the published products, posts a failure statistic with an
 * entrance code and reports a failed look. The other callbacks do nothing.
 */
package app.subscribe.plan

import app.common.EnterTracker
import app.common.EnterTracker.EnterType
import app.common.EnterTracker.OperateType
import app.statistics2.StatisticsBean
import app.subscribe.billing.SubscribeCallback as BillingSubscribeCallback
import app.subscription.product.Product
import app.task.TaskExecutor
import app.crash.AppUtils
import com.android.billingclient.api.PurchaseHistoryRecord

/**
 * enterType and resourceId are kept for the tracking and statistics sent by onProductsLoaded and
 * onFinish.
 */
class SubscribeCallback(
    private val viewModel: SubscribeViewModel,
    private val enterType: EnterTracker.EnterType,
    private val resourceId: String
) : BillingSubscribeCallback {
    override fun onStart() {

    }

    override fun onProductsLoaded(productList: List<Product>) {
        // Both lists are cleared first, so a repeated load replaces their contents instead of
        // appending to them.
        TaskExecutor.postOnMain {
            viewModel.cachedProducts.clear()
            viewModel.selectedProducts.clear()
            productList.forEach {
                // Only a SKU equal to notry, ignoring case, goes to selectedProducts. For example,
                // "com.month.notry" does not match and ends up in cachedProducts.
                if (it.sku.equals("notry", ignoreCase = true)) {
                    viewModel.selectedProducts.add(it)
                } else {
                    viewModel.cachedProducts.add(it)
                }
            }
            // Only cachedProducts is published and tracked. selectedProducts stays internal.
            viewModel.products.setValueWithTrace(viewModel.cachedProducts)
            SubscribeViewModel.trackEnter(viewModel, enterType, OperateType.Open, viewModel.cachedProducts)
            SubscribeViewModel.reportLookResult(viewModel, true)
        }
    }

    override fun onError(message: String) {
    }

    override fun onSuccess() {

    }

    override fun onPurchasesRestored(purchases: List<PurchaseHistoryRecord>?) {

    }

    override fun onFinish() {
        // Clearing is posted to the main thread, but the statistic below is sent right away on the
        // calling thread, so it may be sent before the clear runs.
        TaskExecutor.postOnMain {
            viewModel.products.setValueWithTrace(null)
        }
        // Entrance code sent with statistics. Shoot sends an empty code, and the codes do not
        // follow the enum's order. The names are EnterType's aliases, so the else is never reached.
        val entrance = when (enterType) {
            EnterType.Banner -> "1"
            EnterType.Setting -> "2"
            EnterType.Gallery_Save -> "3"
            EnterType.Ad_Free -> "4"
            EnterType.New_User -> "5"
            EnterType.Shoot -> ""
            EnterType.Edit_Save -> "6"
            EnterType.Edit -> "7"
            EnterType.Retouch -> "11"
            EnterType.Reminder -> "12"
            EnterType.Filter -> "13"
            EnterType.From_Home -> "8"
            EnterType.Batch -> "9"
            EnterType.Share -> "10"
            else -> throw NoWhenBranchMatchedException()

        }
        // The u000_sub_fail event carries the plan code, the entrance code, a fixed "1" and the
        // resource id.
        AppUtils.postStatistic(StatisticsBean("u000_sub_fail", viewModel.getPlanCode(), entrance, "1", resourceId = resourceId))
        SubscribeViewModel.reportLookResult(viewModel, false)
    }

    override fun onEnd() {

    }

    override fun onCancel() {
    }

    override fun onRetry() {
    }

    override fun onNotAvailable() {
    }
}
