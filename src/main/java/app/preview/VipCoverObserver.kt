/*
 * Shows or hides the subscription cover on the preview screen from a map of selected features. An
 * empty map pauses and rewinds the cover video, hides the shadow and VIP layout, and removes the
 * scene's top blur. A non-empty map picks an animation and a raw video from its last entry,
 * restarts both, shows the cover views and adds the top blur.
 */
package app.preview

import android.net.Uri
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import app.base.appContext
import app.crash.AppUtils.reportStatistics
import g.h.a.k.editor.EditFeature
import app.statistics2.StatisticsBean
import com.airbnb.lottie.LottieAnimationView
import com.dordedex.snapcam.R
import com.dordedex.snapcam.preview.PreviewActivity
import com.dordedex.snapcam.utils.bannerview.view.RatioVideoView
import java.io.IOException

class VipCoverObserver(private val activity: PreviewActivity) : Observer<LinkedHashMap<EditFeature, Int>> {
    override fun onChanged(vipResourceTypeMap: LinkedHashMap<EditFeature, Int>) {
        val emptyCover = vipResourceTypeMap.isEmpty()
        when {
            emptyCover -> {
                // Only a video view that already has a player is paused and rewound; the saved
                // position is read from the player after the seek.
                activity.findViewById<RatioVideoView>(R.id.vv_cover)?.takeIf { it.player != null }?.also {
                    it.player?.pause()
                    it.player?.seekTo(0)
                    it.savedPosition = it.player?.currentPosition ?: 0
                }
                activity.findViewById<View>(R.id.shadow_cover).visibility = View.GONE
                activity.findViewById<ConstraintLayout>(R.id.layout_vip).visibility = View.GONE
                activity.viewModel.scene.detachTopBlur()
            }
            else -> {
                // A LinkedHashMap iterates in insertion order, so this is the last-inserted
                // feature; its Int value is not used.
                val (feature, _) = vipResourceTypeMap.entries.last()
                val url: String
                // Any running cover animation is cancelled before its source is swapped.
                activity.findViewById<LottieAnimationView>(R.id.lav_cover)?.cancelAnimation()
                // Only FILTER gets its own animation and video; every other feature shares one
                // generic pair. Either branch reports the same statistics event.
                when (feature) {
                    EditFeature.FILTER -> {
                        reportStatistics(StatisticsBean("f000_sub_ent", entrance = "9", tab = "1"))
                        activity.findViewById<LottieAnimationView>(R.id.lav_cover)?.setAnimation(R.raw.top_cover_filter)
                        // The video is addressed as an android.resource URI built from the package
                        // name and the raw resource id.
                        url = "android.resource://${appContext.packageName}/${R.raw.top_cover_filter_video}"
                    }
                    else -> {
                        reportStatistics(StatisticsBean("f000_sub_ent", entrance = "9", tab = "1"))
                        activity.findViewById<LottieAnimationView>(R.id.lav_cover)?.setAnimation(R.raw.top_cover_ic)
                        url = "android.resource://${appContext.packageName}/${R.raw.top_cover_ic_video}"
                    }
                }
                // A second statistics event is reported on every non-empty change, whichever
                // feature was picked.
                reportStatistics(StatisticsBean("f000_sub_ent", entrance = "10", tab = "1"))
                activity.findViewById<RatioVideoView>(R.id.vv_cover)?.let { videoView ->
                    val uri = Uri.parse(url)
                    // Holding the view's lock keeps the reset-and-prepare sequence from
                    // interleaving with other code that locks the same view.
                    synchronized(videoView) {
                        if (videoView.player != null) {
                            try {
                                videoView.player?.pause()
                                // Reset returns the player to idle so that a new data source can
                                // be set. prepareAsync then prepares in the background, the view's
                                // prepared listener takes over, and isPreparing marks the pending
                                // state.
                                videoView.player?.reset()
                                videoView.player?.setSurface(videoView.surface)
                                videoView.player?.setDataSource(activity, uri)
                                videoView.player?.setOnPreparedListener(videoView.preparedListener)
                                videoView.player?.prepareAsync()
                                videoView.isPreparing = true
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                        } else {
                            // No player yet, so create one for this source
                            videoView.play(activity, true, uri)
                        }
                    }
                }
                activity.findViewById<LottieAnimationView>(R.id.lav_cover)?.playAnimation()

                activity.findViewById<View>(R.id.shadow_cover).visibility = View.VISIBLE
                activity.findViewById<ConstraintLayout>(R.id.layout_vip).visibility = View.VISIBLE
                activity.viewModel.scene.addTopBlur()
            }
        }
    }
}
