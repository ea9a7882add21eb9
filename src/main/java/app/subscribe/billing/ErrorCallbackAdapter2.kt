/*
 * Ignores the Int it receives and only forwards onFinish to the callback.
 */
package app.subscribe.billing

class ErrorCallbackAdapter2(
    private val subscribeCallback: SubscribeCallback?
) : Function1<Int, Unit> {
    override fun invoke(it: Int) {
        subscribeCallback?.onFinish()
    }
}
