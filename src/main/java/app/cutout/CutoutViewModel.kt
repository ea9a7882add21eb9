/*
 * Holds the source picture and the tinted mask for the cut-out screen, plus LiveData for draw
 * mode, brush size and reset requests. Clipped results are pushed into a traced history.
 * originBitmap is lateinit, so initCutOutParameter must run before it is read. The RenderScript
 * context lives from creation to onCleared.
 */
package app.cutout

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.renderscript.RenderScript
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.crash.Logger
import app.image.BitmapEffects
import app.livedata.TracedLiveData
import app.base.application
import com.dordedex.snapcam.widget.CutOutView

class CutoutViewModel : ViewModel() {
	private var renderScript: RenderScript? = null

	init {
		renderScript = RenderScript.create(application)
	}

	override fun onCleared() {
		renderScript?.destroy()
		renderScript = null
		super.onCleared()
	}

	lateinit var originBitmap: Bitmap
	var maskBitmap: Bitmap? = null

	val modeLiveData = MutableLiveData(CutOutView.Mode.DRAW)
	val sizeLiveData = MutableLiveData(70)
	val resetLiveData = MutableLiveData(true)

	companion object {
		val DEFAULT_PEN_COLOR = Color.argb(255, 100, 0, 255)
	}

	val history = TracedLiveData<Bitmap>()

	suspend fun clipWithMask(originBitmap: Bitmap, inputBitmap: Bitmap) {
		try {
			// The mask is scaled to the picture's size so both line up pixel for pixel. SRC_IN
			// keeps picture pixels only where the mask is opaque.
			val scaledMask = BitmapEffects.scaleBitmap(inputBitmap, originBitmap.width, originBitmap.height)
			val result = BitmapEffects.composeBitmaps(
				original = originBitmap,
				mask = scaledMask,
				mode = PorterDuff.Mode.SRC_IN
			)
			history.setValueWithTrace(result)
		} catch (e: Exception) {

			// Failures are logged, not thrown, so callers keep running.
			Logger.logChunked("CutoutViewModel", "clip error $e")
		}
	}

	suspend fun initCutOutParameter(originBitmap: Bitmap, maskBitmap: Bitmap?) {
		this.originBitmap = originBitmap
		try {
			// With no mask, or if tinting or clipping throws, the mask falls back to the picture
			// scaled to 1x1 and tinted, and the picture is clipped against itself.
			if (maskBitmap != null) {
				this.maskBitmap = BitmapEffects.tintBitmap(maskBitmap, DEFAULT_PEN_COLOR)
				clipWithMask(originBitmap, maskBitmap)
			} else {
				this.maskBitmap =
					BitmapEffects.tintBitmap(BitmapEffects.scaleBitmap(originBitmap, 1, 1), DEFAULT_PEN_COLOR)
				clipWithMask(originBitmap, originBitmap)
			}

		} catch (e: Exception) {
			this.maskBitmap =
				BitmapEffects.tintBitmap(BitmapEffects.scaleBitmap(originBitmap, 1, 1), DEFAULT_PEN_COLOR)
			clipWithMask(originBitmap, originBitmap)
		}
	}
}
