/*
 * Shows the C-style subscription result page. onCreate plays two looping raw-resource videos and
 * wires the close image and the confirm button. For non-splash entries it also swaps the texts and
 * schedules a delayed close button. Products load silently and are observed through
 * ProductSelectObserver and PurchaseResultObserver, which receive this activity. The close image
 * and the back key both report a close event and call onSubscribeFinished. That method first
 * routes to the retention screen and closes the page only on a later call. It reads
 * SubscribeActivity.currentStyle, so that style must already be set when this page opens.
 */
package com.dordedex.snapcam.unlock.subscribe.ui.activity

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import app.common.EnterTracker
import app.common.EnterTracker.EnterType
import app.config.SubscribeConfigLoader
import app.statistics2.StatisticsBean
import app.crash.record.count.EventType
import app.crash.record.count.RecordCounter
import app.subscribe.model.SubscribeEntry
import app.subscribe.model.SubscribeStyle
import app.subscribe.plan.MonthTryCResultPlan
import app.subscribe.purchase.observer.ConfirmClickHandler
import app.subscribe.purchase.observer.ProductSelectObserver
import app.subscribe.purchase.observer.PurchaseResultObserver
import app.subscription.product.Product
import app.task.TaskExecutor
import app.unlock.subscribe.SubscribeManager
import app.crash.AppUtils
import com.dordedex.snapcam.R
import com.dordedex.snapcam.base.BaseViewModelActivity
import com.dordedex.snapcam.common.CommonTextView
import com.dordedex.snapcam.unlock.subscribe.ui.SubscribeActivity
import com.dordedex.snapcam.utils.bannerview.view.RatioVideoView

/**
 * C类订阅结果页
 */
class CSubscribeResultActivity :
        BaseViewModelActivity<MonthTryCResultPlan>(), View.OnClickListener {

    override val layoutId: Int = R.layout.activity_c_subscribe_result

    /**
     * Resolved from the extras on first access, then reused by every report and by the retention
     * intent.
     */
    val enterType by lazy {
        intent.extras?.getSerializable("enter_type") as EnterTracker.EnterType
    }

    /**
     * Falls back to an empty string when the launch extras have no resource id.
     */
    val resourceId by lazy { intent.extras?.getString("enter_resource_id") ?: "" }

    /** 启动 CSubscribeResultActivity 时传入的时间戳。 */
    val shownTime by lazy { intent.extras?.getLong("c_enter_shown_time") ?: 0L }

    /**
     * 保留阶段是否已显示。false -> 首次关闭会显示 RetentionActivity；true -> 再次关闭会真正关闭本页。
     */
    var retentionShown = false

    var pendingAction: Product? = null

    // 首次关闭先跳到挽留页，之后再关闭本页
    fun onSubscribeFinished(isSubSuccess: Boolean) {
        // A two-step close. Example: the first close tap opens the retention screen with request
        // 1024 and sets the flag. After the user returns, a second tap finishes the page with
        // result 768 and c_is_pay_success false.
        if (retentionShown) {
            // 曝光了，是关闭
            RecordCounter.increment(EventType.SUBSCRIBE_CLOSE.value)
            SubscribeManager.postEnterEvent(enterType)
            val result = Intent()
            result.putExtra("c_is_pay_success", isSubSuccess)
            // 768 is the same code that launch uses as the request code, so the launching activity
            // receives c_is_pay_success through its onActivityResult.
            setResult(768, result)
            finish()
        } else {
            // C -> 还没有曝光，则是跳到保有弹窗
            val style = SubscribeStyle.C
            val retentionIntent = Intent(this, OneSubscribeRetentionActivity::class.java)
            retentionIntent.putExtra("enter_type", enterType)
            retentionIntent.putExtra("enter_resource_id", resourceId)
            retentionIntent.putExtra("b_c_subscribeStyle", style.value)
            startActivityForResult(retentionIntent, 1024)
            // Once set, the flag is never cleared. Every later close therefore finishes the page,
            // and each onStart reschedules the close button.
            retentionShown = true
        }
    }

    /** 延迟展示关闭按钮。 策略：closeBtnShowTimer > 0 用该值（秒），否则 5；展示后按 closeBtnStyle 设置透明度（100 -> 100%）。 */
    fun scheduleCloseFade() {
        val styleStore = SubscribeConfigLoader.config?.styleStore
        val closeBtnShowTimer = styleStore?.closeBtnShowTimer?: 0
        // With closeBtnShowTimer 3 the delay is 3000 ms. With 0, a negative value or no config it is 5000
        // ms.
        val delay: Long =
                (if (closeBtnShowTimer > 0) closeBtnShowTimer else 5) * 1000L

        // The views are looked up again when the task runs, so a missing close view is skipped.
        // Each call posts a new task, and repeated tasks only apply the same visibility and alpha
        // again.
        TaskExecutor.postDelayed(delay) {
            findViewById<ImageView>(R.id.iv_close)?.visibility = View.VISIBLE
            // A closeBtnStyle of 60 gives alpha 0.6. A missing config gives 1.0.
            findViewById<ImageView>(R.id.iv_close)?.alpha =
                    (SubscribeConfigLoader.config?.styleStore?.closeBtnStyle ?: 100) / 100f
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the retention screen's result is handled here. Any other request code is left to
        // the base class.
        if (requestCode == 1024) {
            // Missing data, or a missing extra, counts as not paid.
            val payOk = data?.getBooleanExtra("c_is_pay_success", false) == true
            // retentionShown is already true at this point, so this call finishes the page with
            // c_is_pay_success true.
            if (payOk) onSubscribeFinished(true)
            // 其他情况忽略，保持当前页面
        }
    }

    override fun onBackPressed() {
        val styleStore = SubscribeConfigLoader.config?.styleStore
        val isActive = styleStore?.backHijack?: false

        // 配置为 active 且是首次启动样式时，不允许返回关闭；其他情况：关闭
        if (!isActive || SubscribeActivity.currentStyle != SubscribeEntry.Splash_First) {
            // Sends the same close event as the close image, with enter mapped to a numeric code,
            // for example HOME_BANNER to "11" and EDIT_SAVE to "10".
            AppUtils.reportEvent(
                    StatisticsBean(
                            name = "c000_sub_close",
                            plan = viewModel.getPlanCode(),
                            enter = when (enterType) {
                                EnterType.SPLASH_AD_FIRST_OPEN -> "1"
                                EnterType.SPLASH_AD -> "2"
                                EnterType.HOME_RIGHT_ICON -> "3"
                                EnterType.HOME_BANNER -> "11"
                                EnterType.HOME_FLOAT -> "4"
                                EnterType.SETTINGS_SUB -> "5"
                                EnterType.SETTINGS_ADREMOVE -> ""
                                EnterType.FUNC_PRIV_GUIDE -> "6"
                                EnterType.TIMER_SAVE -> "7"
                                EnterType.WATERMARK_BACK -> "12"
                                EnterType.DELAY_PIC_BACK -> "13"
                                EnterType.COLLAGE_SAVE -> "8"
                                EnterType.EDIT_ITEM_OTHER -> "9"
                                EnterType.EDIT_SAVE -> "10"
                                else -> throw NoWhenBranchMatchedException()
                            },
                            play = "1",
                            resource = resourceId,
                    ))
            // Like the close image, the first back press opens the retention screen instead of
            // finishing.
            onSubscribeFinished(false)
        }
    }

    override fun onClick(view: View?) {
        // Only the close image is handled here. The bottom video button has its click set through
        // ConfirmClickHandler in onCreate.
        if (view == findViewById<ImageView>(R.id.iv_close)) {
            AppUtils.reportEvent(
                    StatisticsBean(
                            name = "c000_sub_close",
                            plan = viewModel.getPlanCode(),
                            enter = when (enterType) {
                                EnterType.SPLASH_AD_FIRST_OPEN -> "1"
                                EnterType.SPLASH_AD -> "2"
                                EnterType.HOME_RIGHT_ICON -> "3"
                                EnterType.HOME_BANNER -> "11"
                                EnterType.HOME_FLOAT -> "4"
                                EnterType.SETTINGS_SUB -> "5"
                                EnterType.SETTINGS_ADREMOVE -> ""
                                EnterType.FUNC_PRIV_GUIDE -> "6"
                                EnterType.TIMER_SAVE -> "7"
                                EnterType.WATERMARK_BACK -> "12"
                                EnterType.DELAY_PIC_BACK -> "13"
                                EnterType.COLLAGE_SAVE -> "8"
                                EnterType.EDIT_ITEM_OTHER -> "9"
                                EnterType.EDIT_SAVE -> "10"
                                else -> throw NoWhenBranchMatchedException()
                            },
                            play = "1",
                            resource = resourceId,
                    ))
            onSubscribeFinished(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        AppUtils.beforeCreate(this)
        super.onCreate(savedInstanceState)

        val uriString =
                ContentResolver.SCHEME_ANDROID_RESOURCE +
                        "://" +
                        AppUtils.getAppContext().packageName +
                        "/" +
                        R.raw.bg_sub_2_result_p

        findViewById<RatioVideoView>(R.id.top_video)?.play(
                this,
                true,
                Uri.parse(uriString)
        )
        findViewById<ImageView>(R.id.iv_close).setOnClickListener(this)

        val resultUri =
                ContentResolver.SCHEME_ANDROID_RESOURCE +
                        "://" +
                        AppUtils.getAppContext().packageName +
                        "/" +
                        R.raw.bg_sub_2_result_bottom_btn
        val bottomVideoView = findViewById<RatioVideoView>(R.id.sub_c_result_btn)
        bottomVideoView?.play(this, true, Uri.parse(resultUri))
        // 点击监听
        AppUtils.setOnClick(findViewById<RatioVideoView>(R.id.sub_c_result_btn), ConfirmClickHandler(this))

        // For Splash and Splash_First the layout's own texts stay, and no close button is
        // scheduled from onCreate. For those entries it appears only after returning from the
        // retention screen, through onStart.
        if (SubscribeActivity.currentStyle != SubscribeEntry.Splash_First &&
                        SubscribeActivity.currentStyle != SubscribeEntry.Splash
        ) {
            findViewById<CommonTextView>(R.id.sub_c_result_btn_txt)
                    ?.setText(getString(R.string.subscribe_continue))
            findViewById<CommonTextView>(R.id.tv_sub_c_result_center1)
                    .setText(getString(R.string.subscribe_result_title))
            findViewById<CommonTextView>(R.id.tv_sub_c_result_center2)
                    .setText(getString(R.string.subscribe_result_content))
            scheduleCloseFade()
        }

        // Loading starts before the observers are attached. LiveData delivers the latest value
        // when observation begins, so an early result still reaches ProductSelectObserver.
        viewModel.loadProductsSilently(enterType, resourceId)
        viewModel.products.observe(this, ProductSelectObserver(this))
        viewModel.subscribing.observe(this, PurchaseResultObserver(this))
        // The show event records the first SKU id from the view model as its product.
        AppUtils.reportEvent(
                StatisticsBean(
                        name = "f000_sub_cresult_show",
                        plan = viewModel.getPlanCode(),
                        enter = when (enterType) {
                            EnterType.SPLASH_AD_FIRST_OPEN -> "1"
                            EnterType.SPLASH_AD -> "2"
                            EnterType.HOME_RIGHT_ICON -> "3"
                            EnterType.HOME_BANNER -> "11"
                            EnterType.HOME_FLOAT -> "4"
                            EnterType.SETTINGS_SUB -> "5"
                            EnterType.SETTINGS_ADREMOVE -> ""
                            EnterType.FUNC_PRIV_GUIDE -> "6"
                            EnterType.TIMER_SAVE -> "7"
                            EnterType.WATERMARK_BACK -> "12"
                            EnterType.DELAY_PIC_BACK -> "13"
                            EnterType.COLLAGE_SAVE -> "8"
                            EnterType.EDIT_ITEM_OTHER -> "9"
                            EnterType.EDIT_SAVE -> "10"
                            else -> throw NoWhenBranchMatchedException()
                        },
                        product = viewModel.getSkuIds()[0],
                ))
    }

    override fun onStart() {
        super.onStart()
        // onStart also runs on first display, but the flag is false then. The delayed close is
        // rescheduled only after the retention screen has been shown.
        if (retentionShown) {
            // 如果是从保留阶段返回到当前，那么延迟展示关闭
            scheduleCloseFade()
        }
    }

    companion object {
        const val DEFAULT_CODE = 0

        /**
         * Puts the three extras that the lazy properties above read, then starts the page for
         * result with 768, the same code the page returns when it closes.
         */
        @JvmStatic
        fun launch(
                context: Activity,
                enterType: EnterTracker.EnterType,
                resourceID: String,
                timestamp: Long
        ) {
            val intent = Intent(context, CSubscribeResultActivity::class.java)
            intent.putExtra("enter_type", enterType)
            intent.putExtra("enter_resource_id", resourceID)
            intent.putExtra("c_enter_shown_time", timestamp)
            context.startActivityForResult(intent, 768)
        }
    }
}
