/*
 * Shows the network-status bar when invoked; if the layout has no such view, nothing happens.
 */
package app.banner

import android.view.View
import android.widget.LinearLayout
import com.dordedex.snapcam.R
import com.dordedex.snapcam.home.HomeActivity

class NetStatusShowAction(private val outer: HomeActivity) : () -> Unit {
    override fun invoke() {
        outer.findViewById<LinearLayout>(R.id.net_status_parent)?.run {
            visibility = View.VISIBLE
        }
    }
}
