/*
 * Reacts to each new cutout bitmap by applying it as the edit view model's mask layer. When mask
 * elements and layer text both exist, it also passes a masked text bitmap built from the art
 * bitmap cache.
 */
package app.edit.obteren

import android.graphics.Bitmap
import android.graphics.PorterDuff
import androidx.lifecycle.Observer
import app.crash.Logger
import app.art.edit.filter.getAttachTag
import app.image.BitmapEffects
import app.crash.AppUtils
import com.dordedex.snapcam.edit.EditActivity

class CutoutBitmapObserver(val activity: EditActivity) : Observer<Bitmap> {
    override fun onChanged(value: Bitmap) {
        Logger.logChunked("EditActivity", "GET NEW CUTOUT BITMAP!!!!")
        val artViewModel = activity.artViewModel
        // Both conditions must hold. Otherwise the mask is applied with a null second bitmap.
        if (artViewModel.getLayerMask().elements.isNotEmpty() && artViewModel.hasLayerText()) {
            // The attach tag, minus its prefix, must parse as an Int key. A missing tag or missing
            // cache entry throws on !!, and a non-numeric tag throws NumberFormatException.
            val cutoutIndex =
                artViewModel.getArtLayer().getAttachTag()!!.run {
                    artViewModel.removeTagPrefix(this).toInt()
                }
            val textBitmap = artViewModel.artBitmapCache[cutoutIndex]!!
            // Composes the cached text bitmap with the cutout in SRC_IN mode, so the result
            // depends on the cutout's alpha.
            val maskedBitmap =
                BitmapEffects.composeBitmaps(
                    textBitmap,
                    value,
                    mode = PorterDuff.Mode.SRC_IN
                )
            activity.viewModel.applyMaskLayer(value, maskedBitmap)
        } else {
            activity.viewModel.applyMaskLayer(value, null)
        }
    }
}
