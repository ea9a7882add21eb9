package app.banner

import android.view.View
import android.widget.LinearLayout
import com.dordedex.snapcam.R

/**
 * Hides the offline notice, then reloads the banners.
 */
class NetStatusHideAction(private val outer: NetStatusHider) : () -> Unit {
    override fun invoke() {
        outer.activity.findViewById<LinearLayout>(R.id.net_status_parent)?.run {
            visibility = View.GONE
        }
        // The reload runs even when the notice view is absent from the layout.
        outer.activity.viewModel.loadBanners()
    }
}
