/*
 * Builds, once per view model, one group holding the cached art-filter items followed by the
 * cached cartoon-filter items.
 */
package app.obteren

import androidx.lifecycle.ViewModel
import app.themestore.ItemType
import app.themestore.ThemeGroup
import app.themestore.ThemeStoreHelper

class CombinedFilterViewModel : ViewModel() {
    val combinedResources: ThemeGroup by lazy {
        val categoryCache = ThemeStoreHelper.categoryCache
        // A missing category counts as empty; with 3 art and 2 cartoon items the result has 5
        // children, art at 0–2.
        val jointArtFilter = categoryCache[ItemType.ART_FILTER] ?: ThemeGroup(0, "", ArrayList())
        val jointCartoonFilter = categoryCache[ItemType.CARTOON_FILTER] ?: ThemeGroup(0, "", ArrayList())
        val joint = (jointArtFilter.children).plus(jointCartoonFilter.children)
        ThemeGroup(0, "joint resource", ArrayList(joint))
    }
}
