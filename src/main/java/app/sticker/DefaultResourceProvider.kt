/*
 * Returns the cached stereoscopic-sticker group, or an empty group with id 0 when the category
 * cache has none.
 */
package app.sticker

import app.themestore.ItemType
import app.themestore.ThemeGroup
import app.themestore.ThemeStoreHelper

object DefaultResourceProvider: () -> ThemeGroup {
    override fun invoke(): ThemeGroup {
        return ThemeStoreHelper.categoryCache[ItemType.STEREOSCOPIC_STICKER]
            ?: ThemeGroup(0, "", ArrayList())
    }
}
