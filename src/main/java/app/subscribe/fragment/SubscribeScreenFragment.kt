/*
 * Shows plan G's subscribe screen: a looping background video, a bouncing arrow, and a button that
 * asks for storage permission through SubscribeActivity and then opens the gallery. A picked image
 * (request 33) opens GSubscribeResultActivity. A paid request-768 result from a splash entry opens
 * the editor on that image. Back presses, requests 1024 and 1280, and other 768 results all go
 * through showRetentionOrFinish. hasNavigated is shared by the gallery and retention paths, so
 * retention is offered only while nothing else has been opened. Each step reports a
 * StatisticsBean.
 */
package app.subscribe.fragment

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import app.base.BaseViewModelFragment
import app.common.EnterTracker
import app.common.EnterTracker.EnterType
import app.crash.AppUtils
import app.crash.AppUtils.setOnClick
import app.statistics2.StatisticsBean
import app.subscribe.model.SubscribeEntry
import app.subscribe.model.SubscribeStyle
import app.subscribe.plan.MonthTryGPlan
import app.themestore.ItemType
import app.ui.base.callback.BackPressHandler
import com.dordedex.snapcam.R
import com.dordedex.snapcam.common.CommonTextView
import com.dordedex.snapcam.edit.EditActivity
import com.dordedex.snapcam.unlock.subscribe.ui.SubscribeActivity
import com.dordedex.snapcam.unlock.subscribe.ui.activity.GSubscribeResultActivity
import com.dordedex.snapcam.unlock.subscribe.ui.activity.OneSubscribeRetentionActivity
import com.dordedex.snapcam.utils.bannerview.view.RatioVideoView
import com.dordedex.snapcam.widget.GradientStrokeTextView

/**
 * 方案G的订阅页：与 SubscribeFragment（方案C）相同的流程，套餐为 MonthTryGPlan，
 * 选图后进入 GSubscribeResultActivity，挽留页为 G 样式。
 */
class SubscribeScreenFragment : BaseViewModelFragment<MonthTryGPlan>(), BackPressHandler, View.OnClickListener {

    /**
     * Kept so onDestroy can stop the infinite arrow loop.
     */
    private var arrowAnimator: ObjectAnimator? = null
    /**
     * Taken when the view is created and handed to GSubscribeResultActivity.
     */
    private var enterTimeMillis = 0L
    private var enterType = EnterType.Home
    private var resourceId = ""
    /**
     * Set only by a successful request-33 pick; the paid 768 path reads it with !!, so that path
     * needs a pick first.
     */
    private var pickedUri: Uri? = null
    /**
     * Becomes true once the result screen or the retention screen has been opened; after that,
     * showRetentionOrFinish always finishes.
     */
    private var hasNavigated = false

    override fun getLayoutId(): Int = R.layout.screen_subscribe_m

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        enterTimeMillis = System.currentTimeMillis()
        // The host must put an EnterType under "enter_type", because the cast is to a non-null
        // type.
        enterType = arguments?.getSerializable("enter_type") as EnterType
        // A missing resource id becomes "".
        resourceId = arguments?.getString("enter_resource_id") ?: ""

        val videoUrl = "android.resource://" + AppUtils.appContext().packageName + "/" + R.raw.category_cartoon
        view.findViewById<RatioVideoView>(R.id.sub_bg_video)?.play(requireContext(), true, Uri.parse(videoUrl))

        val arrow = view.findViewById<ImageView>(R.id.btn_right_arrow)!!
        // toX is 8dp left of the arrow's rest position, rounded: at density 3 that is (24 +
        // 0.5).toInt() = 24 px.
        val toX = arrow.translationX - (8 * AppUtils.appContext().resources.displayMetrics.density + 0.5f).toInt()
        // REVERSE with INFINITE makes the arrow bounce between toX and its rest position every 175
        // ms, starting after 100 ms.
        arrowAnimator = ObjectAnimator.ofFloat(arrow, View.TRANSLATION_X, toX, arrow.translationX).apply {
            duration = 175
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            startDelay = 100
            start()
        }

        // Both the button and its label route here; onClick checks the clicked view against each
        // of them.
        view.findViewById<CommonTextView>(R.id.sub_btn)!!.setOnClick(this)
        view.findViewById<GradientStrokeTextView>(R.id.sub_btn_txt)!!.setOnClick(this)

        // Fills operateCode, obj, entrance and remark through their aliases.
        AppUtils.trackStatistics(
            StatisticsBean(
                event = "f000_sub_show",
                subscribePlanType = viewModel.getPlanCode(),
                action = EnterTracker.toEnterCode(enterType),
                resourceId = resourceId
            )
        )
    }

    /**
     * Dropping the listeners and cancelling stops the infinite animator from running on after the
     * fragment is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        arrowAnimator?.removeAllUpdateListeners()
        arrowAnimator?.removeAllListeners()
        arrowAnimator?.cancel()
    }

    /**
     * Only the storage permission asked for in onClick leads to the gallery, and the picked image
     * comes back as request 33.
     */
    override fun onPermissionsGranted(permissions: Array<String>) {
        super.onPermissionsGranted(permissions)
        if (permissions.contentEquals(REQUIRED_PERMISSIONS)) {
            startActivityForResult(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 33)
        }
    }

    override fun onPermissionsDenied(permissions: Array<String>) {
        super.onPermissionsDenied(permissions)
        if (permissions.contentEquals(REQUIRED_PERMISSIONS)) {
            Toast.makeText(context, getString(R.string.no_permission), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Both codes go to retention-or-finish whatever the result code is.
            1024, 1280 -> showRetentionOrFinish()
            768 -> {
                // The editor opens only for a reported payment on a splash entry; return skips the
                // retention step.
                if (data?.getBooleanExtra("c_is_pay_success", false) == true &&
                    (SubscribeActivity.currentStyle == SubscribeEntry.Splash_First
                            || SubscribeActivity.currentStyle == SubscribeEntry.Splash)
                ) {
                    AppUtils.trackStatistics(StatisticsBean(event = "f000_edit_open", action = "4"))
                    EditActivity.start(requireActivity(), pickedUri!!, Pair(129789, ItemType.CARTOON_FILTER))
                    return
                }
                showRetentionOrFinish()
            }
            33 -> {
                // A cancelled pick still reports the album event, with status "2"; only RESULT_OK
                // stores the uri and opens the result screen.
                val isSuccess = resultCode == Activity.RESULT_OK
                if (isSuccess) {
                    pickedUri = data?.data
                    GSubscribeResultActivity.launch(requireActivity(), enterType, resourceId, enterTimeMillis)
                    hasNavigated = true
                }
                // Reports only the first SKU id.
                AppUtils.trackStatistics(
                    StatisticsBean(
                        event = "c000_sub_album_cli",
                        subscribePlanType = viewModel.getPlanCode(),
                        action = EnterTracker.toEnterCode(enterType),
                        status = if (isSuccess) "1" else "2",
                        skuIds = viewModel.getSkuIds()[0]
                    )
                )
            }
        }
    }

    override fun onClick(v: View?) {
        // The views are looked up again on each click, and any other view is ignored.
        if (v == view?.findViewById<CommonTextView>(R.id.sub_btn)
            || v == view?.findViewById<GradientStrokeTextView>(R.id.sub_btn_txt)
        ) {
            // After the click event, the host activity requests the storage permission; the answer
            // arrives in onPermissionsGranted or onPermissionsDenied.
            AppUtils.trackStatistics(
                StatisticsBean(
                    event = "c000_sub_home_cli",
                    subscribePlanType = viewModel.getPlanCode(),
                    action = EnterTracker.toEnterCode(enterType),
                    skuIds = viewModel.getSkuIds()[0]
                )
            )
            (activity as SubscribeActivity).delegatePermissionRequest(REQUIRED_PERMISSIONS)
        }
    }

    override fun onBackPressed(): Boolean {
        // The positional arguments fill operateCode, obj, entrance and tab: event, plan code,
        // enter code and "1".
        AppUtils.trackStatistics(
            StatisticsBean("c000_sub_close", viewModel.getPlanCode(), EnterTracker.toEnterCode(enterType), "1", resourceId = resourceId)
        )
        showRetentionOrFinish()
        // Returning true consumes the press, so the host does not handle it as well.
        return true
    }

    /**
     * Example: on a Splash entry, the first back press opens retention and sets hasNavigated; a
     * later 1024 result then finishes the host activity.
     */
    private fun showRetentionOrFinish() {
        if ((SubscribeActivity.currentStyle == SubscribeEntry.Splash_First
                    || SubscribeActivity.currentStyle == SubscribeEntry.Splash) && !hasNavigated
        ) {
            OneSubscribeRetentionActivity.launch(requireActivity(), SubscribeStyle.G, enterType, resourceId)
            hasNavigated = true
        } else {
            (activity as SubscribeActivity).finish()
        }
    }

    companion object {
        /**
         * Compared with contentEquals in both permission callbacks.
         */
        private val REQUIRED_PERMISSIONS = arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE)
    }
}
