/*
 * Reacts to the loading flag by showing or hiding the loading layout with its Lottie animation,
 * and the shadow with the top blur. On finish the blur and shadow are removed only when the
 * selection map is empty, since CoverObserver keeps them up while a cover shows. The loading
 * layout itself is shown only over an empty selection.
 */
package app.edit.obteren

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import com.airbnb.lottie.LottieAnimationView
import com.dordedex.snapcam.R
import com.dordedex.snapcam.edit.EditActivity
import app.art.ArtContext

/**
 * on show or hide loading view
 */
class LoadingObserver(val activity: EditActivity) : Observer<Any?> {

    override fun onChanged(it: Any?) {
        val isLoading = it as Boolean
        if (isLoading) {

            // add blurred top background
            val shadowView = activity.findViewById<View>(R.id.shadow_cover)
            shadowView.visibility = View.VISIBLE
            ArtContext.instance.addTopBlur()

            val mapState = activity.viewModel.selectionState.value
            // A null selection state counts as not hidden, so the loading layout stays off until a
            // map exists.
            val panelIsHidden = mapState != null && mapState.isEmpty()
            if (panelIsHidden) {
                val loadingLayout = activity.findViewById<ConstraintLayout>(R.id.layout_loading)
                loadingLayout.visibility = View.VISIBLE
                val lavLoading = activity.findViewById<LottieAnimationView>(R.id.lottie_loading)
                lavLoading.playAnimation()
            }
        } else {

            val mapState = activity.viewModel.selectionState.value
            val panelIsHidden = mapState != null && mapState.isEmpty()
            if (panelIsHidden) {
                // detach top blur
                ArtContext.instance.detachTopBlur()
                val shadowView = activity.findViewById<View>(R.id.shadow_cover)
                shadowView.visibility = View.GONE
            }

            // 隐藏 loading view
            val loadingLayout = activity.findViewById<ConstraintLayout>(R.id.layout_loading)
            loadingLayout.visibility = View.GONE
            val lavLoading = activity.findViewById<LottieAnimationView>(R.id.lottie_loading)
            // Pausing clears isAnimating, which lets ToolbarObserver open adjust panels again.
            lavLoading.pauseAnimation()
        }
    }

}
