/*
 * Listens for the app moving between foreground and background. On foreground it points
 * ScreenShotHelper at the application's pageTracker. On background it detaches that listener again
 * and, for a fixed set of activity names, reports a u000_app_end statistic with a page code, the
 * channel user type and a subscribed flag ("1" or "2").
 */
package app.subscribe

import app.crash.AppLifecycleMonitor
import app.http.AttributionTracker
import app.image.ScreenShotHelper
import app.statistics2.StatisticsBean
import app.unlock.UnlockRouter
import app.crash.AppUtils
import com.dordedex.snapcam.DordedexApplication

internal class ActivityEndTracker(
  private val application: DordedexApplication
) : AppLifecycleMonitor.FrontBackListener {

  override fun onForeground(activityName: String?) {
    ScreenShotHelper.listener = application.pageTracker
  }

  override fun onBackground(activityName: String?) {
    val listener = application.pageTracker
    // The field is checked again inside the lock, so it is cleared only if it still holds this
    // application's tracker. A listener set elsewhere in the meantime is left in place.
    if (ScreenShotHelper.listener === listener) {
      synchronized(ScreenShotHelper::class.java) {
        if (ScreenShotHelper.listener === listener) {
          ScreenShotHelper.listener = null
        }
      }
    }
    // Activity names not in the list below leave this empty, so nothing is reported for them.
    var pageName: String = ""
    when (activityName) {
      "SubscribeActivity" -> {
        pageName = "1"
      }

      "OneSubscribeRetentionActivity" -> {
        pageName = "2"
      }

      "HomeActivity" -> {
        pageName = "3"
      }

      "EditActivity" -> {
        pageName = "5"
      }

      "PreviewActivity" -> {
        pageName = "6"
      }

      "SettingsActivity" -> {
        pageName = "7"
      }

      "CSubscribeResultActivity" -> {
        pageName = "8"
      }
    }
    if (pageName.isNotEmpty()) {
      val subscribed: String =
        if (UnlockRouter.instance.isSubscribed()) "1" else "2"
      val userType: String =
        AttributionTracker.getInstance().channelUserType.value.toString()
      AppUtils.reportStatistics(
        StatisticsBean("u000_app_end", value = pageName, userType = userType, status = subscribed)
      )
    }
  }
}
