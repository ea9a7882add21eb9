package app.subscribe.purchase

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import app.subscribe.model.MediaResource
import app.ui.banner.BannerItemFactory
import app.crash.AppUtils
import com.airbnb.lottie.LottieAnimationView
import com.dordedex.snapcam.R
import com.dordedex.snapcam.utils.bannerview.view.RatioVideoView

class BannerItemHolder(
    isBannerReadyReport: Boolean
) : BannerItemFactory<Any> {
    var videoView: RatioVideoView? = null
    var animationView: LottieAnimationView? = null

    override fun createView(context: Context?, position: Int): View {
        val view = LayoutInflater.from(context).inflate(R.layout.item_subscribe_banner, LinearLayout(context), false)
        videoView = view.findViewById(R.id.video_player)
        animationView = view.findViewById(R.id.lottieView)
        return view
    }

    override fun bindView(context: Context, data: Any?, position: Int, view: View?) {
        val mData = data as MediaResource?
        if (mData == null) {
            animationView?.visibility = View.GONE
        } else {
            animationView?.apply {
                visibility = View.VISIBLE
                imageAssetsFolder = "images"
                setAnimation(mData.lottieRes)
                repeatCount = 0
                progress = 0f
                playAnimation()
            }
        }

        if (mData == null || mData.videoResId != 0) {
            val videoUri = StringBuilder("android.resource://").apply {
                append(AppUtils.context.packageName)
                append("/")
                append(mData?.videoResId)
            }.toString()
            videoView?.visibility = View.VISIBLE
            videoView?.play(context, true, Uri.parse(videoUri))
        } else {
            videoView?.visibility = View.GONE
        }
    }
}
