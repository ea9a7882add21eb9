/*
 * Shows a second, retention subscription offer, started with request code 1024 either by launch or
 * by GSubscribeResultActivity. Its extras give the enter type, the resource id and a style string.
 * The style string swaps the background for G and is stored on the view model before products
 * load. Product and purchase changes go to the retention observers, and the highlighted button
 * forwards to RetentionActionHandler. Back and the delayed close button both report
 * c000_sub_second_close and call finishWithPayResult with false, which sets result code 1024 with
 * the pay flag.
 */
package com.dordedex.snapcam.unlock.subscribe.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import app.subscription.product.Product
import com.dordedex.snapcam.R
import com.dordedex.snapcam.base.BaseViewModelActivity
import app.common.EnterTracker.EnterType
import app.statistics2.StatisticsBean
import app.config.SubscribeConfigLoader
import app.subscribe.purchase.observer.RetentionActionHandler
import app.subscribe.purchase.observer.RetentionProductSelectObserver
import app.subscribe.purchase.observer.RetentionPurchaseResultObserver
import app.subscribe.model.SubscribeStyle
import app.subscribe.plan.StyledPlan
import com.dordedex.snapcam.unlock.subscribe.ui.widget.HighLightButton
import app.crash.AppUtils

class OneSubscribeRetentionActivity : BaseViewModelActivity<StyledPlan>(), View.OnClickListener {

    companion object {
        @JvmStatic
        fun launch(context: Activity, subscribeStyle: SubscribeStyle, enterType: EnterType, resourceID: String) {
            val intent = Intent(context, OneSubscribeRetentionActivity::class.java)
            intent.putExtra("enter_type", enterType)
            intent.putExtra("enter_resource_id", resourceID)
            intent.putExtra("b_c_subscribeStyle", subscribeStyle.value)
            context.startActivityForResult(intent, 1024)
        }
    }

    override val layoutId: Int = R.layout.activity_one_subscribe_retention

    /**
     * Not assigned by the code here. While it is null, the close reports carry a null position.
     */
    var configInfo: Product? = null

    /**
     * Throws on first read if enter_type is missing, because the cast of null fails.
     */
    private val enterTypeDelegate: EnterType by lazy {
        intent.extras?.getSerializable("enter_type") as EnterType
    }
    val resourceIdDelegate = lazy {
        intent.extras?.getString("enter_resource_id").orEmpty()
    }
    /**
     * Falls back to the B style value when the extra is absent, so the G background applies only
     * when a caller passes G.
     */
    private val subscribeStyle: String by lazy {
        intent.extras?.getString("b_c_subscribeStyle") ?: SubscribeStyle.B.value
    }
    /**
     * Wall-clock milliseconds taken when the instance is constructed, before onCreate runs.
     */
    val shownTime = System.currentTimeMillis()

    val enterType: EnterType
        get() = enterTypeDelegate

    /**
     * GSubscribeResultActivity ignores this result code and acts only when the flag is true,
     * finishing itself with a paid result.
     */
    fun finishWithPayResult(isPaySuccess: Boolean) {
        val resultIntent = Intent()
        resultIntent.putExtra("c_is_pay_success", isPaySuccess)
        setResult(1024, resultIntent)
        finish()
    }

    /**
     * Unlike on the result screen, back is never blocked here: it always reports and then finishes
     * with false.
     */
    override fun onBackPressed() {
        val planCode: String = viewModel.getPlanCode()
        val enterType = this.enterType
        val enterKey = when (enterType) {
            EnterType.EnterType_Home -> "1"
            EnterType.EnterType_Album -> "2"
            EnterType.EnterType_Album_Detail -> "3"
            EnterType.EnterType_Album_Detail_share -> "11"
            EnterType.EnterType_Album_Detail_share_c -> "4"
            EnterType.EnterType_Camera -> "5"
            EnterType.EnterType_Camera_TakePhoto -> ""
            EnterType.EnterType_Camera_Filter -> "6"
            EnterType.EnterType_Camera_FunShot -> "7"
            EnterType.EnterType_Camera_Caption -> "12"
            EnterType.EnterType_Camera_CaptionEdit -> "13"
            EnterType.EnterType_Camera_Follow -> "8"
            EnterType.EnterType_Camera_Follow_Setting -> "9"
            EnterType.EnterType_Camera_Studio -> "10"
            else -> throw NoWhenBranchMatchedException()
        }
        // The sku of configInfo, or null when no product has been set.
        val position = configInfo?.sku
        AppUtils.reportStatistics(
            StatisticsBean(
                eventId = "c000_sub_second_close",
                planCode = planCode,
                enterKey = enterKey,
                position = position
            )
        )
        finishWithPayResult(false)
    }

    override fun onClick(v: View?) {
        // Looked up on each click and compared by reference, so clicks from any other view are
        // ignored.
        val closeButton = findViewById<ImageView>(R.id.iv_close)
        if (v == closeButton) {
            val planCode: String = viewModel.getPlanCode()
            val enterType = this.enterType
            val enterKey = when (enterType) {
                EnterType.EnterType_Home -> "1"
                EnterType.EnterType_Album -> "2"
                EnterType.EnterType_Album_Detail -> "3"
                EnterType.EnterType_Album_Detail_share -> "11"
                EnterType.EnterType_Album_Detail_share_c -> "4"
                EnterType.EnterType_Camera -> "5"
                EnterType.EnterType_Camera_TakePhoto -> ""
                EnterType.EnterType_Camera_Filter -> "6"
                EnterType.EnterType_Camera_FunShot -> "7"
                EnterType.EnterType_Camera_Caption -> "12"
                EnterType.EnterType_Camera_CaptionEdit -> "13"
                EnterType.EnterType_Camera_Follow -> "8"
                EnterType.EnterType_Camera_Follow_Setting -> "9"
                EnterType.EnterType_Camera_Studio -> "10"
                else -> throw NoWhenBranchMatchedException()
            }
            val position = configInfo?.sku
            AppUtils.reportStatistics(
                StatisticsBean(
                    eventId = "c000_sub_second_close",
                    planCode = planCode,
                    enterKey = enterKey,
                    position = position
                )
            )
            finishWithPayResult(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        AppUtils.enableFullScreen(this)
        super.onCreate(savedInstanceState)

        // The timer is in seconds and defaults to 5. A missing or zero value gives 5000 ms, while
        // 8 gives 8000 ms.
        val closeBtnShowTimer = SubscribeConfigLoader.config?.styleStore?.secondBtnShowTimer ?: 0
        val delaySeconds = if (closeBtnShowTimer <= 0) 5 else closeBtnShowTimer
        val delayMs = delaySeconds * 1000L
        // The reveal is posted on the close button's own view. The click listener is attached at
        // once, before the button is visible.
        findViewById<ImageView>(R.id.iv_close).apply {
            postDelayed({
                // secondBtnStyle (the retention close alpha) is a percentage that defaults to 0. With no config the
                // button becomes visible but fully transparent (0 / 100 = 0.0), while 60 gives
                // 0.6.
                findViewById<ImageView>(R.id.iv_close).visibility = View.VISIBLE
                // 根据配置的透明度显示关闭按钮
                findViewById<ImageView>(R.id.iv_close)?.alpha = (SubscribeConfigLoader.config?.styleStore?.secondBtnStyle ?: 0) / 100.0f
            }, delayMs)
            // Inside apply, this refers to the close button, so its clicks reach this activity's
            // onClick.
            AppUtils.setClick(this, this@OneSubscribeRetentionActivity)
        }

        // 如果是G，更改背景
        if (subscribeStyle == SubscribeStyle.G.value) {
            // The style is compared by its value string, the same form launch and
            // GSubscribeResultActivity put in the extra.
            findViewById<ConstraintLayout>(R.id.root_layout).setBackgroundResource(R.drawable.bg_subscribe_style_g)
        }

        // The style is stored on the view model before loadProductsSilently is called.
        viewModel.styleKey = subscribeStyle
        findViewById<HighLightButton>(R.id.c_retention_btn).apply {
            bind(
                getString(R.string.one_retention_btn),
                RetentionActionHandler(this@OneSubscribeRetentionActivity)
            )
        }
        // Reads the lazy resource id through value; an absent extra gives an empty string.
        viewModel.loadProductsSilently(enterTypeDelegate, resourceIdDelegate.value)
        viewModel.products.observe(this, RetentionProductSelectObserver(this))
        viewModel.subscribing.observe(this, RetentionPurchaseResultObserver(this))
        val enterType = this.enterType
        val enterKey = when (enterType) {
            EnterType.EnterType_Home -> "1"
            EnterType.EnterType_Album -> "2"
            EnterType.EnterType_Album_Detail -> "3"
            EnterType.EnterType_Album_Detail_share -> "11"
            EnterType.EnterType_Album_Detail_share_c -> "4"
            EnterType.EnterType_Camera -> "5"
            EnterType.EnterType_Camera_TakePhoto -> ""
            EnterType.EnterType_Camera_Filter -> "6"
            EnterType.EnterType_Camera_FunShot -> "7"
            EnterType.EnterType_Camera_Caption -> "12"
            EnterType.EnterType_Camera_CaptionEdit -> "13"
            EnterType.EnterType_Camera_Follow -> "8"
            EnterType.EnterType_Camera_Follow_Setting -> "9"
            EnterType.EnterType_Camera_Studio -> "10"
            else -> throw NoWhenBranchMatchedException()
        }
        // The show report carries no position, unlike the close reports.
        val planCode: String = viewModel.getPlanCode()
        AppUtils.reportStatistics(
            StatisticsBean(
                eventId = "f000_sub_second_show",
                planCode = planCode,
                enterKey = enterKey
            )
        )
    }
}
