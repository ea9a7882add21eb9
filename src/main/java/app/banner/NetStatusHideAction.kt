/*
 * Hides the network-status bar when invoked, then asks the activity's view model to reload banners
 * whether or not the bar exists.
 */
package app.banner

import android.view.View
import android.widget.LinearLayout
import com.dordedex.snapcam.R
import com.dordedex.snapcam.home.HomeActivity

class NetStatusHideAction(private val outer: HomeActivity) : () -> Unit {
    override fun invoke() {
        outer.findViewById<LinearLayout>(R.id.net_status_parent)?.run {
            visibility = View.GONE
        }
        outer.viewModel.loadBanners()
    }
}
