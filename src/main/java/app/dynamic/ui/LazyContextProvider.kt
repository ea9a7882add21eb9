/*
 * Creates a new ThemeStoreAdapter from the fragment's context; requireContext throws if the
 * fragment is not attached.
 */
package app.dynamic.ui

import app.themestore.list.ThemeStoreAdapter

internal class LazyContextProvider(private val receiver: DynamicFragment) :
    Function0<ThemeStoreAdapter> {

    override fun invoke(): ThemeStoreAdapter {
        return ThemeStoreAdapter(receiver.requireContext())
    }
}
