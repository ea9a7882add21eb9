/*
 * Lets a failure callback that takes a response code report onNotAvailable, ignoring the code.
 */
package app.subscribe.billing

/**
 * @desc 连接错误状态
 */
internal class ErrorCallbackAdapter internal constructor(private val subscribeCallback: SubscribeCallback?) :
    (Int) -> Unit {
    override fun invoke(p1: Int) {
        subscribeCallback?.onNotAvailable()
    }
}
