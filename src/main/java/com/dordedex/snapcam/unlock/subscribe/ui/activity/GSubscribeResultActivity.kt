/*
 * Shows a subscription result screen that plays two videos, reports a show event and offers a
 * confirm button handled by GConfirmClickHandler. Its launch extras are read lazily, and product
 * and purchase changes are observed through GProductSelectObserver and GPurchaseResultObserver.
 * Closing is a two-step flow through handleSubscribeResult. The first close, from the close button
 * or back, opens OneSubscribeRetentionActivity. The next close, or a paid result coming back from
 * retention, finishes with code 768 and a c_is_pay_success extra. On some entries the close button
 * appears only after a configured delay.
 */
package com.dordedex.snapcam.unlock.subscribe.ui.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import app.task.TaskExecutor
import app.crash.record.count.EventType
import app.crash.record.count.RecordCounter
import app.subscription.product.Product
import com.dordedex.snapcam.R
import com.dordedex.snapcam.base.BaseViewModelActivity
import com.dordedex.snapcam.common.CommonTextView
import app.common.EnterTracker.EnterType
import app.statistics2.StatisticsBean
import app.unlock.subscribe.SubscribeManager
import app.config.SubscribeConfigLoader
import com.dordedex.snapcam.unlock.subscribe.ui.SubscribeActivity
import app.subscribe.purchase.observer.GConfirmClickHandler
import app.subscribe.purchase.observer.GProductSelectObserver
import app.subscribe.purchase.observer.GPurchaseResultObserver
import app.subscribe.model.SubscribeEntry
import app.subscribe.model.SubscribeStyle
import app.subscribe.plan.MonthTryGResultPlan
import com.dordedex.snapcam.utils.bannerview.view.RatioVideoView
import com.dordedex.snapcam.utils.bannerview.view.VideoPlayView
import app.crash.AppUtils

class GSubscribeResultActivity : BaseViewModelActivity<MonthTryGResultPlan>(), View.OnClickListener {

    companion object {
        const val DEFAULT_FLAG = 0

        @JvmStatic
        fun launch(context: Activity, enterType: EnterType, resourceID: String, shownTime: Long) {
            val intent = Intent(context, GSubscribeResultActivity::class.java)
            intent.putExtra("enter_type", enterType)
            intent.putExtra("enter_resource_id", resourceID)
            intent.putExtra("c_enter_shown_time", shownTime)
            context.startActivityForResult(intent, 768)
        }
    }

    override val layoutId: Int = R.layout.activity_g_subscribe_result

    /**
     * Callers must pass enter_type. If the extra or the extras bundle is absent, the cast of null
     * to EnterType throws on first read, and every report and launch below reads this value.
     */
    private val enterTypeDelegate: EnterType by lazy {
        intent.extras?.getSerializable("enter_type") as EnterType
    }
    /**
     * Gives an empty string when the extra is absent. The value is passed to retention as
     * enter_resource_id and used as the remark of the close report.
     */
    private val resourceID: String by lazy {
        intent.extras?.getString("enter_resource_id").orEmpty()
    }

    var configInfo: Product? = null
    /**
     * Becomes true once the retention screen has been started. It switches handleSubscribeResult
     * from opening retention to finishing, and it makes onStart schedule the close button again.
     */
    var retentionShown = false

    /**
     * The first call only opens the retention screen and sets retentionShown. Every later call
     * records the close, posts the enter event and finishes. isSubSuccess is used only on the
     * finishing path.
     */
    fun handleSubscribeResult(isSubSuccess: Boolean) {
        val enterType = this.enterType
        val planCode = resourceId
        if (retentionShown) {
            RecordCounter.increment(EventType.SUBSCRIBE_CLOSE.value)
            SubscribeManager.postEnterEvent(enterType)
            val resultIntent = Intent()
            resultIntent.putExtra("c_is_pay_success", isSubSuccess)
            // The caller reads c_is_pay_success from this extra under the same code, 768, that
            // launch used as its request code.
            setResult(768, resultIntent)
            finish()
        } else {
            val currentStyle = SubscribeStyle.G
            val intent = Intent(this, OneSubscribeRetentionActivity::class.java)
            intent.putExtra("enter_type", enterType)
            intent.putExtra("enter_resource_id", planCode)
            intent.putExtra("b_c_subscribeStyle", currentStyle.value)
            // Request code 1024 is the one onActivityResult checks. The flag is set right after
            // the start call and before any retention result can arrive, so a returned payment
            // takes the finishing branch.
            startActivityForResult(intent, 1024)
            retentionShown = true
        }
    }

    val shownTimeDelegate = lazy {
        // getLong already yields 0 for a missing key; the elvis operator covers a missing extras
        // bundle. The value is computed once, on the first access of value.
        intent.extras?.getLong("c_enter_shown_time") ?: 0L
    }

    fun scheduleCloseButtonReveal() {
        // The timer is in seconds. A missing, zero or negative value falls back to 5, giving 5000
        // ms, while a configured 3 gives 3000 ms.
        val delayTime = (SubscribeConfigLoader.config?.styleStore?.closeBtnShowTimer ?: 0).let { if (it <= 0) 5 else it } * 1000L
        TaskExecutor.postDelayed(delayTime) {
            // closeBtnStyle is a percentage, so 40 gives 0.4 and a missing value gives 1.0, fully
            // opaque.
            findViewById<ImageView>(R.id.iv_close)?.visibility = View.VISIBLE
            // 根据配置的透明度显示关闭按钮
            findViewById<ImageView>(R.id.iv_close)?.alpha = (SubscribeConfigLoader.config?.styleStore?.closeBtnStyle ?: 100) / 100.0f
        }
    }

    val enterType: EnterType
        get() = enterTypeDelegate

    val resourceId: String
        get() = resourceID

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A null intent or a missing extra counts as not paid. resultCode is not checked, only
        // this extra.
        val subPayStatus = data?.getBooleanExtra("c_is_pay_success", false) ?: false
        // Only a paid retention result continues here. A retention close returns false, so this
        // screen stays open and onStart schedules the close button again.
        if (1024 == requestCode && subPayStatus) {
            handleSubscribeResult(true)
        }
    }

    override fun onBackPressed() {
        // A missing config, style store or flag counts as false, so back is handled normally.
        val enableEarly = SubscribeConfigLoader.config?.styleStore?.backHijack ?: false
        // With active on and the Splash_First entry, back does nothing: there is no report
        // and no close.
        if (!enableEarly || SubscribeActivity.currentStyle != SubscribeEntry.Splash_First) {
            val enterType = this.enterType
            // Every EnterType is mapped here; an unmapped one throws. Keep this table identical in
            // every copy in both activities.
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
            // planCode comes from the view model, and the placement id is sent as the remark
            // field.
            val planCode: String = viewModel.getPlanCode()
            val placementId = resourceId
            AppUtils.reportStatistics(
                StatisticsBean(
                    eventId = "c000_sub_close",
                    planCode = planCode,
                    enterKey = enterKey,
                    result = "1",
                    remark = placementId
                )
            )
            // The close is reported before handleSubscribeResult runs, so a close that only opens
            // retention is still logged as c000_sub_close with result 1.
            handleSubscribeResult(false)
        }
    }

    override fun onClick(v: View?) {
        when (v) {
            // The close button is looked up on each click and compared by reference, and any other
            // view does nothing. The report and the call match onBackPressed, without its
            // back-block check.
            findViewById<View>(R.id.iv_close) -> {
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
                val planCode: String = viewModel.getPlanCode()
                val placementId = resourceId
                AppUtils.reportStatistics(
                    StatisticsBean(
                        eventId = "c000_sub_close",
                        planCode = planCode,
                        enterKey = enterKey,
                        result = "1",
                        remark = placementId
                    )
                )
                handleSubscribeResult(false)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Full screen is requested before super.onCreate, and every view lookup comes after that
        // call.
        AppUtils.enableFullScreen(this)
        super.onCreate(savedInstanceState)

        // 播放顶部视频
        val topVideo: VideoPlayView? = findViewById(R.id.top_video)
        // Builds an android.resource URI from the package name and a raw resource id.
        val uriString: String = "android.resource://${AppUtils.appContext().packageName}/${R.raw.card_err1_3}"
        topVideo?.play(this, true, Uri.parse(uriString))

        // 设置关闭按钮点击监听
        val closeButton: ImageView = findViewById(R.id.iv_close)
        closeButton.setOnClickListener(this)

        // 播放底部按钮视频
        val bottomResId = R.raw.card_btn
        val resultUri: String = "android.resource://${AppUtils.appContext().packageName}/$bottomResId"
        // sub_c_result_btn is read twice: as a VideoPlayView to play the button video, and as a
        // RatioVideoView to receive the debounced click sent to GConfirmClickHandler.
        val bottomVideo: VideoPlayView? = findViewById(R.id.sub_c_result_btn)
        bottomVideo?.play(this, true, Uri.parse(resultUri))

        // 设置底部按钮点击
        val mainButton: RatioVideoView = findViewById(R.id.sub_c_result_btn)
        val mainButtonClickHandler = GConfirmClickHandler(this)
        AppUtils.setDebouncedClick(mainButton, mainButtonClickHandler)

        // On the Splash_First and Splash entries the layout's own texts stay and no close reveal
        // is scheduled here. For example, entering from Splash only gets the reveal from onStart
        // after a retention visit.
        val isAllStyleG = SubscribeActivity.currentStyle == SubscribeEntry.Splash_First || SubscribeActivity.currentStyle == SubscribeEntry.Splash
        if (!isAllStyleG) {
            // 更新以下文本内容
            // 底部按钮文案
            findViewById<CommonTextView>(R.id.sub_c_result_btn_txt)?.text = getString(R.string.subscribe_success_tip1)
            // 中部文案
            findViewById<CommonTextView>(R.id.tv_sub_c_result_center1).text = getString(R.string.subscribe_success_tip2)
            findViewById<CommonTextView>(R.id.tv_sub_c_result_center2).text = getString(R.string.subscribe_success_tip3)
            // 默认情况下等待页面显示5s后显示关闭按钮
            scheduleCloseButtonReveal()
        }

        // Products load with the same enter type and resource id that this screen received. Each
        // observer is handed this activity.
        viewModel.loadProductsSilently(enterType, resourceId)
        viewModel.products.observe(this, GProductSelectObserver(this))
        viewModel.subscribing.observe(this, GPurchaseResultObserver(this))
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
        // Takes the first SKU id as the report position. The ids must hold at least one entry, or
        // this index access throws.
        val position: String = viewModel.getSkuIds()[0]
        AppUtils.reportStatistics(
            StatisticsBean(
                eventId = "f000_sub_cresult_show",
                planCode = planCode,
                enterKey = enterKey,
                position = position
            )
        )
    }

    override fun onStart() {
        super.onStart()
        // This runs again when returning from the retention screen. On first start retentionShown
        // is false, so the reveal is scheduled here only after a retention visit.
        if (retentionShown) {
            scheduleCloseButtonReveal()
        }
    }
}
