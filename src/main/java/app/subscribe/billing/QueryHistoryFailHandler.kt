/*
 * Reports any failure code to the callback as a failed purchase query.
 */
package app.subscribe.billing

internal class QueryHistoryFailHandler(
    private val subscribeCallback: SubscribeCallback?
) : (Int) -> Unit {

    override fun invoke(code: Int) = subscribeCallback?.onPurchasesQueryFailed() ?: Unit
}
