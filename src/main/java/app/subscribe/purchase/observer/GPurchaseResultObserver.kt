/*
 * Reacts to a Boolean purchase result on GSubscribeResultActivity. True shows the success toast,
 * records the purchase, clears the cover overlay, reports the unlock, marks retentionShown and
 * passes true to handleSubscribeResult. False schedules the close-button reveal and shows the
 * failure toast.
 */
package app.subscribe.purchase.observer

import android.widget.Toast
import androidx.lifecycle.Observer
import app.config.SubscribeConfigLoader
import app.covertoast.CoverToastUtil
import app.unlock.subscribe.SubscribeManager
import com.dordedex.snapcam.R
import com.dordedex.snapcam.unlock.subscribe.ui.activity.GSubscribeResultActivity

/**
 * 订阅动作监听
 * 根据订阅结果，更新订阅状态以及结束界面
 */
class GPurchaseResultObserver<T>(
    private val activity: GSubscribeResultActivity,
) : Observer<T> {

    override fun onChanged(t: T) {
        if (t as Boolean) {
            // 订阅成功：提示、更新订阅结果、通知外部
            Toast.makeText(activity, activity.getString(R.string.sub_success), Toast.LENGTH_SHORT).show()
            SubscribeConfigLoader.onPurchaseSuccess()
            CoverToastUtil.dismiss()  // 清除遮罩层
            SubscribeManager.reportUnlockSubscribe()
            // 更新订阅状态
            activity.retentionShown = true
            // retentionShown is set first, so it is already true when handleSubscribeResult runs.
            activity.handleSubscribeResult(true)
        } else {
            // 订阅失败
            activity.scheduleCloseButtonReveal()
            Toast.makeText(activity, activity.getString(R.string.sub_fail), Toast.LENGTH_SHORT).show()
        }
    }
}
