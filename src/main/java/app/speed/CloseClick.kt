/*
 * Cancels the edit: clears the layers state, rolls back to the "adjust_operation" snapshot and
 * clears the context.
 */
package app.speed

import android.view.View
import app.art.ArtContext

class CloseClick(private val owner: IntensityFragment) : Function1<View, Unit> {
    override fun invoke(view: View) {
        owner.viewModel.layersState.setValueWithTrace(null)
        ArtContext.instance.rollback("adjust_operation")
        ArtContext.instance.clearAll()
    }
}
