/*
 * Starts the upload of one order. Each invoke makes a fresh attempt counter, shared by reference
 * with OrderSubmitCallback, which increments it after each failed upload and resubmits.
 */
package app.subscribe2

import app.subscribe3.SubscribeUploader
import kotlin.jvm.internal.Ref

/**
 * @desc 订单提交回调
 */
internal class OrderSubmitAction internal constructor(
    internal val orderId: String,
    internal val token: String,
    internal val productId: String
) :
    () -> Unit {
    override fun invoke() {
        val retryCount = Ref.IntRef()
        //本次跟踪的重试次数
        retryCount.element = 0
        SubscribeUploader.uploadSubscribe(
            orderId,
            token,
            productId,
            OrderSubmitCallback(
                this,
                retryCount
            )
        )
    }
}
