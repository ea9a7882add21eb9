/*
 * Loads subscription product details and the user's current subscription purchases from the Play
 * Billing client, then reports them through the subscribe callback. Invoking the action returns at
 * once and launches a coroutine on the manager's scope, which first checks subscription support
 * and then turns the async SKU-details query into a suspending await through a
 * CompletableDeferred. Returned details are attached to Product objects built from the requested
 * IDs. Current purchases are bound to matching products and written to PurchaseCache. A failed
 * query ends with onFinish, while success ends with onProductsLoaded.
 */
package app.subscribe.billing

import app.crash.Logger
import app.subscription.product.Product
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.android.billingclient.api.SkuDetailsResult
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Takes the manager that supplies the billing client and coroutine scope, the product IDs to
 * query, and an optional callback for the outcome.
 */
internal class SkuLoadAction(
    private val manager: AppSubscribeApi,
    private val skuList: List<String>,
    private val subscribeCallback: SubscribeCallback?
) : Function0<Unit> {
    /**
     * The caller is not blocked; every callback method fires later from inside the launched
     * coroutine.
     */
    override fun invoke() {
        manager.scope.launch {
            val billingClient: BillingClient = manager.billingClient
            if (Logger.enabled) {
                // Joins the IDs with a trailing comma, so ["a", "b"] is logged as "a,b,".
                var productIds = ""
                for (productId in skuList) {
                    productIds += "$productId,"
                }
                Logger.logChunked("app_sub", "开始查询商品：$productIds")
            }
            // 检查是否支持订阅功能
            val featureResult: BillingResult =
                billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
            // A code of -2 is treated as no subscription support; this branch only logs and never
            // notifies the callback.
            if (featureResult.responseCode == -2) {
                Logger.logChunked("app_sub", "GP不支持订阅")
            } else {
                val skuDetailsParams = SkuDetailsParams.newBuilder()
                    .setType("subs").setSkusList(ArrayList(skuList)).build()
                // The listener completes this deferred, so the coroutine can suspend on await
                // instead of nesting the remaining steps inside the listener.
                val deferred = CompletableDeferred<SkuDetailsResult>()
                manager.billingClient.querySkuDetailsAsync(
                    skuDetailsParams,
                    SkuDetailsResponseListener { billingResult, skuDetailsList ->
                        deferred.complete(SkuDetailsResult(billingResult, skuDetailsList))
                    }
                )
                val result: SkuDetailsResult = deferred.await()
                // Any non-OK response ends the flow with onFinish and no products.
                if (result.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    if (Logger.enabled) {
                        Logger.logChunked(
                            "app_sub",
                            "查询商品详情失败：" + result.billingResult.debugMessage
                        )
                    }
                    subscribeCallback?.onFinish()
                } else {
                    // A null details list counts as empty, which gives an empty product list and
                    // no matches below.
                    val objects = result.skuDetailsList ?: emptyList()
                    // 按商品详情的数量，依次用传入的商品Id 创建商品对象
                    val productList: MutableList<Product> =
                        ArrayList(objects.size)
                    // Products are created by position from the first objects.size entries of
                    // skuList. If two IDs were requested and one detail came back, only a product
                    // for skuList[0] exists. Details are then attached by comparing sku, not by
                    // position.
                    for (index in 0 until objects.size) {
                        productList.add(Product(skuList[index]))
                    }
                    // 遍历商品详情
                    for (o in objects) {
                        if (Logger.enabled) {
                            Logger.logChunked(
                                "app_sub",
                                "sku:" + o.sku + "price:" + o.price + ",priceCurrencyCode:" + o.priceCurrencyCode
                            )
                        }
                        // Each detail is compared against every product, and every product with an
                        // equal sku receives it.
                        for (product in productList) {
                            if (o.sku == product.sku) {
                                product.skuDetails = o
                                val freeTrialPeriod =
                                    o.freeTrialPeriod // 试用期
                                val matcher: Matcher =
                                    Pattern.compile("[\\d+]").matcher(freeTrialPeriod)
                                var trialPeriod: String? = "0"
                                if (matcher.find()) {
                                    trialPeriod = matcher.group()
                                }
                                val trialDate = trialPeriod!!.toInt()
                                val priceText = o.price
                                val priceAmount = o.priceAmountMicros
                                val priceCurrencyCode = o.priceCurrencyCode
                                val period = o.subscriptionPeriod
                                // Price keeps the formatted text, the amount in micros, the
                                // currency code and the billing period. The queried flag marks
                                // that details were found for this product.
                                product.price =
                                    Product.Price(priceText, priceAmount, priceCurrencyCode, period)
                                product.queried = true
                            }
                        }
                    }
                    if (Logger.enabled) {
                        var productDetails = ""
                        val list = result.skuDetailsList
                        list?.let {
                            it.forEach {
                                productDetails += "${it.sku},${it.price}"
                            }
                        }
                        Logger.logChunked("app_sub", "查询商品详情成功," + productDetails)
                    }

                    // 查询已有订单
                    val resultUser: Purchase.PurchasesResult =
                        manager.billingClient.queryPurchases("subs")
                    if (resultUser.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        (resultUser.purchasesList ?: emptyList()).let {
                            // The cache receives the full purchase list, including purchases whose
                            // skus match no requested product.
                            PurchaseCache.updateCache(it.toList())

                            // A purchase can list several skus, and each product whose sku appears
                            // among them gets that purchase bound.
                            it.forEach { purchase ->
                                purchase.skus.forEach { sku ->
                                    productList.forEach { product ->
                                        if (sku == product.sku) {
                                            product.bindPurchase(purchase)
                                        }
                                    }
                                }
                            }

                            if (Logger.enabled) {
                                var details = ""
                                val list = it
                                list.let {
                                    it.forEach {
                                        details += "${it.skus},${it.isAcknowledged},${it.packageName}"
                                    }
                                }
                                Logger.logChunked("app_sub", "查询购买详情成功" + details)
                            }

                            val productCache = PurchaseCache.productCache
                            productList.forEach {
                                // An existing entry is detected by sku. The code then removes an
                                // element equal to the new product and appends the new product.
                                if (productCache.any { cacheItem -> cacheItem.sku == it.sku }) {
                                    productCache.remove(it)
                                    productCache.add(it)
                                    if (Logger.enabled) {
                                        Logger.logChunked("app_sub", "更新商品缓存：$it")
                                    }
                                } else {
                                    PurchaseCache.productCache.add(it)
                                    if (Logger.enabled) {
                                        Logger.logChunked("app_sub", "本地无该商品缓存，添加该商品缓存：$it")
                                    }
                                }
                            }
                            // Reached only when both queries succeed. The list may be empty, and
                            // any product that matched no detail never had its queried flag set
                            // here.
                            subscribeCallback?.onProductsLoaded(productList)
                        }
                    } else {
                        if (Logger.enabled) {
                            Logger.logChunked(
                                "app_sub",
                                "查询购买详情失败：" + resultUser.billingResult.debugMessage + "," + resultUser.billingResult.responseCode
                            )
                        }
                        // A failed purchase query discards the loaded details and ends with
                        // onFinish. Neither the purchase cache nor the product cache is touched in
                        // this branch.
                        subscribeCallback?.onFinish()
                    }
                }
            }
        }
    }
}
