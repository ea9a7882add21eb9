/*
 * Reacts to restored purchase history by asking the server for the subscription status of each
 * bought SKU. When a status is 3, it posts a ShowAccountRetentionAction to the main thread,
 * passing the PurchaseHolder and Activity it was built with. Each SKU check runs as its own
 * TaskExecutor task, so results can arrive in any order. A failed history query only logs, and the
 * other callbacks do nothing.
 */
package app.subscribe.purchase

import android.app.Activity
import app.crash.Logger
import app.net.model.BaseRequest
import app.net.model.SubscriptionStatus
import app.subscribe.billing.SubscribeCallback
import app.subscription.product.Product
import app.subscribe3.ApiHolder
import app.subscribe3.SubscribeUploader
import app.task.Priority
import app.task.TaskExecutor
import com.android.billingclient.api.PurchaseHistoryRecord

/**
 * 已购回调，权益补传
 */
class PurchaseSyncCallback(private val purchaseHolder: PurchaseHolder, private val activity: Activity): SubscribeCallback {
    override fun onStart() {
    }

    override fun onSuccess() {
    }

    override fun onError(message: String) {
    }

    override fun onEnd() {
    }

    override fun onCancel() {
    }

    override fun onRetry() {
    }

    /**
     * 查询历史购买失败
     */
    override fun onPurchasesQueryFailed() {
        // Only logging happens here, so without a history there is no server check and no dialog.
        if (Logger.enabled) {
            Logger.logChunked("sub_upload", "查询历史订单失败，不展示弹窗")
        }
    }

    override fun onProductsLoaded(productList: List<Product>) {
    }

    override fun onFinish() {
    }

    /**
     * 查询历史购买
     */
    override fun onPurchasesRestored(purchaseRecordList: List<PurchaseHistoryRecord>?) {
        // A null list does nothing. Every SKU of every record gets its own background check, so a
        // record with two SKUs sends two requests.
        purchaseRecordList?.forEach {
            if (Logger.enabled) {
                Logger.logChunked("sub_upload", "购买历史${it}")
            }

            // 一笔购买可能有多个商品，需要通知到服务器
            it.skus.forEach { productId ->
                TaskExecutor.execute(Priority.DEFAULT) {
                    // 组装上报请求
                    val token = it.purchaseToken
                    val commonParams = SubscribeUploader.buildRequestInfo()
                    val packageName = SubscribeUploader.packageName
                    val query = SubscriptionStatus(token, productId, packageName)
                    val request = BaseRequest(query, commonParams)
                    // The response is used directly, so this call waits inside the background task
                    // rather than on the main thread.
                    val res = ApiHolder.apiLazy.value.checkSubscribe(request)
                    if (Logger.enabled) {
                        Logger.logChunked("sub_upload", "响应结果：${res}")
                    }
                    val status = res.data?.status
                    // A null data or status falls to the else branch and logs as unknown. Because
                    // checks run per SKU, two SKUs both at 3 post the action twice.
                    if (status == 3) {  // 账号保留状态才展示弹窗
                        TaskExecutor.postOnMain(ShowAccountRetentionAction(purchaseHolder, activity))
                    } else {
                        if (Logger.enabled) {
                            val statusDesc = when(status) {
                                1 -> "未订阅（1）"
                                2 -> "正常订阅（2）"
                                3 -> "账号保留（3）"
                                4 -> "已取消订阅但仍在有效期内（4）"
                                5 -> "GRACE期（5）"
                                else -> "未知状态(${status})"
                            }
                        Logger.logChunked("sub_upload", "不是账号保留状态（${statusDesc}），不展示弹窗")
                        }
                    }
                }
            }
        }

    }
}
