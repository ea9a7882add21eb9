/*
 * Stores the first element of a posted product list as the activity's configInfo, which
 * RetentionActionHandler reads when the action fires.
 */
package app.subscribe.purchase.observer

import androidx.lifecycle.Observer
import app.crash.Logger
import app.subscription.product.Product
import com.dordedex.snapcam.unlock.subscribe.ui.activity.OneSubscribeRetentionActivity

/**
 * 商品选择监听
 * 当有商品可用时，更新当前被选中的商品
 */
class RetentionProductSelectObserver<T>(
    private val activity: OneSubscribeRetentionActivity,
) : Observer<T> {

    override fun onChanged(t: T) {
        // A null or empty list leaves the previous selection untouched, and items after the first
        // are ignored.
        val list = t as List<*>?
        if (list != null && list.size > 0) {
            activity.configInfo = list[0] as Product
            if (Logger.enabled) {
                Logger.logChunked("app_sub", "被选中商品：${activity.configInfo}")
            }
        }
    }
}
