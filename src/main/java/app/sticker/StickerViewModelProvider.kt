/*
 * Returns the StickerViewModel scoped to the fragment's host activity, shared by fragments there,
 * and attaches the fragment's artContext again on every call.
 */
package app.sticker

import androidx.lifecycle.ViewModelProvider

class StickerViewModelProvider(private val fragment: StickerFragment) : () -> StickerViewModel {

    override fun invoke(): StickerViewModel {
        return ViewModelProvider(fragment.requireActivity()).get(StickerViewModel::class.java)
            .apply { attachContext(fragment.artContext) }
    }
}
