/*
 * Builds a new ThemeStoreAdapter on each call from the fragment's context and its isSelectable
 * flag; requireContext throws if the fragment is not attached.
 */
package app.sticker

import app.themestore.list.ThemeStoreAdapter

class StickerRendererLazy(private val fragment: StickerFragment) : () -> ThemeStoreAdapter {

    override fun invoke(): ThemeStoreAdapter {
        val context = fragment.requireContext()
        return ThemeStoreAdapter(
            context,
            false,
            fragment.isSelectable
        )
    }
}
