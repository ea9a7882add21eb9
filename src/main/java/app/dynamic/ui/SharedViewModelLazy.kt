/*
 * Returns the EditViewModel held by the fragment's activity, so callers sharing that activity get
 * one instance.
 */
package app.dynamic.ui

import androidx.lifecycle.ViewModelProvider
import app.edit.obteren.EditViewModel

internal class SharedViewModelLazy(private val receiver: DynamicFragment) :
    Function0<EditViewModel> {

    override fun invoke(): EditViewModel {
        return ViewModelProvider(receiver.requireActivity()).get(EditViewModel::class.java)
    }
}
