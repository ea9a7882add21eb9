/*
 * Reacts to a Boolean purchase result on OneSubscribeRetentionActivity. True shows the success
 * toast, records the purchase, clears the cover overlay, reports the unlock and finishes the
 * activity with a positive pay result. False only shows the failure toast, and the activity stays
 * open.
 */
package app.subscribe.purchase.observer

import android.widget.Toast
import androidx.lifecycle.Observer
import app.config.SubscribeConfigLoader
import app.covertoast.CoverToastUtil
import app.unlock.subscribe.SubscribeManager
import com.dordedex.snapcam.R
import com.dordedex.snapcam.unlock.subscribe.ui.activity.OneSubscribeRetentionActivity

/**
 * 订阅动作监听
 * 根据订阅结果，更新订阅状态以及结束界面
 */
class RetentionPurchaseResultObserver<T>(
    private val activity: OneSubscribeRetentionActivity,
) : Observer<T> {

    override fun onChanged(t: T) {
        if (t as Boolean) {
            // 订阅成功：提示、更新订阅结果、通知外部、结束自身
            Toast.makeText(activity, activity.getString(R.string.sub_success), Toast.LENGTH_SHORT).show()
            SubscribeConfigLoader.onPurchaseSuccess()
            CoverToastUtil.dismiss()  // 清除遮罩层
            SubscribeManager.reportUnlockSubscribe()
            // Finishing comes last, after the unlock report has been issued.
            activity.finishWithPayResult(true)
        } else {
            // 订阅失败
            Toast.makeText(activity, activity.getString(R.string.sub_fail), Toast.LENGTH_SHORT).show()
        }
    }
}
