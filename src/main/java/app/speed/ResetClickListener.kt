/*
 * Discards the edits: it sets the layer state to null, rolls back to the "adjust_operation"
 * ArtContext snapshot, and then clears the ArtContext.
 */
package app.speed

import android.view.View
import app.art.ArtContext

class ResetClickListener (private val fragment: SpeedFragment): (View) -> Unit {
    override fun invoke(it: View) {
       fragment.viewModel.let {
            it.layersState.setValueWithTrace(null)
            ArtContext.instance.rollback("adjust_operation")
            ArtContext.instance.clearAll()
        }
    }

}
