/*
 * Supplies the EditViewModel scoped to the fragment's host activity, so every fragment of that
 * activity shares one instance.
 */
package app.sticker

import androidx.lifecycle.ViewModelProvider
import app.edit.obteren.EditViewModel

class SharedViewModelProvider(private val fragment: StickerFragment) : () -> EditViewModel {

    override fun invoke(): EditViewModel {
        return ViewModelProvider(fragment.requireActivity()).get(EditViewModel::class.java)
    }

}
