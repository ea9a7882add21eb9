/*
 * Runs a subscription purchase for one screen and reports each step to analytics. Subclasses
 * supply the page type and the SKU ids. loadProducts or loadProductsSilently queries
 * SubscriptionManager, and the fetch callback can go straight on to startSubscribe with the first
 * product. startSubscribe either confirms an owned but unacknowledged purchase or connects the
 * billing core and launches payment, in both cases through a VerifyingCallback wrapped around
 * PurchaseCallback. PurchaseCallback turns the outcome into SubscribeManager status, the
 * subscribing LiveData and statistics events, and startTime links startSubscribe to
 * reportSubscribeShow so a failure or cancel can report the seconds elapsed since the last click.
 */
package app.subscribe.plan

import android.app.Activity
import androidx.lifecycle.ViewModel
import app.common.EnterTracker
import app.common.EnterTracker.EnterType
import app.common.EnterTracker.OperateType
import app.common.ResultTracker
import app.crash.record.count.EventType
import app.crash.record.count.RecordCounter
import app.covertoast.ToastRecords
import app.crash.Logger
import app.livedata.TracedLiveData
import app.statistics2.StatisticsBean
import app.subscribe.billing.ErrorCallbackAdapter
import app.subscribe.billing.ConnectFailHandler
import app.subscribe.billing.NotifySuccess
import app.subscribe.billing.PayProductLauncher
import app.subscribe.billing.PurchaseCache
import app.subscribe.billing.PurchaseRetryAction
import app.subscribe.billing.SubscribeCallback
import app.subscribe.billing.SubscriptionManager
import app.subscribe.billing.VerifyingCallback
import app.subscription.product.Product
import app.subscription.product.SubscriptionStatus
import app.subscribe.model.SubscribePlan
import app.task.TaskExecutor
import app.unlock.subscribe.SubscribeManager
import app.crash.AppUtils
import com.android.billingclient.api.PurchaseHistoryRecord
import com.appsflyer.AppsFlyerLib
import com.umeng.analytics.MobclickAgent

/**
 * 订阅相关ViewModel基类
 * 功能：
 * 1. 管理订阅流程（加载商品、启动支付、结果回调）
 * 2. 集成多种统计工具：
 *    - Umeng统计（自定义事件）
 *    - AppsFlyer（归因分析）
 *    - 内部RecordCounter记录
 * 3. 提供UI状态管理（LiveData）
 */
abstract class SubscribeViewModel : ViewModel() {

    /**
     * The enum ordinal of this page type, not its name, decides the plan code in getPlanCode.
     */
    abstract fun getPageType(): SubscribePlan
    /**
     * Set to true by PurchaseCallback.onSuccess and to false by onError and onNotAvailable, each
     * time from a main-thread post.
     */
    val subscribing = TracedLiveData<Boolean>()
    var pageTracker = ToastRecords()
    /**
     * Set when the view model is built and reset on every startSubscribe call; reportSubscribeShow
     * divides the elapsed milliseconds by 1000.
     */
    var startTime = System.currentTimeMillis()

    /**
     * Both load methods pass this list unchanged to SubscriptionManager.querySkuDetails.
     */
    abstract fun getSkuIds(): List<String>

    /**
     * Gets the queried list when loading succeeds and null on the onFinish failure path, so
     * observers must handle null.
     */
    val products = TracedLiveData<List<Product>>()
    val cachedProducts = ArrayList<Product>()
    val selectedProducts = ArrayList<Product>()

    /**
     * Every statistics report in this class sends this code. Example: ordinal 12 falls in the
     * second branch and gives "2". An ordinal such as 0 matches no branch and gives the
     * four-letter string "null", not a Kotlin null.
     */
    fun getPlanCode(): String {
        // 按页面类型的序号映射套餐编号
        return when (getPageType().ordinal) {
            6 -> "1"
            2, 12, 8 -> "2"
            15, 5, 9 -> "3"
            else -> "null"
        }
    }

    /**
     * Reports the click and then takes one of three routes: a delayed notify when billing is
     * disabled, an acknowledge retry for an owned but unconfirmed product, or a normal payment
     * launch.
     */
    fun startSubscribe(
        activity: Activity, enterType: EnterType, product: Product, resourceID: String,
    ) {
        // The click is tracked with only the chosen product, before any billing call is made.
        trackEnter(this, enterType, OperateType.Click, arrayListOf(product))
        //AF上传订阅
        AppsFlyerLib.getInstance().logEvent(AppUtils.application(), "af_sub_cli", emptyMap())
        AppsFlyerLib.getInstance().logSession(AppUtils.application())
        Logger.logChunked("AppsFlyer", "track af_sub_cli")
        // Resetting here makes the duration in f000_sub_pay_show count from the latest click, not
        // from when the view model was created.
        startTime = System.currentTimeMillis()
        // 统计
        val plan = getPlanCode()
        val entrance = enterType.entranceName
        val skuId = product.sku
        MobclickAgent.onEvent(
            AppUtils.application(), "sub_start",
            mapOf("plan" to plan, "entrance" to entrance, "sku_id" to skuId)
        )

        // 检测订阅结果
        val callback = PurchaseCallback(enterType, product, resourceID)
        // With billing skipped, no connection is made. NotifySuccess receives the plain
        // callback after 2000 ms, without the VerifyingCallback wrapper.
        if (!SubscriptionManager.subscriptionDisabled) {
            // Both billing paths below report through this same wrapper, so PurchaseCallback
            // handles results from an acknowledge retry and from a fresh payment alike.
            val verifyingCallback = VerifyingCallback(product, callback)
            val sku = product.sku
            // Only cache entries with this exact sku and purchased set to true count. If several
            // match, the first one in cache order is used.
            val ownedList = PurchaseCache.productCache.filter { it.sku == sku && it.purchased }
            val owned = if (ownedList.size > 0) ownedList[0] else null
            if (owned != null) {
                val purchase = owned.purchase
                // 已购买但未确认的商品先走确认流程
                if (purchase != null && !purchase.isAcknowledged) {
                    if (Logger.enabled) {
                        Logger.logChunked("app_sub", "商品未确认，正在确认商品：$product")
                    }
                    // PurchaseRetryAction runs once the client connects. A connection failure goes
                    // to ErrorCallbackAdapter with the same verifying callback.
                    val core = SubscriptionManager.core
                    core.connectClient(
                        PurchaseRetryAction(core, product, verifyingCallback),
                        ErrorCallbackAdapter(verifyingCallback)
                    )
                    // The early return means the payment launcher is not started on this path, and
                    // core.listener is left unchanged. Only the payment path below assigns it.
                    return
                }
            }
            if (Logger.enabled) {
                Logger.logChunked("app_sub", "正在支付的商品：$product")
            }
            val core = SubscriptionManager.core
            // The listener is assigned before connectClient, so it is in place by the time
            // PayProductLauncher runs.
            core.listener = verifyingCallback
            core.connectClient(
                PayProductLauncher(core, product, verifyingCallback, activity),
                ConnectFailHandler(verifyingCallback)
            )
        } else {
            TaskExecutor.postDelayed(2000L, NotifySuccess(callback))
        }
    }


    /**
     * The fetch callback starts payment with the first loaded product, so this call goes straight
     * from the query to a purchase.
     */
    fun loadProducts(activity: Activity, enterType: EnterType, resourceID: String) {
        SubscriptionManager.querySkuDetails(getSkuIds(), ProductFetchCallback(enterType, activity, resourceID))
    }

    /**
     * The list is only published and the look result reported; no purchase is started.
     */
    fun loadProductsSilently(enterType: EnterType, resourceID: String) {
        SubscriptionManager.querySkuDetails(
            getSkuIds(), ProductFallbackCallback(enterType, resourceID))
    }

    /**
     * Holds the entry type, product and resource id for the result reports. onSuccess, onError,
     * onNotAvailable and onCancel do work; the other overrides are empty.
     */
    inner class PurchaseCallback(
        private val enterType: EnterType, private val product: Product,
        private val resourceID: String,
    ) : SubscribeCallback {
        override fun onProductsLoaded(productList: List<Product>) {
            //do nothing
        }

        override fun onPurchasesRestored(orders: List<PurchaseHistoryRecord>?) {
            //do nothing
        }

        override fun onSuccess() {
            trackEnter(this@SubscribeViewModel, enterType, OperateType.Success, arrayListOf(product), product.orderId)

            // The counter is read before the increment below, so 0 means no success has been
            // counted yet. Example: the first success from EnterType.First logs
            // af_pri_purchase_re, and also af_pri_purchase unless this is a StyledPlan; a later
            // success reads 1 and skips both.
            val recordCounter = RecordCounter.getTotalCount(EventType.SUBSCRIBE_SUCCESS.value)
            if (recordCounter == 0 && enterType == EnterType.First) {
                // StyledPlan pages skip af_pri_purchase but still log af_pri_purchase_re below.
                if (this@SubscribeViewModel !is StyledPlan) {
                    //AF上传订阅成功
                    AppsFlyerLib.getInstance().logEvent(AppUtils.application(), "af_pri_purchase", emptyMap())
                    AppsFlyerLib.getInstance().logSession(AppUtils.application())
                    Logger.logChunked("AppsFlyer", "track af_pri_purchase")
                }
                //AF上传订阅成功
                AppsFlyerLib.getInstance().logEvent(AppUtils.application(), "af_pri_purchase_re", emptyMap())
                AppsFlyerLib.getInstance().logSession(AppUtils.application())
                Logger.logChunked("AppsFlyer", "track af_pri_purchase_re")
            }
            RecordCounter.increment(EventType.SUBSCRIBE_SUCCESS.value)

            AppsFlyerLib.getInstance().logEvent(AppUtils.application(), "af_sub_phone", emptyMap())
            AppsFlyerLib.getInstance().logSession(AppUtils.application())
            Logger.logChunked("AppsFlyer", "track af_sub_phone")
            AppsFlyerLib.getInstance().logEvent(AppUtils.application(), "af_payment_info_available", emptyMap())
            AppsFlyerLib.getInstance().logSession(AppUtils.application())
            Logger.logChunked("AppsFlyer", "track af_payment_info_available")

            // The comparison ignores case, so "NOTRY" also logs the no-trial event. Any other sku
            // is logged as af_trial_purchase.
            if (product.sku.equals("notry", true)) {
                //AF无试用用户订阅成功
                AppsFlyerLib.getInstance().logEvent(AppUtils.application(), "af_sub_phone_notrial", emptyMap())
                AppsFlyerLib.getInstance().logSession(AppUtils.application())
                Logger.logChunked("AppsFlyer", "track af_sub_phone_notrial")
            } else {
                AppsFlyerLib.getInstance().logEvent(AppUtils.application(), "af_trial_purchase", emptyMap())
                AppsFlyerLib.getInstance().logSession(AppUtils.application())
                Logger.logChunked("AppsFlyer", "track af_trial_purchase")
            }

            // The status and LiveData change inside a main-thread post. The reports below run on
            // the calling thread and may be sent before this post runs.
            TaskExecutor.postOnMain {
                SubscribeManager.setForceStatus(SubscriptionStatus.InSubscribe)
                subscribing.setValueWithTrace(true)
            }
            // Success takes its entry code from EnterTracker.toEnterCode, while the failure paths
            // use the inline when tables below.
            val enterCode = EnterTracker.toEnterCode(enterType)
            AppUtils.reportStatistics(StatisticsBean("a000_sub_suc",
                getPlanCode(),
                enterCode,
                resourceID,
                product.sku,
                association  =product.orderId))
            ResultTracker.trackSubResult(
                getPlanCode(), enterType.entranceName, product.sku, "ok")
            if (Logger.enabled) {
                Logger.logChunked("app_sub", "订阅结果信息：ok")
            }
        }

        override fun onStart() {
            // 回调层直接返回
        }

        override fun onEnd() {
            // 回调层直接返回
        }

        /**
         * Marks the user as not subscribed, then sends u000_sub_fail with cause "2", the pay-show
         * duration and the error message to ResultTracker.
         */
        override fun onError(message: String) {

            TaskExecutor.postOnMain {
                SubscribeManager.setForceStatus(SubscriptionStatus.NotInSubscribe)
                subscribing.setValueWithTrace(false)
            }

            // Every EnterType constant is listed with no else branch, so adding a constant breaks
            // compilation here until it gets a code. Other maps to an empty string.
            val enterCode = when (enterType) {
                EnterType.Cancel -> "1"
                EnterType.Welcome -> "2"
                EnterType.First -> "3"
                EnterType.Guide -> "4"
                EnterType.NoAdSecond -> "5"
                EnterType.Other -> ""
                EnterType.Coupon -> "6"
                EnterType.Notification -> "7"
                EnterType.Backup -> "8"
                EnterType.Batch -> "9"
                EnterType.Gift -> "10"
                EnterType.PicCtrlt -> "11"
                EnterType.ToolTips -> "12"
                EnterType.NoAdOuter -> "13"
            }
            // The fourth field is "2" here, "3" in onNotAvailable and "1" in the load-failure
            // callbacks, which tells the u000_sub_fail causes apart.
            AppUtils.reportStatistics(StatisticsBean("u000_sub_fail",
                getPlanCode(),
                enterCode,
                "2",
                product.sku, resourceID))
            // The error path also reports the seconds since the last startSubscribe, the same as
            // onCancel.
            reportSubscribeShow(this@SubscribeViewModel, enterType)
            ResultTracker.trackSubResult(getPlanCode(),
                enterType.entranceName,
                product.sku,
                message)
            if (Logger.enabled) {
                Logger.logChunked("app_sub", "订阅结果信息：$message")
            }
        }

        /**
         * A cancel only reports the pay-show duration; subscribing and the forced status stay as
         * they were.
         */
        override fun onCancel() {
            reportSubscribeShow(this@SubscribeViewModel, enterType, )
        }

        override fun onRetry() {
            // 回调层直接返回
        }

        /**
         * Sets NoConFirmInSubscribe, not the NotInSubscribe used by onError, and reports cause "3"
         * with the fixed message "confirm fail".
         */
        override fun onNotAvailable() {
            TaskExecutor.postOnMain {
                SubscribeManager.setForceStatus(SubscriptionStatus.NoConFirmInSubscribe)
                subscribing.setValueWithTrace(false)
            }
            val enterCode = when (enterType) {
                EnterType.Cancel -> "1"
                EnterType.Welcome -> "2"
                EnterType.First -> "3"
                EnterType.Guide -> "4"
                EnterType.NoAdSecond -> "5"
                EnterType.Other -> ""
                EnterType.Coupon -> "6"
                EnterType.Notification -> "7"
                EnterType.Backup -> "8"
                EnterType.Batch -> "9"
                EnterType.Gift -> "10"
                EnterType.PicCtrlt -> "11"
                EnterType.ToolTips -> "12"
                EnterType.NoAdOuter -> "13"
            }
            AppUtils.reportStatistics(StatisticsBean("u000_sub_fail",
                getPlanCode(),
                enterCode,
                "3",
                product.sku, resourceID))
            ResultTracker.trackSubResult(getPlanCode(),
                enterType.entranceName,
                product.sku,
                "confirm fail")
            if (Logger.enabled) {
                Logger.logChunked("app_sub", "订阅结果信息：confirm fail")
            }
        }

        override fun onFinish() {
            // 回调层直接返回
        }
    }

    /**
     * Used by loadProducts: on success it publishes the list and starts a purchase; onFinish is
     * handled as a load failure.
     */
    inner class ProductFetchCallback(
        private val enterType: EnterType, private val activity: Activity,
        private val resourceID: String,
    ) : SubscribeCallback {
        override fun onStart() {
            // 回调层直接返回
        }

        override fun onEnd() {
            // 回调层直接返回
            // do nothing
        }

        override fun onSuccess() {
            // 回调层直接返回
            // do nothing
        }

        override fun onError(message: String) {
            // 回调层直接返回
            // do nothing
        }

        override fun onCancel() {
            // 回调层直接返回
            // do nothing
        }

        override fun onRetry() {
            // do nothing
        }

        override fun onNotAvailable() {
            // do nothing
        }

        override fun onPurchasesRestored(orders: List<PurchaseHistoryRecord>?) {
            // do nothing
        }

        override fun onProductsLoaded(productList: List<Product>) {
            // Publishing, Open tracking, the purchase start and the look report all run in one
            // main-thread post and in that order. An empty list still reports look result "1" but
            // starts no purchase.
            TaskExecutor.postOnMain {

                products.setValueWithTrace(productList)

                trackEnter(this@SubscribeViewModel, enterType, OperateType.Open, productList, )
                if (productList.isNotEmpty()) {
                    startSubscribe(activity, enterType, productList[0], resourceID, )
                }
                reportLookResult(this@SubscribeViewModel, true)
            }
        }

        /**
         * Clears products, sends u000_sub_fail with cause "1" and the resource id as remark, then
         * reports look result "2".
         */
        override fun onFinish() {
            products.setValueWithTrace(null)
            val enterCode = when (enterType) {
                EnterType.Cancel -> "1"
                EnterType.Welcome -> "2"
                EnterType.First -> "3"
                EnterType.Guide -> "4"
                EnterType.NoAdSecond -> "5"
                EnterType.Other -> ""
                EnterType.Coupon -> "6"
                EnterType.Notification -> "7"
                EnterType.Backup -> "8"
                EnterType.Batch -> "9"
                EnterType.Gift -> "10"
                EnterType.PicCtrlt -> "11"
                EnterType.ToolTips -> "12"
                EnterType.NoAdOuter -> "13"
            }
            AppUtils.reportStatistics(StatisticsBean("u000_sub_fail",
                getPlanCode(),
                enterCode,
                "1", remark = resourceID))
            reportLookResult(this@SubscribeViewModel, false)
        }

    }

    /**
     * Used by loadProductsSilently. Open tracking and the look report run on the calling thread,
     * only the LiveData update is posted, and no purchase starts.
     */
    inner class ProductFallbackCallback(
        private val enterType: EnterType,
        private val resourceID: String,
    ) : SubscribeCallback {
        override fun onProductsLoaded(productList: List<Product>) {

            trackEnter(this@SubscribeViewModel, enterType, OperateType.Open, productList)
            TaskExecutor.postOnMain {
                products.setValueWithTrace(productList)
            }

            // Reported right away, without waiting for the posted LiveData update.
            reportLookResult(this@SubscribeViewModel, true)
        }

        /**
         * Same failure reports as ProductFetchCallback.onFinish, but here clearing products is
         * posted to the main thread.
         */
        override fun onFinish() {
            TaskExecutor.postOnMain {
                products.setValueWithTrace(null)
            }
            val enterCode = when (enterType) {
                EnterType.Cancel -> "1"
                EnterType.Welcome -> "2"
                EnterType.First -> "3"
                EnterType.Guide -> "4"
                EnterType.NoAdSecond -> "5"
                EnterType.Other -> ""
                EnterType.Coupon -> "6"
                EnterType.Notification -> "7"
                EnterType.Backup -> "8"
                EnterType.Batch -> "9"
                EnterType.Gift -> "10"
                EnterType.PicCtrlt -> "11"
                EnterType.ToolTips -> "12"
                EnterType.NoAdOuter -> "13"
            }
            AppUtils.reportStatistics(StatisticsBean("u000_sub_fail",
                getPlanCode(),
                enterCode,
                "1", remark = resourceID))
            reportLookResult(this@SubscribeViewModel, false)
        }

        override fun onStart() {
            // 回调层直接返回
        }

        override fun onSuccess() {
            // 回调层直接返回
        }

        override fun onError(message: String) {
            // 回调层直接返回
        }

        override fun onCancel() {
            // 回调层直接返回
        }

        override fun onRetry() {
            // 回调层直接返回
        }

        override fun onEnd() {
            // 回调层直接返回
            // do nothing
        }

        override fun onNotAvailable() {
            // 回调层直接返回
            // do nothing
        }

        override fun onPurchasesRestored(orders: List<PurchaseHistoryRecord>?) {
            // 回调层直接返回
            // do nothing
        }
    }

    companion object {

        /**
         * Sends f000_sub_pay_show with the plan code, the entry code, the elapsed seconds, and an
         * association code picked by subclass: StyledPlan gives "2", either result plan gives "1",
         * and any other page gives "3".
         */
        private fun reportSubscribeShow(
            viewModel: SubscribeViewModel,
            type: EnterType,
        ) {
            val associationCode = when (viewModel) {
                is StyledPlan -> "2"
                is MonthTryCResultPlan,  is MonthTryGResultPlan -> "1"
                else -> "3"
            }
            val canCel = when (type) {
                EnterType.Cancel -> "1"
                EnterType.Welcome -> "2"
                EnterType.First -> "3"
                EnterType.Guide -> "4"
                EnterType.NoAdSecond -> "5"
                EnterType.Other -> ""
                EnterType.Coupon -> "6"
                EnterType.Notification -> "7"
                EnterType.Backup -> "8"
                EnterType.Batch -> "9"
                EnterType.Gift -> "10"
                EnterType.PicCtrlt -> "11"
                EnterType.ToolTips -> "12"
                EnterType.NoAdOuter -> "13"

            }
            // Integer division drops the remainder, so 12999 ms since startTime is reported as
            // "12".
            val time = ((System.currentTimeMillis() - viewModel.startTime) / 1000L).toString()
            AppUtils.reportStatistics(StatisticsBean("f000_sub_pay_show",
                viewModel.getPlanCode(),
                canCel,
                time, association = associationCode))

        }

        /**
         * Forwards to EnterTracker.trackEnter. orderId defaults to null, and only the success path
         * passes product.orderId.
         */
        internal fun trackEnter(
            viewModel: SubscribeViewModel,
            type: EnterType,
            operateType: OperateType,
            products: List<Product>,
            orderId: String? = null,
        ) {

            EnterTracker.trackEnter(type, operateType, products, orderId)
        }

        /**
         * Sends t000_look_result with "1" when loading succeeded and "2" when it failed.
         */
        internal fun reportLookResult(viewModel: SubscribeViewModel, success: Boolean) {
            val result = if (success) "1" else "2"
            AppUtils.reportStatistics(StatisticsBean("t000_look_result",
                result))
        }
    }
}
