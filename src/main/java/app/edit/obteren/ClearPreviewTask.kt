/*
 * Blanks the preview window's item views from the current item index to the end. Items before that
 * index are left as they are, and the views stay in the container so they can be reused.
 */
package app.edit.obteren

import android.widget.ImageView
import android.widget.TextView
import com.dordedex.snapcam.R
import com.dordedex.snapcam.edit.EditorPreviewWindowManager

object ClearPreviewTask : Runnable {
    override fun run() {
        // Nothing happens while no container layout exists.
        val containerLayout = EditorPreviewWindowManager.containerLayout ?: return
        // With 5 children and itemIndex 3, children 3 and 4 are cleared. With itemIndex at or past
        // the child count, nothing is cleared.
        if (containerLayout.childCount > EditorPreviewWindowManager.itemIndex) {
            for (i in EditorPreviewWindowManager.itemIndex until containerLayout.childCount) {
                val itemView = containerLayout.getChildAt(i)
                itemView.findViewById<TextView>(R.id.tv_title).text = ""
                itemView.findViewById<ImageView>(R.id.iv_result).setImageBitmap(null)
                itemView.background = null
            }
        }
    }
}
