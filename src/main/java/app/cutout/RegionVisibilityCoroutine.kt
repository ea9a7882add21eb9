/*
 * Applies each (left, right) pair from touchState to the two region previews until the channel
 * closes. True shows a preview; false makes it invisible, so it still takes up its layout space.
 */
package app.cutout

import android.view.View
import android.widget.ImageView
import com.dordedex.snapcam.R

class RegionVisibilityCoroutine(private val fragment: CutoutFragment) {
    suspend fun run() {
        for ((first, second) in fragment.touchState) {
            val ivRegionLeft: ImageView = fragment.requireView().findViewById(R.id.iv_region_left)
            ivRegionLeft.visibility = if (first) View.VISIBLE else View.INVISIBLE
            val ivRegionRight: ImageView = fragment.requireView().findViewById(R.id.iv_region_right)
            ivRegionRight.visibility = if (second) View.VISIBLE else View.INVISIBLE
        }
    }
}
