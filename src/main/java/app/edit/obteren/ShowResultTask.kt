/*
 * Shows the final rendered bitmap in the preview window slot at the current item index. It reuses
 * the child view there or inflates a new item, marks that item with a red title and the selected
 * background, then advances the index and shows the notification.
 */
package app.edit.obteren

import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.crash.AppUtils
import com.dordedex.snapcam.R
import com.dordedex.snapcam.edit.EditorPreviewWindowManager

class ShowResultTask(val bitmap: Bitmap) : Runnable {
    override fun run() {
        val index = EditorPreviewWindowManager.itemIndex
        val containerLayout = EditorPreviewWindowManager.containerLayout
        // When there is no container, no item is drawn. The index still advances and the
        // notification is still shown.
        containerLayout?.let { parentView ->
            val itemView =
                parentView.getChildAt(index)
                    ?: View.inflate(
                        AppUtils.getAppContext(),
                        R.layout.item_layer_preview,
                        null
                    ).also {
                        // A new item is added at the end of the container. It matches the
                        // requested index only when the index equals the current child count.
                        parentView.addView(
                            it,
                            LinearLayout.LayoutParams(350, ViewGroup.LayoutParams.MATCH_PARENT)
                        )
                    }
            itemView.findViewById<TextView>(R.id.tv_title).apply {
                text = "最终效果"
                setTextColor(Color.RED)
            }
            // The tag text is cleared, so a reused view does not keep text from an earlier layer.
            itemView.findViewById<TextView>(R.id.tv_tag).text = ""
            itemView.findViewById<ImageView>(R.id.iv_result)
                .setImageBitmap(bitmap)
            itemView.setBackgroundResource(R.drawable.bg_layer_preview_selected)
        }
        EditorPreviewWindowManager.itemIndex++
        EditorPreviewWindowManager.showNotification()
    }
}
