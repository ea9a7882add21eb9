/*
 * Updates the home screen after an unlock result: a successful subscription unlock hides the
 * diamond and subscribe button, shows the subscribed flag and reloads banners through the view
 * model.
 */
package app.banner

import android.view.View
import android.widget.ImageView
import androidx.lifecycle.Observer
import app.unlock.model.UnlockResult
import app.unlock.model.UnlockType
import com.dordedex.snapcam.R
import com.dordedex.snapcam.common.CommonTextView
import com.dordedex.snapcam.home.HomeActivity

class SubscribeStatusObserver<T>(val activity: HomeActivity): Observer<T> {
    /**
     * 订阅购买成功回调
     */
    override fun onChanged(o: T) {
        val result = o as UnlockResult

        // Any other unlock type, or a result that is not unlocked, leaves the screen unchanged.
        if (result.unlockType == UnlockType.Unlock_Subscribe &&
            result.isUnlock == true){
            activity.findViewById<ImageView>(R.id.subscribe_diamond).visibility = View.GONE
            activity.findViewById<CommonTextView>(R.id.home_bottom_sub_btn).visibility = View.GONE
            activity.findViewById<ImageView>(R.id.home_bottom_sub_flag).visibility = View.VISIBLE
            activity.viewModel.loadBanners()
        }
    }
}
