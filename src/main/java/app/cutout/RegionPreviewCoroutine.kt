/*
 * Consumes clip requests until clipRequests closes and picks the corner preview for a crop around
 * each touch point. A touch inside the left preview's area uses the right preview; any other touch
 * uses the left one. The matching visibility pair goes to touchState. The crop is made on the
 * caller's context, and the bitmap is set on the main thread.
 */
package app.cutout

import android.graphics.Bitmap
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.MarginLayoutParamsCompat
import app.image.BitmapEffects
import com.dordedex.snapcam.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RegionPreviewCoroutine(private val fragment: CutoutFragment) {
    suspend fun run(scope: CoroutineScope) {
        for ((bitmap, x, y) in fragment.clipRequests) {
            val ivRegionLeft: ImageView = fragment.requireView().findViewById(R.id.iv_region_left)
            // The left preview's area ends at its right edge plus start margin and at its bottom
            // plus bottom margin. With right and bottom 200 and margins 16, the bounds are 216, so
            // a touch at (100, 100) lies inside.
            val startPadding = ivRegionLeft.right + ivRegionLeft.let { imageView: ImageView ->
                (imageView.layoutParams as? ViewGroup.MarginLayoutParams)?.let { MarginLayoutParamsCompat.getMarginStart(it) } ?: 0
            }
            val bottomPadding = ivRegionLeft.bottom + ((ivRegionLeft.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0)
            if (x < startPadding && y < bottomPadding) {
                fragment.touchState.send(Pair(false, true))
                val ivRegionRight: ImageView = fragment.requireView().findViewById(R.id.iv_region_right)
                val regionBitmap: Bitmap = BitmapEffects.cropRegion(bitmap, x, y, ivRegionRight)
                scope.launch(Dispatchers.Main) {
                    ivRegionRight.setImageBitmap(regionBitmap)
                }
            } else {
                fragment.touchState.send(Pair(true, false))
                val ivRegionLeft: ImageView = fragment.requireView().findViewById(R.id.iv_region_left)
                val regionBitmap: Bitmap = BitmapEffects.cropRegion(bitmap, x, y, ivRegionLeft)
                scope.launch(Dispatchers.Main) {
                    ivRegionLeft.setImageBitmap(regionBitmap)
                }
            }
        }
    }
}
