/*
 * Runs a subscribe screen that plays a looping background video, bounces an arrow and records a
 * show event when its view is created. Tapping either subscribe button records a click and asks
 * the host SubscribeActivity to request read-storage permission. Once that permission is granted,
 * an image picker opens. A picked image stores pickedUri, launches CSubscribeResultActivity and
 * sets hasNavigated. Back presses and results 1024, 1280 and 768 all go through
 * showRetentionOrFinish, which reads hasNavigated and SubscribeActivity.currentStyle to choose
 * between a retention screen and finishing the host.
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
import app.ui.base.callback.BackPressHandler
import app.common.EnterTracker.EnterType
import app.crash.SpHelper
import app.statistics2.StatisticsBean
import app.subscribe.model.SubscribeEntry
import app.subscribe.model.SubscribeStyle
import app.subscribe.plan.MonthTryCPlan
import app.themestore.ItemType
import com.dordedex.snapcam.R
import com.dordedex.snapcam.common.CommonTextView
import com.dordedex.snapcam.edit.EditActivity
import com.dordedex.snapcam.unlock.subscribe.ui.SubscribeActivity
import com.dordedex.snapcam.unlock.subscribe.ui.activity.CSubscribeResultActivity
import com.dordedex.snapcam.unlock.subscribe.ui.activity.OneSubscribeRetentionActivity
import com.dordedex.snapcam.utils.bannerview.view.RatioVideoView
import com.dordedex.snapcam.widget.GradientStrokeTextView
import app.crash.AppUtils
import app.crash.AppUtils.setOnClick

/**
 * The viewModel supplies the plan code and sku ids sent with every tracked event; the fragment
 * handles its own clicks and back presses.
 */
class SubscribeFragment : BaseViewModelFragment<MonthTryCPlan>(), BackPressHandler, View.OnClickListener {

    /**
     * Kept so onDestroy can stop the infinitely repeating animation.
     */
    private var arrowAnimator : ObjectAnimator? = null

    /**
     * Captured in onViewCreated and passed to CSubscribeResultActivity.launch after an image is
     * picked.
     */
    private var enterTimeMillis = 0L
    private var enterType = EnterType.Home
    private var resourceId = ""
    /**
     * Set only by the picker result (code 33) and read when a 768 result reports a successful
     * payment.
     */
    private var pickedUri: Uri? = null

    /**
     * Becomes true after the result or retention screen is launched, so showRetentionOrFinish
     * launches the retention screen at most once and afterwards finishes the host.
     */
    private var hasNavigated = false

    override fun getLayoutId(): Int = R.layout.screen_subscribe_m

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        enterTimeMillis = System.currentTimeMillis()
        // The arguments must carry an EnterType under "enter_type", because the cast is
        // non-nullable.
        enterType = arguments?.getSerializable("enter_type") as EnterType
        resourceId = arguments?.getString("enter_resource_id")?: ""

        val videoUrl = StringBuilder("android.resource://")
            .append(AppUtils.appContext().packageName)
            .append("/")
            .append(R.raw.category_cartoon)
            .toString()

        view.findViewById<RatioVideoView>(R.id.sub_bg_video)?.apply {
            play(requireContext(), true, Uri.parse(videoUrl))
        }

        // fromX is the arrow's resting offset, and toX is 8dp further left, rounded to whole
        // pixels. For example, at density 2.0 the value is 8*2+0.5 = 16.5, which becomes 16px.
        val fromX = view.findViewById<ImageView>(R.id.btn_right_arrow)!!.translationX
        val toX = view.findViewById<ImageView>(R.id.btn_right_arrow)!!.translationX -
                (8 * AppUtils.appContext().resources.displayMetrics.density + 0.5f).toInt()

        // The animator runs from toX to fromX, then reverses without end, so the arrow swings back
        // and forth every 175ms after a 100ms delay.
        arrowAnimator = ObjectAnimator.ofFloat(view.findViewById<ImageView>(R.id.btn_right_arrow), View.TRANSLATION_X, toX, fromX).apply {
            duration = 175
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            startDelay = 100
            start()
        }

        view.findViewById<CommonTextView>(R.id.sub_btn)!!.setOnClick(this)
        view.findViewById<GradientStrokeTextView>(R.id.sub_btn_txt)!!.setOnClick(this)

        // The stored flag defaults to true and is cleared on the first visit, so only the first
        // visit reports a status. That status is whole seconds since the stored start time; for
        // example, 90,500ms elapsed sends "90". Later visits send null.
        val firstOpen = if(SpHelper.getInstance().prefs.getBoolean("quick_art_first_open_subscribe", true)){
            SpHelper.getInstance().putBoolean("quick_art_first_open_subscribe",false)
            val startTime = SpHelper.getInstance().prefs.getLong("quick_art_first_open_subscribe_start_time",0)
            ((System.currentTimeMillis()-startTime)/1000).toString()
        }else null

        // 入口类型对应的统计编号（按枚举顺序）
        val act = when(enterType.ordinal){
            // The codes are keyed by ordinal, so reordering EnterType silently changes them.
            // Ordinal 6 sends an empty action and any ordinal above 13 throws. The same table is
            // repeated in onActivityResult, onClick and onBackPressed and must be kept in step.
            0 -> "1"
            1 -> "2"
            2 -> "3"
            3 -> "11"
            4 -> "4"
            5 -> "5"
            6 -> ""
            7 -> "6"
            8 -> "7"
            9 -> "12"
            10 -> "13"
            11 -> "8"
            12 -> "9"
            13 -> "10"
            else -> throw NoWhenBranchMatchedException()
        }
        AppUtils.trackStatistics(
            StatisticsBean(
                event = "f000_sub_show",
                subscribePlanType = viewModel.getPlanCode(),
                action = act,
                status = firstOpen,
                resourceId = resourceId
            )
        )

    }

    /**
     * Removing the listeners and cancelling stops the infinite animation from outliving the
     * fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        arrowAnimator?.removeAllUpdateListeners()
        arrowAnimator?.removeAllListeners()
        arrowAnimator?.cancel()
    }

    override fun onPermissionsGranted(permissions: Array<String>) {
        super.onPermissionsGranted(permissions)
        // contentEquals compares the arrays element by element, so only the exact
        // REQUIRED_PERMISSIONS array triggers the picker.
        if (permissions.contentEquals(REQUIRED_PERMISSIONS)) {
            // Request code 33 sends the picker's result to the 33 branch of onActivityResult.
            startActivityForResult(
                Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                33
            )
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
            // Results 1024 and 1280 carry no data that is checked here; they only lead to the
            // retention-or-finish decision.
            1024 -> {
                showRetentionOrFinish()
            }

            1280 -> {
                showRetentionOrFinish()
            }

            768 -> {
                // A missing Intent or a missing extra counts as not paid.
                if (data?.getBooleanExtra("c_is_pay_success", false) == true) {
                    if (SubscribeActivity.currentStyle == SubscribeEntry.Splash_First
                        || SubscribeActivity.currentStyle == SubscribeEntry.Splash
                    ) {
                        AppUtils.trackStatistics(
                            StatisticsBean(
                                event = "f000_edit_open",
                                action = "4"
                            )
                        )

                        // After a successful payment from a splash entry, the editor opens with
                        // the picked image, and the return skips showRetentionOrFinish.
                        EditActivity.start(
                            requireActivity(),
                            pickedUri!!,
                            Pair(129789, ItemType.CARTOON_FILTER),
                        )
                        return
                    }
                }
                // Reached when the payment failed or the entry was not a splash entry.
                showRetentionOrFinish()
            }

            33 -> {
                // Only RESULT_OK counts as success, so a cancelled pick records status "2" and
                // leaves hasNavigated unchanged.
                val isSuccess = when (resultCode) {
                    Activity.RESULT_OK -> {
                        pickedUri = data?.data
                        CSubscribeResultActivity.launch(requireActivity(),enterType,resourceId, enterTimeMillis)
                        // Setting this flag makes later back presses and results finish the host
                        // instead of showing the retention screen.
                        hasNavigated = true
                        true
                    }
                    else -> false
                }

                val act = when(enterType.ordinal){
                    0 -> "1"
                    1 -> "2"
                    2 -> "3"
                    3 -> "11"
                    4 -> "4"
                    5 -> "5"
                    6 -> ""
                    7 -> "6"
                    8 -> "7"
                    9 -> "12"
                    10 -> "13"
                    11 -> "8"
                    12 -> "9"
                    13 -> "10"
                    else -> throw NoWhenBranchMatchedException()
                }
                AppUtils.trackStatistics(
                    StatisticsBean(
                        event = "c000_sub_album_cli",
                        subscribePlanType = viewModel.getPlanCode(),
                        action = act,
                        status = if(isSuccess) "1" else "2",
                        skuIds = viewModel.getSkuIds()[0]
                    )
                )
            }
        }
    }

    companion object {
        /**
         * The same array is passed to the host's permission request and matched in both permission
         * callbacks.
         */
        private val REQUIRED_PERMISSIONS = arrayOf(
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
        )
    }

    override fun onClick(v: View?) {
        // Both the button and its text view lead to the same tracking and permission path.
        if (v == view?.findViewById<CommonTextView>(R.id.sub_btn)
            || v == view?.findViewById<GradientStrokeTextView>(R.id.sub_btn_txt)
        ) {
            val act = when(enterType.ordinal){
                0 -> "1"
                1 -> "2"
                2 -> "3"
                3 -> "11"
                4 -> "4"
                5 -> "5"
                6 -> ""
                7 -> "6"
                8 -> "7"
                9 -> "12"
                10 -> "13"
                11 -> "8"
                12 -> "9"
                13 -> "10"
                else -> throw NoWhenBranchMatchedException()
            }

            // After the click is recorded, the host is asked to request the permission; the picker
            // itself opens only from onPermissionsGranted.
            AppUtils.trackStatistics(
                StatisticsBean(
                    event = "c000_sub_home_cli",
                    subscribePlanType = viewModel.getPlanCode(),
                    action = act,
                    skuIds = viewModel.getSkuIds()[0]
                )
            )

            (activity as SubscribeActivity).delegatePermissionRequest(REQUIRED_PERMISSIONS)
        }
    }

    /**
     * Always returns true, so the back press is consumed and the host's exit is decided by
     * showRetentionOrFinish.
     */
    override fun onBackPressed(): Boolean {
        val act = when(enterType.ordinal){
            0 -> "1"
            1 -> "2"
            2 -> "3"
            3 -> "11"
            4 -> "4"
            5 -> "5"
            6 -> ""
            7 -> "6"
            8 -> "7"
            9 -> "12"
            10 -> "13"
            11 -> "8"
            12 -> "9"
            13 -> "10"
            else -> throw NoWhenBranchMatchedException()
        }
        // 统计关闭订阅页
        AppUtils.trackStatistics(StatisticsBean("c000_sub_close", viewModel.getPlanCode(), act, "1", resourceId = resourceId))

        showRetentionOrFinish()
        return true
    }

    /**
     * For example, with style Splash and hasNavigated false, the first call launches the retention
     * screen with style C and sets the flag; a second call finishes the host. For a non-splash
     * style, every call finishes the host.
     */
    private fun showRetentionOrFinish() {
        if ((SubscribeActivity.currentStyle == SubscribeEntry.Splash_First
            || SubscribeActivity.currentStyle == SubscribeEntry.Splash) && !hasNavigated
        ) {
            OneSubscribeRetentionActivity.launch(
                requireActivity(),
                SubscribeStyle.C,
                enterType,
                resourceId
            )
            hasNavigated = true
        } else {
            (activity as SubscribeActivity).finish()
        }
    }
}
