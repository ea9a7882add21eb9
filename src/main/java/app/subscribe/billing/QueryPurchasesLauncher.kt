/*
 * When invoked, queries the currently owned subscription purchases on the billing manager's scope.
 * On an OK response it refreshes the shared purchase cache and then signals the end to the
 * callback. Any other response is logged when logging is on and becomes a retry request.
 */
package app.subscribe.billing

import app.crash.Logger
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.queryPurchasesAsync
import kotlinx.coroutines.launch

internal class QueryPurchasesLauncher(
    private val billingManager: AppSubscribeApi,
    private val subscribeCallback: SubscribeCallback?
) : () -> Unit {

    override fun invoke() {
        billingManager.scope.launch {
            val queryResult = billingManager.billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS)
            if (queryResult.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // The cache is refreshed before onEnd, so anything reading it after that call sees
                // this result.
                PurchaseCache.updateCache(queryResult.purchasesList.toMutableList())
                if (Logger.enabled) {
                    // Concatenates each purchase's SKU list, acknowledged flag and package name
                    // with no separator between purchases, e.g. "[a],true,pkg[b],false,pkg".
                    Logger.log("app_sub", "查询购买详情成功${
                        queryResult.purchasesList.fold("") { acc, purchaseRecord ->
                            acc + purchaseRecord.skus + ',' + purchaseRecord.isAcknowledged + ',' + purchaseRecord.packageName
                        }
                    }")
                }
                subscribeCallback?.onEnd()
            } else {
                if (Logger.enabled) {
                    Logger.log(
                        "app_sub",
                        "查询购买详情失败：${queryResult.billingResult.debugMessage}," +
                                "${queryResult.billingResult.responseCode}"
                    )
                }
                // Unlike the history query, a failure here asks for a retry rather than reporting
                // failure.
                subscribeCallback?.onRetry()
            }
        }
    }

}
