/*
 * Click handler that posts DRAW mode to the view model's mode LiveData, delivered later on the
 * main thread.
 */
package app.cutout

import android.view.View
import com.dordedex.snapcam.widget.CutOutView

class DrawModeAction(private val fragment: CutoutFragment) : (View) -> Unit {
    override fun invoke(p1: View) {
        fragment.viewModel.modeLiveData.postValue(CutOutView.Mode.DRAW)
    }
}
