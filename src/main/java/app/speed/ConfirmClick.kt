/*
 * Keeps the edit: clears the layers state and the context without rolling back to the saved
 * snapshot.
 */
package app.speed

import android.view.View
import app.art.ArtContext

class ConfirmClick(private val owner: IntensityFragment) : Function1<View, Unit> {
    override fun invoke(view: View) {
        owner.viewModel.layersState.setValueWithTrace(null)
        ArtContext.instance.clearAll()
    }
}
