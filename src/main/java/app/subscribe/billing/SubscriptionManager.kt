/*
 * Coordinates billing. querySkuDetails loads product info through core's client connection, or,
 * when subscriptionDisabled is set, builds it from fixed local prices on the main thread.
 * queryPurchases connects the same way to refresh purchases. refreshStatus prefers the in-memory
 * currentStatus, otherwise derives a status from PurchaseCache, and pushes the result to
 * statusFlow only when it differs from lastStatus. Results and errors reach callers through the
 * SubscribeCallback they pass in.
 */
package app.subscribe.billing

import android.text.TextUtils
import app.crash.Logger
import app.livedata.TracedLiveData
import app.subscription.product.Product
import app.subscription.product.SubscriptionStatus
import app.task.TaskExecutor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CoroutineScope
import java.util.Objects
import kotlin.coroutines.CoroutineContext

object SubscriptionManager: CoroutineScope {
    /**
     * Must be assigned before the connecting paths run with the switch off, and before
     * refreshStatus finds no currentStatus, because reading it unset throws.
     */
    internal lateinit var core: AppSubscribeApi

    //用于关闭应用内订阅功能的开关。开启后将直接在本地写死价格，也不再查询购买情况。
    var subscriptionDisabled = false

    /**
     * When non-null, refreshStatus returns this instead of consulting the purchase cache;
     * querySkuDetails resets it to null unless it is FreeInSubscribe.
     */
    var currentStatus: SubscriptionStatus? = null

    val statusFlow = TracedLiveData<SubscriptionStatus>()
    /**
     * The last status posted to statusFlow; because it starts at Origin, the first refresh that
     * yields any other status posts it.
     */
    private var lastStatus: SubscriptionStatus? = SubscriptionStatus.Origin

    /**
     * 连接到Google Play，并查询所有指定列表中的商品信息。
     * 关闭订阅功能时，直接使用本地写死的价格。
     * 当获取到商品信息，或者发生错误时，通过回调管理其提示。
     */
    fun querySkuDetails(skuList: List<String>, subscribeCallback: SubscribeCallback) {
        if (subscriptionDisabled) TaskExecutor.postOnMain {
            val productList = skuList.map(::Product)
            productList.forEach {
                when {
                    // Skus match case-insensitively; any other sku keeps a null price and queried
                    // stays false.
                    it.sku.equals("month", true) -> it.setPrice("*23.99.00", 23990000f, "P1M", true, true)
                    it.sku.equals("year", true) -> it.setPrice("*283.99.00", 283989990f, "P1Y", true, true)
                    it.sku.equals("week", true) -> it.setPrice("*13.99.00", 13990000f, "P1W", true, true)
                }
            }

            //call back
            subscribeCallback.onProductsLoaded(productList)
        } else {
            //region 除免费订阅状态外，清空内存中的订阅状态，以GP查询的结果为准
            if (currentStatus != SubscriptionStatus.FreeInSubscribe) {
                if (Logger.enabled) Logger.logChunked("app_sub", "清除内存订阅标记，以GP查询的订阅结果为准")
                currentStatus = null
            }
            //endregion

            core.connectClient(SkuLoadAction(core, skuList, subscribeCallback), ErrorCallbackAdapter(subscribeCallback))
        }
    }

    /**
     * 优先使用内存中的订阅状态，否则根据缓存的购买信息得出状态。
     */
    fun refreshStatus() : SubscriptionStatus{
        val status = currentStatus
        if (status == null) {
            // core 尚未初始化时抛出异常
            Objects.requireNonNull(core)
            var result = SubscriptionStatus.NotInSubscribe
            if (Logger.enabled) {
                val purchases = PurchaseCache.purchaseCache.fold("") { acc, purchaseRecord -> "$acc$purchaseRecord" }
                if (TextUtils.isEmpty(purchases)) {
                    Logger.logChunked("app_sub", "获取缓存的购买信息:已购买缓存为空（未订阅过）")
                } else {
                    Logger.logChunked("app_sub", "获取缓存的购买信息:$purchases")
                }
            }
            val cache = PurchaseCache.purchaseCache
            // An empty cache, or one where no record is acknowledged, yields NotInSubscribe.
            if (cache.size > 0 && cache.any { it.isAcknowledged }) {
                result = SubscriptionStatus.InSubscribe
            }

            // Enum constants are singletons, so identity comparison suffices; two refreshes that
            // both yield InSubscribe post only once.
            if (lastStatus !== result) {
                statusFlow.setValueWithTrace(result)
                lastStatus = result
                if (Logger.enabled) Logger.logChunked("app_sub", "根据缓存获得的状态，${result}")
            }
            return result
        } else {
            if (lastStatus !== status) {
                statusFlow.setValueWithTrace(status)
                lastStatus = status
                if (Logger.enabled) Logger.logChunked("app_sub", "根据内存获得的状态，${status}")
            }
            return status
        }
    }

    /**
     * 刷新当前的购买情况，关闭订阅功能时不执行。
     * 无法连接时，通过回调管理其提示。
     */
    fun queryPurchases(subscribeCallback: SubscribeCallback) {
        if (subscriptionDisabled) {

        } else core.connectClient(QueryPurchasesLauncher(core, subscribeCallback), QueryPurchasesFailHandler(subscribeCallback))
    }

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + SupervisorJob()
}
