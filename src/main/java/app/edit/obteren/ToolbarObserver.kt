/*
 * Opens or closes the adjust panel from a pair of item type and elements. The top toolbar is
 * hidden while a panel is open and restored when a null event closes it. Events arriving while the
 * loading animation runs are refused with a toast, close events included.
 */
package app.edit.obteren

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import com.airbnb.lottie.LottieAnimationView
import com.dordedex.snapcam.R
import com.dordedex.snapcam.edit.EditActivity
import app.art.AnimatedElement
import app.speed.IntensityFragment
import app.speed.InterpolatorFragment
import app.speed.SpeedFragment
import app.themestore.ItemType

/**
 * Toolbar interface control
 */
class ToolbarObserver(val activity: EditActivity) : Observer<Any?> {

    override fun onChanged(it: Any?) {
        val adjustEvent = it as Pair<ItemType, List<AnimatedElement<*>?>>?
        val loadingView = activity.findViewById<LottieAnimationView>(R.id.lottie_loading)
        // isAnimating stays true from playAnimation until pauseAnimation in the loading and cover
        // observers.
        if (loadingView.isAnimating) {
            // prevent redirect during loading
            Toast.makeText(activity, activity.getString(R.string.loading_forbid_adjust_hint), Toast.LENGTH_SHORT)
                .show()
        } else if (adjustEvent == null) {
            // The inclusive pop removes the "adjust" entry and every entry above it; with no such
            // entry nothing is popped.
            activity.supportFragmentManager.popBackStack(
                "adjust",
                FragmentManager.POP_BACK_STACK_INCLUSIVE
            )

            activity.findViewById<ImageView>(R.id.iv_back).visibility = View.VISIBLE
            activity.findViewById<TextView>(R.id.tv_save).visibility = View.VISIBLE
            activity.findViewById<TextView>(R.id.tv_title).visibility = View.VISIBLE
        } else {
            // INVISIBLE keeps the toolbar's layout space, so neighbouring views don't shift while
            // the panel is open.
            activity.findViewById<ImageView>(R.id.iv_back).visibility = View.INVISIBLE
            activity.findViewById<TextView>(R.id.tv_save).visibility = View.INVISIBLE
            activity.findViewById<TextView>(R.id.tv_title).visibility = View.INVISIBLE

            val itemList = adjustEvent.second
            // pick the adjust panel by item type position
            when (adjustEvent.first.ordinal) {
                // Matching on ordinal ties panels to ItemType's declaration order; other ordinals
                // such as 2 open no panel.
                0 -> {
                    // The !! throws NullPointerException if any element is null.
                    activity.showFragment(InterpolatorFragment(itemList.map { it!! }))
                }

                1 -> {
                    activity.showFragment(SpeedFragment(itemList.map { it!! }))
                }

                3, 4, 5 -> {
                    // Only the first element is used; an empty list throws NoSuchElementException.
                    activity.showFragment(IntensityFragment(itemList.first()!!))
                }
            }
        }
    }

}
