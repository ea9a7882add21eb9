/*
 * When invoked, fetches the subscription purchase history on the billing manager's scope. The
 * records go to the callback on success; otherwise the callback is told the query failed.
 */
package app.subscribe.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.queryPurchaseHistory
import kotlinx.coroutines.launch

internal class QueryHistoryLauncher(
    private val billingManager: AppSubscribeApi,
    private val subscribeCallback: SubscribeCallback?
) : () -> Unit {

    override fun invoke() {
        billingManager.scope.launch {
            val queryHistoryPurchasesResult = billingManager.billingClient.queryPurchaseHistory(BillingClient.SkuType.SUBS)
            // Only an OK response passes the history list on; every other code counts as a failed
            // query.
            if (queryHistoryPurchasesResult.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                subscribeCallback?.onPurchasesRestored(queryHistoryPurchasesResult.purchaseHistoryRecordList)
            } else {
                subscribeCallback?.onPurchasesQueryFailed()
            }
        }
    }
}
