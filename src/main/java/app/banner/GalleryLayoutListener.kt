/*
 * On each layout change, while the gallery RecyclerView is idle, restyles its visible children.
 * With fewer than three children the second child is set to full size and opacity. Otherwise the
 * first and third children are shrunk to 0.9 scale and 0.9 alpha.
 */
package app.banner

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dordedex.snapcam.R

class GalleryLayoutListener(val owner: GalleryObserver<*>) : View.OnLayoutChangeListener {
    override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {

        // While the gallery is scrolling its children are left as they are.
        if (owner.activity.findViewById<RecyclerView>(R.id.rv_gallery).scrollState != RecyclerView.SCROLL_STATE_IDLE) return
        if (owner.activity.findViewById<RecyclerView>(R.id.rv_gallery).childCount < 3) {
            owner.activity.findViewById<RecyclerView>(R.id.rv_gallery).getChildAt(1)?.run {
                this.scaleY = 1f
                // Alpha copies scaleY, so both stay equal.
                this.alpha = this.scaleY
            }
        } else {
            owner.activity.findViewById<RecyclerView>(R.id.rv_gallery).getChildAt(0)?.run {
                this.scaleY = 0.9f
                this.alpha = this.scaleY
            }
            owner.activity.findViewById<RecyclerView>(R.id.rv_gallery).getChildAt(2)?.run {
                this.scaleY = 0.9f
                this.alpha = this.scaleY
            }
        }
    }
}
