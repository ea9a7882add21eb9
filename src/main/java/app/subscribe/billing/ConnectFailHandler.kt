/*
 * Reports any connection failure code to the optional callback as an error.
 */
package app.subscribe.billing

internal class ConnectFailHandler(
    private val subscribeCallback: SubscribeCallback?
) : (Int) -> Unit {

    override fun invoke(code: Int) {
        subscribeCallback?.onError("clint connect fail")
    }
}
