/*
 * Drives the edit screen's cover preview from the feature selection map. An empty map stops and
 * hides the cover, then shows either the loading view or nothing under a removed blur. A non-empty
 * map sizes the cover for the most recently added feature, picks its Lottie animation and video
 * Uri, and shows the VIP layout over a top blur. For DYNAMIC the video may arrive later through
 * CoverResourceCallback, which reaches the views through this observer's activity.
 */
package app.edit.obteren

import android.content.ContentResolver
import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import com.airbnb.lottie.LottieAnimationView
import com.dordedex.snapcam.R
import com.dordedex.snapcam.edit.EditActivity
import com.dordedex.snapcam.edit.output.OutputVideoView
import app.art.ArtContext
import app.common.EnterTracker
import app.home.resource.HomeResourceUtils
import app.statistics2.StatisticsBean
import app.crash.AppUtils
import g.h.a.k.editor.EditFeature

/**
 * activity is public so CoverResourceCallback can reach the same views through this observer.
 */
class CoverObserver(val activity: EditActivity) : Observer<Any?> {

    override fun onChanged(it: Any?) {
        // Unchecked cast: a value that is not a map throws ClassCastException here, and the map's
        // insertion order is what the last-entry pick below relies on.
        val selectMap = it as LinkedHashMap<EditFeature, Int>
        if (selectMap.isEmpty()) {
            // hide cover if no feature is selected
            val vvCover = activity.findViewById<OutputVideoView>(R.id.vv_cover)
            if (vvCover?.isPlaying == true) {
                vvCover?.stopPlayback()
            }
            activity.findViewById<OutputVideoView>(R.id.vv_cover)?.visibility = View.GONE
            activity.findViewById<ConstraintLayout>(R.id.layout_vip).visibility = View.GONE

            // keep the loading view while still loading, otherwise detach top blur
            if (activity.viewModel.loadingState.value == false) {
                // Only an explicit false reaches here; a null loading state takes the other branch
                // and shows the loading view.
                ArtContext.instance.detachTopBlur()
                val shadowView = activity.findViewById<View>(R.id.shadow_cover)
                shadowView.visibility = View.GONE
            } else {
                val loadingLayout = activity.findViewById<ConstraintLayout>(R.id.layout_loading)
                loadingLayout.visibility = View.VISIBLE
                val lavLoading = activity.findViewById<LottieAnimationView>(R.id.lottie_loading)
                lavLoading.playAnimation()
            }
        } else {
            // only show the last item in list
            val lastEntries = selectMap.entries.last()
            // Entries are in insertion order, so last() is the feature added most recently; e.g.
            // selecting FILTER then STICKER sizes and plays the STICKER cover.
            activity.findViewById<LottieAnimationView>(R.id.lav_cover)?.cancelAnimation()
            // hide cover image
            activity.findViewById<ImageView>(R.id.iv_cover).visibility = View.GONE
            // show Loading Animation
            activity.findViewById<LottieAnimationView>(R.id.lav_cover).visibility = View.VISIBLE

            val voVideoView = activity.findViewById<OutputVideoView>(R.id.vv_cover)
            // The ratio is changed on this params object and only takes effect once it is assigned
            // back to the view after the branch.
            val layoutParams = voVideoView.layoutParams as ConstraintLayout.LayoutParams
            // Each branch sets the cover's width:height ratio and yields the video Uri to play, or
            // null.
            val videoUri = when (lastEntries.key) {
                EditFeature.FILTER -> {
                    EnterTracker.type = EnterTracker.EnterType.EditNormal
                    AppUtils.uploadStatistics(
                        StatisticsBean(
                            "f000_sub_ent",
                            entrance = "6",
                            position = "1"
                        )
                    )
                    // Width to height, so a cover 288 units wide is 250 tall.
                    layoutParams.dimensionRatio = "288:250"

                    activity.findViewById<LottieAnimationView>(R.id.lav_cover)?.setAnimation(R.raw.loading_normal_2160)

                    val uri =
                        "${ContentResolver.SCHEME_ANDROID_RESOURCE}://${AppUtils.getAppContext().packageName}/${R.raw.cover_normal}"
                    Uri.parse(uri)
                }

                // Unlike FILTER and the fallback branch, this one changes no tracker type and
                // sends no event.
                EditFeature.STICKER -> {
                    layoutParams.dimensionRatio = "1124:974"

                    activity.findViewById<LottieAnimationView>(R.id.lav_cover)?.setAnimation(R.raw.loading_timelapse_2952)

                    val uri =
                        "${ContentResolver.SCHEME_ANDROID_RESOURCE}://${AppUtils.getAppContext().packageName}/${R.raw.cover_timelapse}"
                    Uri.parse(uri)
                }
                EditFeature.DYNAMIC -> {
                    // hide Loading Animation
                    activity.findViewById<LottieAnimationView>(R.id.lav_cover).visibility =
                            View.GONE
                    // show loading cover image
                    activity.findViewById<ImageView>(R.id.iv_cover).visibility = View.VISIBLE
                    layoutParams.dimensionRatio = "190:317"
                    // Requests the resource for the selected id held as the map value;
                    // CoverResourceCallback plays it and hides the image on success.
                    HomeResourceUtils.getResourceById(
                        lastEntries.value,
                        CoverResourceCallback(this@CoverObserver)
                    )
                    // A null local Uri means nothing starts now and the image stays up until that
                    // callback arrives; a non-null one hides the image and plays at once.
                    val videoUri = HomeResourceUtils.getLocalUri(lastEntries.value)
                    if (videoUri != null) {
                        activity.findViewById<ImageView>(R.id.iv_cover).visibility = View.GONE
                    }
                    videoUri
                }
                else -> {
                    // Every feature other than FILTER, STICKER and DYNAMIC lands here.
                    EnterTracker.type = EnterTracker.EnterType.EditObteren
                    AppUtils.uploadStatistics(
                        StatisticsBean(
                            "f000_sub_ent",
                            entrance = "7",
                            position = "1"
                        )
                    )
                    layoutParams.dimensionRatio = "288:250"

                    activity.findViewById<LottieAnimationView>(R.id.lav_cover)?.setAnimation(R.raw.loading_obteren_2160)

                    val uri =
                        "${ContentResolver.SCHEME_ANDROID_RESOURCE}://${AppUtils.getAppContext().packageName}/${R.raw.cover_obteren}"
                    Uri.parse(uri)
                }
            }
            voVideoView.layoutParams = layoutParams

            // Runs after every branch, so EditTemplate is the tracker type left in place and an
            // entrance 8 event follows any branch event.
            EnterTracker.type = EnterTracker.EnterType.EditTemplate
            AppUtils.uploadStatistics(
                StatisticsBean(
                    "f000_sub_ent",
                    entrance = "8",
                    position = "1"
                )
            )

            if (videoUri != null) {
                activity.findViewById<OutputVideoView>(R.id.vv_cover)?.setVideoURI(videoUri)
                activity.findViewById<OutputVideoView>(R.id.vv_cover)?.start()
            }

            // Also plays when DYNAMIC has hidden this view.
            activity.findViewById<LottieAnimationView>(R.id.lav_cover)?.playAnimation()

            // hide loading view, show VIP layout and add top blur
            activity.findViewById<ConstraintLayout>(R.id.layout_loading).visibility = View.GONE
            // Pausing clears isAnimating, which is what ToolbarObserver checks before opening
            // adjust panels.
            val lavLoading = activity.findViewById<LottieAnimationView>(R.id.lottie_loading)
            lavLoading.pauseAnimation()

            voVideoView?.visibility = View.VISIBLE
            activity.findViewById<ConstraintLayout>(R.id.layout_vip).visibility = View.VISIBLE
            activity.findViewById<View>(R.id.shadow_cover).visibility = View.VISIBLE
            // Paired with detachTopBlur in the empty-selection path and in LoadingObserver.
            ArtContext.instance.addTopBlur()
        }
    }

}
