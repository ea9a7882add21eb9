package app.subscribe2

import app.crash.Logger
import app.subscribe3.SubscribeUploader
import kotlin.jvm.internal.Ref

/**
 * @desc 订单重试响应回调
 */
internal class OrderSubmitCallback(
    private val submitAction: OrderSubmitAction,
    private val retryCount: Ref.IntRef
) :
    SubscribeUploader.SubscribeUploadCallback {
    /**
     * Retries pass this same callback, so every attempt shares one counter.
     */
    override fun onSubmitResult(success: Boolean) {
        if (success) {
            //上传订单成功，订单跟踪结束
            if (Logger.enabled) {
                Logger.d(
                    "sub_upload",
                    "上传订单成功(次数${retryCount.element + 1})：orderId:${submitAction.orderId},productId:${submitAction.productId}"
                )
            }
        } else {
            //订单上传失败
            if (retryCount.element < 4) {//最多重试4次，共5次
                // At element 4 a failure is no longer retried, giving five attempts in total.
                // The counter rises before the retry is issued, because the upload reports back on
                // this thread before it returns; the success log shows the attempt number, e.g. 1
                // on a first-try success.
                retryCount.element++
                SubscribeUploader.uploadSubscribe(
                    submitAction.orderId,
                    submitAction.token,
                    submitAction.productId,
                    this
                )
            }
        }
    }
}
