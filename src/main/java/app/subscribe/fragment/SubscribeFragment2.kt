/*
 * Shows a subscription offer screen with a rotating banner of four effect categories, an animated
 * continue button, a price toggle, a restore link and a close button, backed by a NormalPlan view
 * model. onViewCreated fills the view model's media repository and sets up the banner and the
 * button. It then reads the entry type and resource id from the arguments, asks the view model for
 * prices, and observes the selected product and the subscribing state. The price toggle posts the
 * other product to selectedProduct, whose observer updates isMonthlyPrice. The back press and the
 * close button both send a close event and finish the host SubscribeActivity.
 */
package app.subscribe.fragment

import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.lifecycle.Observer
import app.base.BaseViewModelFragment
import app.common.EnterTracker
import app.crash.DensityUtils
import app.crash.Logger
import app.crash.SpHelper
import app.subscribe.model.EffectCategory
import app.subscribe.model.MediaResource
import app.subscribe.plan.NormalPlan
import app.subscribe.purchase.BannerIndicatorAdapter
import app.subscribe.purchase.BannerItemHolder
import app.statistics2.StatisticsBean
import app.subscription.product.Product
import app.ui.base.callback.BackPressHandler
import app.unlock.anim.ClickActionLambda
import app.unlock.anim.RightArrowAnimatorListener
import app.unlock.subscribe.SubscribeManager
import app.crash.AppUtils
import com.dordedex.snapcam.R
import com.dordedex.snapcam.unlock.subscribe.ui.SubscribeActivity
import com.dordedex.snapcam.utils.bannerview.BannerView3
import com.dordedex.snapcam.utils.bannerview.view.SlideViewPager
import kotlinx.android.synthetic.main.fragment_subscribe2.*

class SubscribeFragment2 : BaseViewModelFragment<NormalPlan>(), View.OnClickListener, BackPressHandler {

    // Holds the last product delivered by the selectedProduct observer and stays null until that
    // observer first fires; setPriceSelected formats its original price into the subtitle.
    private var productInfo: Product? = null
    private var startTime: Long = 0L

    // Starts as Home and is replaced from the "enter_type" argument in onViewCreated before the
    // show event reads it.
    var enterType: EnterTracker.EnterType = EnterTracker.EnterType.Home
    var enterResourceId: String = ""

    // True when the selected product equals checkedProduct; the price toggle reads it to decide
    // which product to post next.
    private var isMonthlyPrice: Boolean = true

    override fun getLayoutId(): Int? = R.layout.fragment_subscribe2

    // Sends a close event with sub_pop "1" and the entry code, finishes the activity, and returns
    // true so the back press counts as handled.
    override fun onBackPressed(): Boolean {
        val finish = enterCode(enterType)
        AppUtils.uploadStatistics(
            StatisticsBean(
                eventName = "c000_sub_close",
                sub_cpage = viewModel.getPlanCode(),
                sub_sturn = finish,
                sub_pop = "1",
                remark = enterResourceId
            )
        )
        finishActivity()
        return true
    }

    // 进入类型对应的统计值
    private fun enterCode(enterType: EnterTracker.EnterType): String = when (enterType.ordinal) {
        // Maps the entry type's ordinal to a statistics code, so ordinal 3 gives "11" and ordinal
        // 4 gives "4". Ordinal 6 gives an empty code and ordinals above 13 throw, so reordering or
        // adding enum constants changes the reported codes.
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

    // The cast requires this fragment to be hosted by SubscribeActivity; the unlock report runs
    // after finish is called.
    private fun finishActivity() {
        val activity = activity as SubscribeActivity
        activity.finish()
        SubscribeManager.reportUnlockSubscribe()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        startTime = System.currentTimeMillis()
        val bannerView = view.findViewById<BannerView3<Any>>(R.id.banner_view)!!
        val mediaRepository = viewModel.mediaRepository
        // The repository lists are shared state, so each one is cleared before it is refilled and
        // recreating the view does not append duplicates.
        val medias = if (mediaRepository != null) {
            mediaRepository.categories.clear()
            mediaRepository.categories.add(EffectCategory.CARTOON)
            mediaRepository.categories.add(EffectCategory.FILTER)
            mediaRepository.categories.add(EffectCategory.STICKER)
            mediaRepository.categories.add(EffectCategory.THEME)
            mediaRepository.mediaList.clear()
            for (category in mediaRepository.categories) {
                // Media is picked by category ordinal. An unknown ordinal adds null, which keeps
                // mediaList index-aligned with categories.
                val media = when (category.ordinal) {
                    0 -> MediaResource(R.raw.sub_banner_cartoon, R.raw.sub_lottie_cartoon)
                    1 -> MediaResource(R.raw.sub_banner_filter, R.raw.sub_lottie_filter)
                    2 -> MediaResource(R.raw.sub_banner_sticker, R.raw.sub_lottie_sticker)
                    3 -> MediaResource(R.raw.sub_banner_theme, R.raw.sub_lottie_theme)
                    else -> null
                }
                mediaRepository.mediaList.add(media)
            }
            // 每个分类的轮播停留时长
            mediaRepository.delayList.clear()
            // Dwell times are in milliseconds; with the order above the list is 8000, 8000, 9000,
            // 11000. Unlike mediaList, an unmatched ordinal adds nothing here.
            for (category in mediaRepository.categories) {
                when (category.ordinal) {
                    0 -> mediaRepository.delayList.add(8000L)
                    1 -> mediaRepository.delayList.add(8000L)
                    2 -> mediaRepository.delayList.add(9000L)
                    3 -> mediaRepository.delayList.add(11000L)
                }
            }
            mediaRepository.mediaList
        } else {
            null
        }
        val delayList = viewModel.mediaRepository?.delayList
        val bannerAdapter = bannerView.adapter
        bannerAdapter.factory = BannerItemHolder(true)
        bannerAdapter.items = medias
        // needsRefresh is true only while notifyDataSetChanged runs and is reset right after.
        bannerAdapter.needsRefresh = true
        bannerAdapter.notifyDataSetChanged()
        bannerAdapter.needsRefresh = false
        // An empty banner throws, which also keeps the modulo below from dividing by zero. In
        // infinite mode the start page is Int.MAX_VALUE / 2 rounded down to a multiple of the item
        // count: 1073741823 - 1073741823 % 4 = 1073741820. That page leaves room to swipe both
        // ways.
        if (bannerAdapter.getItemCount() == 0) {
            throw IllegalArgumentException()
        }
        // 循环时从中间位置开始
        bannerView.viewPager.setCurrentItem(
            if (bannerAdapter.infinite) Int.MAX_VALUE / 2 - (Int.MAX_VALUE / 2) % bannerAdapter.getItemCount() else 0,
            true
        )
        (bannerView.viewPager as SlideViewPager).setNoScroll(false)
        // The indicator size comes from medias and falls back to 0 when the repository is null.
        bannerView.setIndicator(BannerIndicatorAdapter(medias?.size ?: 0))
        bannerView.setClipChildren(true)
        // Zero side margins let the pager span the banner's full width.
        val layoutParams = bannerView.viewPager.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.leftMargin = DensityUtils.dipToPx(0)
        layoutParams.rightMargin = DensityUtils.dipToPx(0)
        bannerView.setDelayMillisList(delayList)
        // Pending auto-scroll callbacks are removed before a single new run is posted, so scrolls
        // from an earlier setup are not stacked on this one.
        bannerView.handler.removeCallbacksAndMessages(null)
        if (bannerView.autoPlay) {
            bannerView.handler.postDelayed(bannerView.autoScrollRunnable, bannerView.intervalMillis)
        }

        // Assigning the flags sets the paint's flags to underline only, rather than adding
        // underline to the existing flags.
        bottom_restore.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        val button = sub_btn
        val content = AppUtils.getApplication().getString(R.string.sub_c_btn)
        val click = SubscribeClickHandler(this@SubscribeFragment2)
        button.contentLayout?.setBackgroundResource(R.drawable.sub_btn_bg)
        button.descriptionTv?.visibility = View.GONE
        button.continueTv?.text = content
        button.continueTv?.setTextColor(Color.parseColor("#713500"))
        button.contentLayout?.let { AppUtils.setOnSingleClick(it, ClickActionLambda(click)) }
        button.rightArrowIv?.visibility = View.GONE

        // The arrow slides from 0 to the screen width minus 120 dp. For example, on a 1080 px
        // screen at density 3.0 the width is (int)(360.5) = 360 px, so the end X is 720 px.
        val arrowWidthDp = 120
        val width: Int = (arrowWidthDp * AppUtils.getApplication().resources.displayMetrics.density + 0.5f).toInt()
        val wm = AppUtils.getApplication().getSystemService("window") as WindowManager
        val point = Point()
        wm.getDefaultDisplay().getSize(point)
        // 动画移动结束位置
        val animEndX: Float = (point.x - width).toFloat()
        val animator = ObjectAnimator.ofFloat(button.arrowIv, View.TRANSLATION_X, 0F, animEndX)
        animator.duration = 2000
        animator.addListener(RightArrowAnimatorListener(button))
        animator.start()
        // The animator is stored on the button so it stays reachable after this method returns.
        button.animator = animator

        AppUtils.setOnSingleClickListener(bottom_restore, this)
        AppUtils.setOnSingleClickListener(sub_price, this)
        AppUtils.setOnSingleClickListener(iv_close, this)

        // enterType must be set here, before the price request and before enterCode builds the
        // show event below.
        enterType = arguments?.getSerializable("enter_type") as EnterTracker.EnterType
        enterResourceId = arguments?.getString("enter_resource_id") ?: ""
        viewModel.getPricesAndSelect(enterType, enterResourceId)
        // Values posted by the price toggle arrive here later, and isMonthlyPrice then records
        // whether checkedProduct is the one selected.
        viewModel.selectedProduct.observe(viewLifecycleOwner, Observer {
            productInfo = it
            isMonthlyPrice = it == viewModel.checkedProduct
        })
        // The loading dialog is shown while subscribing is true and dismissed when it becomes
        // false.
        viewModel.subscribing.observe(viewLifecycleOwner, Observer {
            if (it) {
                (activity as SubscribeActivity).showLoadingDialog()
            } else {
                (activity as SubscribeActivity).dismissLoadingDialog()
            }
        })

        val prefs = SpHelper.getInstance()
        var time: String? = null
        // The flag defaults to true, so sub_pop is filled only on the first subscription screen
        // ever shown and is null on later ones. It holds the whole seconds since the stored start
        // time, so 125000 ms gives "125".
        if (prefs.getSharedPreferences().getBoolean("quick_art_first_open_subscribe", true)) {
            prefs.putBoolean("quick_art_first_open_subscribe", false)
            val firstOpenTime =
                prefs.getSharedPreferences().getLong("quick_art_first_open_subscribe_start_time", 0)
            val elapsedMs = System.currentTimeMillis() - firstOpenTime
            time = (elapsedMs / 1000).toString()
        }

        var enter = enterCode(enterType)
        AppUtils.uploadStatistics(
            StatisticsBean(
                eventName = "f000_sub_show",
                sub_cpage = viewModel.getPlanCode(),
                sub_sturn = enter,
                sub_pop = time,
                remark = enterResourceId
            )
        )
    }

    // Toggles the selector and swaps the title, subtitle and button texts between the selected and
    // deselected strings. Both subtitles take the product's original price as a format argument.
    private fun setPriceSelected(isSelected: Boolean) {
        iv_selector.setSelected(isSelected)
        val displayPrice = productInfo?.price?.original
        if (isSelected) {
            sub_btn.continueTv?.setText(AppUtils.getApplication().getString(R.string.sub_c_btn))
            tv_title.setText(AppUtils.getApplication().getString(R.string.selected_title))
            tv_small_title.setText(AppUtils.getApplication().getString(R.string.selected_small_title, displayPrice.toString()))
        } else {
            tv_title.setText(AppUtils.getApplication().getString(R.string.deselected_title))
            tv_small_title.setText(AppUtils.getApplication().getString(R.string.deselected_small_title, displayPrice.toString()))
            sub_btn.continueTv?.setText(AppUtils.getApplication().getString(R.string.sub_continue_again))
        }
    }

    // Clicks are dispatched by comparing against the three views registered in onViewCreated.
    override fun onClick(v: View?) {
        if (v == iv_close) {
            val enter = enterCode(enterType)
            val fback = "1"
            // C-订阅页退出按钮
            AppUtils.uploadStatistics(
                StatisticsBean(
                    eventName = "c000_sub_close",
                    sub_cpage = viewModel.getPlanCode(),
                    sub_sturn = enter,
                    sub_pop = fback,
                    remark = enterResourceId
                )
            )
            finishActivity()
        } else if (v == bottom_restore) {
            // The subscription page opens only if some activity can resolve the VIEW intent;
            // otherwise the click does nothing.
            val activity = activity!!
            Logger.log("sub_upload", "跳转到GP订阅设置界面")
            val intent = Intent("android.intent.action.VIEW")
            intent.data = Uri.parse("https://play.google.com/store/account/subscriptions")
            if (intent.resolveActivity(activity.packageManager) != null) {
                activity.startActivityForResult(intent, 274)
            }
        } else if (v == sub_price) {
            // 选择价格
            val plan = viewModel
            // Posts the opposite product: when not monthly it selects checkedProduct, and when
            // monthly it selects uncheckedProduct.
            if (!isMonthlyPrice) {
                plan.selectedProduct.postValue(plan.checkedProduct)
            } else {
                plan.selectedProduct.postValue(plan.uncheckedProduct)
            }
            // postValue is applied later, so isMonthlyPrice still holds the old state here, and
            // !isMonthlyPrice is the state just requested.
            setPriceSelected(!isMonthlyPrice)
        }
    }

}
