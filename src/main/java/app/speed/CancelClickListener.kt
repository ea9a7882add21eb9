package app.speed

import android.view.View
import app.art.ArtContext
import app.edit.obteren.EditViewModel

class CancelClickListener (private val fragment: SpeedFragment): (View) -> Unit {
    override fun invoke(it: View) {
       (fragment.viewModel as EditViewModel).let {
           it.layersState.setValueWithTrace(null)
            // Unlike ResetClickListener, no rollback runs; only the clear follows.
            ArtContext.instance.clearAll()
        }
    }
}
