/*
 * Holds the splash screen's readiness flags, which ConfigRetryCallback, SubscribeCallbacks and
 * SplashCountDownTimer write and each timer tick reads. It also opens the subscription page and
 * reports how long startup took. It stores the user type it opened the page with, so later
 * launches reuse it.
 */
package app.subscribe

import android.app.Activity
import androidx.lifecycle.ViewModel
import attribution.user.ChannelUserType
import attribution.user.UseType
import app.common.EnterTracker
import app.crash.Logger
import app.http.AttributionTracker
import app.statistics.PrefsStore
import app.statistics2.StatisticsBean
import app.storage.StatsTracker
import app.subscribe.model.SubscribeStyle
import app.unlock.UnlockRouter
import app.unlock.model.UnlockParam
import app.unlock.model.UnlockType
import app.crash.AppUtils

class SubscribeViewModel : ViewModel() {
  var userReady: Boolean = false
  var subscribed: Boolean = false
  var configFetched: Boolean = false
  var userType: UseType = UseType.Type_Unknow
  var channelUserType: ChannelUserType = ChannelUserType.Type_UnknowUser
  /**
   * This is read before init clears the stored flag, because property initializers and init run in
   * declaration order. So it is true only for the first view model created while the flag is unset
   * or true.
   */
  var firstEnter = PrefsStore.getInstance(AppUtils.getApp())
    .getBoolean("is_first_enter", true)

  init {
    PrefsStore.getInstance(AppUtils.getApp()).let { p ->
      p.preferences.edit().putBoolean("is_first_enter", false).apply()
    }
  }

  fun openSubscribe(context: Activity, type: UseType) {
    val unlockType = UnlockType.Unlock_Subscribe
    if (Logger.enabled) Logger.log("Subscribe_Config", "当前用户类型$type")
    val enterType =
      if (firstEnter) EnterTracker.EnterType.SPLASH_AD_FIRST_OPEN else EnterTracker.EnterType.SPLASH_AD
    // SplashCountDownTimer reads this value as first_home_sub_user_type on later launches.
    PrefsStore.getInstance(context).preferences.edit()
      .putInt("first_home_sub_user_type", type.value).apply()
    // Non-buying users get SubscribeStyle.Normal; buying users are sent without an explicit style.
    if (type != UseType.Type_BuyingUser) {
      UnlockRouter.instance.unlock(
        context, UnlockParam(unlockType, enterType, subscribeStyle = SubscribeStyle.Normal)
      )
    } else {
      UnlockRouter.instance.unlock(context, UnlockParam(unlockType, enterType))
    }
  }

  fun reportSuccessTime() {
    // Whole seconds since StatsTracker.startTime, truncated: 4,999 ms gives "4".
    val successTime: String =
      ((System.currentTimeMillis() - StatsTracker.startTime) / 1000).toString()
    val userType2: String =
      AttributionTracker.getInstance().channelUserType.value.toString()
    AppUtils.reportStatistics(
      StatisticsBean(
        "a000_af_suc_time", value = successTime, userType = userType2
      )
    )
  }
}
