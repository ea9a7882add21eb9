/*
 * Wraps a Google Play BillingClient to connect it, receive purchase updates and acknowledge
 * purchases. Updates arrive in the listener built in init, which refreshes PurchaseCache, binds
 * each purchase to the cached products with a matching sku, and launches confirmPurchase in scope
 * for each purchase. connectClient reports through its success or fail lambda whether the client
 * is connected, and a one-permit semaphore keeps connection attempts from overlapping. The mutable
 * listener gets the outcome: onError for a failed update, and onSuccess or onNotAvailable from
 * each acknowledgement.
 */
package app.subscribe.billing

import android.widget.Toast
import app.crash.Logger
import app.crash.AppUtils
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.acknowledgePurchase
import app.task.TaskExecutor
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 订阅模块的中介者，与具体GP请求交互
 */
internal class AppSubscribeApi(internal val scope: CoroutineScope) {
    internal val billingClient: BillingClient
    private val billingBuilder: BillingClient.Builder
    /**
     * A single permit is held from the start of a connection attempt until the client is found
     * ready or the setup or disconnect callback runs, so overlapping connectClient calls wait on
     * each other.
     */
    private val connectLock: Semaphore = Semaphore(1)
    internal var listener: SubscribeCallback? = null

    init {
        val application = AppUtils.getApplication()
        billingBuilder = BillingClient.newBuilder(application)
        billingClient = billingBuilder.setListener { responseCode, purchases ->
            //更新购买缓存
            if (responseCode.responseCode == BillingClient.BillingResponseCode.OK) {
                PurchaseCache.updateCache(purchases?.toMutableList())
                val productCache = PurchaseCache.productCache
                // Each purchase is bound to every cached product whose sku appears in
                // purchase.skus, so a purchase that lists two skus binds to both products.
                purchases?.forEach { purchase ->
                    purchase.skus
                        .forEach { sku ->
                            productCache.forEach {
                                if (sku == it.sku) {
                                    it.bindPurchase(purchase)
                                }
                            }
                        }
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        if (Logger.enabled) {
                            Logger.d("app_sub", "支付成功")
                        }
                    }
                    // Captured now, so a later change to listener does not redirect where this
                    // purchase's acknowledgement result goes.
                    val subscribeCallback = listener
                    scope.launch {
                        confirmPurchase(purchase, subscribeCallback)
                    }
                }
                listener?.onCancel()
            } else {
                if (Logger.enabled) {
                    TaskExecutor.postOnMain {
                        Toast.makeText(
                            AppUtils.getApplication(),
                            "支付失败：${responseCode.debugMessage}",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    Logger.d("app_sub", "支付失败")
                }
                // Every non-OK result code, user cancellation included, is reported as onError
                // with the billing debug message.
                listener?.onError(responseCode.debugMessage)
            }
        }.enablePendingPurchases().build()
    }

    /**
     * success runs either inside the IO coroutine, when the client is already ready, or later from
     * onBillingSetupFinished. fail runs only from onBillingSetupFinished and receives the response
     * code.
     */
    internal fun connectClient(success: () -> Unit, fail: (Int) -> Unit) {
        scope.launch(Dispatchers.IO) {
            // Waits at most 5000 ms for an earlier attempt to release the permit, then carries on
            // whether or not it got the permit.
            connectLock.tryAcquire(5000, TimeUnit.MILLISECONDS)
            if (billingClient.isReady) {
                connectLock.release()
                success()
                if (Logger.enabled) {
                    Logger.d("app_sub", "连接GP，已初始化")
                }
                return@launch
            }
            billingClient.startConnection(object : BillingClientStateListener {
                // A disconnect calls neither success nor fail. It only frees the permit for the
                // next attempt.
                override fun onBillingServiceDisconnected() {
                    connectLock.release()
                    if (Logger.enabled) {
                        Logger.d("app_sub", "GP服务断开")
                    }
                }

                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    connectLock.release()
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        success()
                        if (Logger.enabled) {
                            Logger.d("app_sub", "连接GP服务成功")
                        }
                    } else {
                        if (Logger.enabled) {
                            Logger.d("app_sub", "连接GP失败:code:${billingResult.responseCode},msg:${billingResult.debugMessage}")
                        }
                        fail(billingResult.responseCode)
                    }
                }

            })

        }
    }

    /**
     * 确认订单，确认商品
     */
    internal suspend fun confirmPurchase(purchase: Purchase?, subscribeCallback: SubscribeCallback?) {
        if (Logger.enabled) {
            Logger.d(
                "app_sub",
                "当前购买状态:${purchase?.purchaseState}"
            )
        }
        // A null or already acknowledged purchase sends no request and reports onNotAvailable.
        if (purchase == null || purchase.isAcknowledged) {
            if (Logger.enabled) {
                Logger.d("app_sub", "商品已确认过，无需再次确认，isAcknowledged:${purchase?.isAcknowledged}")
            }
            subscribeCallback?.onNotAvailable()
            return
        }
        if (Logger.enabled) {
            Logger.d("app_sub", "请求商品确认接口")
        }
        val acknowledgePurchaseParams =
            AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken)
        // This is a suspending extension from the billing KTX library, so the coroutine resumes
        // with the result.
        val billingResult = billingClient.acknowledgePurchase(acknowledgePurchaseParams.build())
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            if (Logger.enabled) {
                Logger.d("app_sub", "确认成功")
            }
            //更新sku对应的purchase
            val productCache = PurchaseCache.productCache
            // Binds the same purchase to the matching products again before onSuccess, so
            // listeners that read productCache see it bound.
            purchase.skus
                .forEach { sku ->
                    productCache.forEach {
                        if (sku == it.sku) {
                            it.bindPurchase(purchase)
                        }
                    }
                }
            subscribeCallback?.onSuccess()
        } else {
            if (Logger.enabled) {
                Logger.d("app_sub", "确认失败：code:${billingResult.responseCode},msg:${billingResult.debugMessage}")
            }
            subscribeCallback?.onNotAvailable()
        }
    }
}
