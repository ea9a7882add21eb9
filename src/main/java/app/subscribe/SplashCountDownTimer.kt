/*
 * Drives the splash screen's wait. Each tick checks whether config, user type and channel are
 * ready. Once they are, it goes to the home screen if subscribed and opens the subscription page
 * otherwise, then cancels the timer. If the timer runs out first, onFinish makes the same choice
 * with whatever user type is known. A user type saved by openSubscribe on an earlier launch lets
 * later launches skip the attribution checks.
 */
package app.subscribe

import android.content.Intent
import android.os.CountDownTimer
import attribution.user.ChannelUserType
import attribution.user.UseType
import app.crash.Logger
import app.http.AttributionTracker
import app.statistics.PrefsStore
import app.unlock.UnlockRouter
import app.zip.config.ConfigUtils
import com.dordedex.snapcam.SplashActivity
import com.dordedex.snapcam.home.HomeActivity

class SplashCountDownTimer(
  private val activity: SplashActivity, millisInFuture: Long,
  countDownInterval: Long
) :
  CountDownTimer(millisInFuture, countDownInterval) {

  override fun onTick(millisUntilFinished: Long) {
    val viewModel = activity.viewModel
    val savedType = PrefsStore.getInstance(activity).preferences
      .getInt("first_home_sub_user_type", -2)
    val configReady: Boolean
    val userTypeReady: Boolean
    val channelReady: Boolean
    // -2 is the default when nothing is stored, so any stored value takes this branch. Values
    // matching no UseType fall back to Type_Unknow.
    if (savedType > -2) {
      // 使用已记录的用户类型
      viewModel.userType = when (savedType) {
        UseType.Type_Unknow.value -> UseType.Type_Unknow
        UseType.Type_Physical.value -> UseType.Type_Physical
        UseType.Type_Quqntity.value -> UseType.Type_Quqntity
        UseType.Type_BuyingUser.value -> UseType.Type_BuyingUser
        else -> UseType.Type_Unknow
      }
      configReady = viewModel.userReady
      userTypeReady = true
      channelReady = true
    } else {
      // With no saved type, the config load must have reported success, attribution must report a
      // buying user and the channel type must be known. Any other use type keeps waiting until
      // onFinish.
      configReady = viewModel.userReady && viewModel.subscribed
      val currentType = AttributionTracker.getInstance().useType
      viewModel.userType = currentType
      userTypeReady = currentType == UseType.Type_BuyingUser
      val channelType = AttributionTracker.getInstance().channelUserType
      viewModel.channelUserType = channelType
      channelReady = channelType != ChannelUserType.Type_UnknowUser
    }
    var finished = false
    if (ConfigUtils.configLoaded && viewModel.configFetched && configReady && userTypeReady && channelReady) {
      viewModel.reportSuccessTime()
      if (UnlockRouter.instance.isSubscribed()) {
        if (Logger.enabled) Logger.log("Subscribe_Config", "配置下发完成并且获得订阅页，跳转到首页")
        activity.startActivity(
          Intent(
            activity, HomeActivity::class.java
          )
        )
        activity.finish()
      } else {
        if (Logger.enabled) Logger.log("Subscribe_Config", "配置下发完成并且获得用户类型且未订阅，跳转到订阅页")
        viewModel.openSubscribe(activity, viewModel.userType)
      }
      finished = true
    }
    if (finished) {
      cancel()
    }
  }

  override fun onFinish() {
    cancel()
    if (UnlockRouter.instance.isSubscribed()) {
      if (Logger.enabled) Logger.log("Subscribe_Config", "配置下发未完成但已订阅，跳转到首页")
      activity.startActivity(
        Intent(
          activity, HomeActivity::class.java
        )
      )
      activity.finish()
    } else {
      activity.viewModel.openSubscribe(
        activity, activity.viewModel.userType
      )
    }
    // Unlike onTick, this reports the time after routing rather than before.
    activity.viewModel.reportSuccessTime()
  }
}
