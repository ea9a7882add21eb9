/*
 * Toggles the network status bar from LiveData: a non-null value hides it and a null value shows
 * it.
 */
package app.banner

import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.Observer
import com.dordedex.snapcam.R
import com.dordedex.snapcam.home.HomeActivity
import java.util.concurrent.ConcurrentHashMap

/**
 * 网络变化监听类
 */
class NetworkStatusObserver<T>(val activity: HomeActivity): Observer<T> {
    override fun onChanged(o: T) {
        // The cast is checked, so a non-null value of any other type throws instead of hiding the
        // bar.
        if (o as ConcurrentHashMap<Int,String>? != null){
            // With ?. a layout lacking this view is left as it is.
            activity.findViewById<LinearLayout>(R.id.net_status_parent)?.visibility = View.GONE
        }
        else{
            activity.findViewById<LinearLayout>(R.id.net_status_parent)?.visibility = View.VISIBLE
        }
    }
}
