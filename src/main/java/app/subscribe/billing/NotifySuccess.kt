/*
 * Wraps a SubscribeCallback as a no-argument function that calls its onSuccess.
 */
package app.subscribe.billing

class NotifySuccess(private val subscribeCallback: SubscribeCallback) : () -> Unit {
    override fun invoke() {
        subscribeCallback.onSuccess()
    }
}
