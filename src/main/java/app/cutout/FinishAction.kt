/*
 * Click handler that flags a reset in the view model, then goes back through the activity.
 */
package app.cutout

import android.view.View

class FinishAction(private val fragment: CutoutFragment) : (View) -> Unit {
    override fun invoke(p1: View) {
        fragment.viewModel.resetLiveData.postValue(true)
        fragment.requireActivity().onBackPressed()
    }
}
