package app.sticker

import androidx.lifecycle.ViewModelProvider
import g.h.a.k.editor.ArtViewModel

/**
 * Scoped to the activity, so the instance is shared, but artContext is attached again on every
 * call.
 */
class StickerViewModelProvider(private val fragment: StickerFragment) : () -> ArtViewModel<*, *> {

    override fun invoke(): ArtViewModel<*, *> {
        return ViewModelProvider(fragment.requireActivity()).get(StickerViewModel::class.java)
            .apply { attachContext(fragment.artContext) }
    }
}
