package app.cutout

import android.graphics.Bitmap
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Hands the region a touch is at to the fragment's clip requests, off the main thread.
 */
internal fun launchClipJob(fragment: CutoutFragment, bitmap: Bitmap, x: Float, y: Float) {
    fragment.viewModel.viewModelScope.launch(Dispatchers.IO) {
        RegionEmitCoroutine(fragment, bitmap, x, y).run()
    }
}
