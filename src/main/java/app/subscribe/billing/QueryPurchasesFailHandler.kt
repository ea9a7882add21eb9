/*
 * Asks the optional callback to retry whenever a failure code arrives.
 */
package app.subscribe.billing

internal class QueryPurchasesFailHandler(
    private val subscribeCallback: SubscribeCallback?
) : (Int) -> Unit {
    override fun invoke(code: Int) {
        subscribeCallback?.onRetry()
    }
}
