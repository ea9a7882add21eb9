/*
 * Interface that getFragment casts the editor pager's pages to.
 */
package g.h.a.k.editor

import app.themestore.list.ThemeStoreSyncController

interface EditorPage {
    fun setCallback(callback: () -> Unit)

    fun refresh()

    fun getOverlay(): ThemeStoreSyncController?
}
