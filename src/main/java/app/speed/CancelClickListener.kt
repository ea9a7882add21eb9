/*
 * Ends editing by setting the layer state to null and clearing the ArtContext, with no snapshot
 * rollback.
 */
package app.speed

import android.view.View
import app.art.ArtContext

class CancelClickListener (private val fragment: SpeedFragment): (View) -> Unit {
    override fun invoke(it: View) {
       fragment.viewModel.let {
           it.layersState.setValueWithTrace(null)
            ArtContext.instance.clearAll()
        }
    }
}
