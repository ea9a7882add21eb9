/*
 * Holds one listener that reports user-type attribution results. When the user type changes, it
 * sends a timing statistic and an analytics event with user, channel and campaign labels. HTTP
 * statistics errors become custom crash logs. startTime must be set before the change arrives for
 * the elapsed seconds to be meaningful.
 */
package app.storage

import app.http.AttributionTracker
import app.statistics2.StatisticsBean
import attribution.user.UserTypeCallback
import app.crash.AppUtils
import com.umeng.analytics.MobclickAgent
import com.umeng.umcrash.UMCrash
import stats.listener.FailureListener
import stats.listener.ResultListener

object StatsTracker {
    val listener = StatsListener()
    var startTime = 0L

    class StatsListener : UserTypeCallback, ResultListener, FailureListener {
        /**
         * Result callbacks are ignored.
         */
        override fun onResult(code: Int, message: String?) {}
        override fun onUserTypeChanged() {
            // Seconds since startTime; while startTime is still 0, this is seconds since the
            // epoch.
            val entrance = ((System.currentTimeMillis() - startTime) / 1000).toString()
            val tab = AttributionTracker.getInstance().channelUserType.value.toString()
            val position = AttributionTracker.getInstance().campaign
            val s = StatisticsBean(tab = tab, entrance = entrance,
                operateCode = "a000_get_buy_type_time", position = position)
            AppUtils.reportStatistics(s)
            // 获取用户类型
            val userType = AttributionTracker.getInstance().useType
            // Labels follow enum ordinal order, for example ordinal 3 gives "Type_BuyingUser"; a
            // null type or a higher ordinal gives "else".
            val userTypeLabel = when (userType?.ordinal) {
                0 -> "unknown"
                1 -> "Type_Physical"
                2 -> "Type_Quqntity"
                3 -> "Type_BuyingUser"
                else -> "else"
            }
            val channelType = AttributionTracker.getInstance().channelUserType
            // Same ordinal mapping for the channel type, covering ordinals 0 to 8.
            val channelTypeLabel = when (channelType?.ordinal) {
                0 -> "Type_UnknowUser"
                1 -> "Type_OriginUser"
                2 -> "Type_OriginCapUser"
                3 -> "Type_NonOriginCapUser"
                4 -> "Type_GAUser"
                5 -> "Type_NonAdwordsUser"
                6 -> "Type_AdwordsUser"
                7 -> "Type_NonFBUser"
                8 -> "Type_FBUser"
                else -> "else"
            }
            val campaign: String = AttributionTracker.getInstance().campaign
            MobclickAgent.onEvent(AppUtils.application(), "buyer_channel", mapOf(
                "userType" to userTypeLabel,
                "channelType" to channelTypeLabel,
                "campaign" to campaign,
            ))
        }

        override fun onError(url: String) {
            // The log records the URL with a fixed -1000 code and a null message, tagged as a
            // STATISTICS HTTP exception.
            UMCrash.generateCustomLog("""
               errorUrl: $url
               errorCode: ${-1000}
               errorMessage: ${null}
            """.trimIndent(), "HttpRequestException:" + "STATISTICS")
        }
    }
}
