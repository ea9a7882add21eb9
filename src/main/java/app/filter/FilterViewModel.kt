/*
 * Holds the normal-filter group shown by FilterFragment and the callback interface through which a
 * filter download reports progress and result.
 */
package app.filter

import androidx.lifecycle.ViewModel
import app.resource.effect.model.FilterNormalResource
import app.themestore.ItemType
import app.themestore.ThemeGroup
import app.themestore.ThemeStoreHelper
import java.util.ArrayList

class FilterViewModel : ViewModel() {
    val resourceGroup by lazy {
        // Falls back to an empty group with id 0 when the cache has no normal-filter entry.
        ThemeStoreHelper.categoryCache[ItemType.NORMAL_FILTER] ?: ThemeGroup(0, "", ArrayList())
    }

    interface FilterLoadCallback {
        fun onSuccess(resource: FilterNormalResource)
        fun onError()
        fun onProgress(progress: Int)
    }
}
