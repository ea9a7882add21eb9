/*
 * Scrolls the editor page's overlay to the given resource id, doing nothing when there is no
 * overlay.
 */
package app.edit.obteren

import g.h.a.k.editor.EditorPage

class HelperResourceAction(
    val helper: EditorPage,
    val resourceId: Int
) : () -> Unit {
    override fun invoke() {
        helper.getOverlay()?.scrollToItem(resourceId)
    }
}
