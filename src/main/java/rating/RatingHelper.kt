/*
 * Decides whether the rating guide may be shown through a chain of checks, each returning false on
 * failure: not already rated, the remote switcher and enable flags, a country rule, the hour
 * interval since the last trigger, today's show count, and a version range. Per-country values
 * come from the params entry whose country equals the device's code, else from the "ALL" entry,
 * else from the Params() default. It only reads the stored flags and counters and writes none of
 * them.
 */
package rating

import app.crash.CountryUtils
import app.crash.Logger
import app.crash.SpHelper
import app.crash.record.count.EventType
import app.crash.record.count.RecordCounter
import app.zip.config.ConfigUtils
import app.zip.config.model.GuideKZConfig
import app.zip.config.model.Params

object RatingHelper {

    /**
     * Read on each use; until guide_kz has been fetched and parsed the defaults apply (switcher off).
     */
    val guideConfig: GuideKZConfig
        get() = ConfigUtils.configValues["guide_kz"] as? GuideKZConfig ?: GuideKZConfig()

    fun shouldShowRating(): Boolean {
        // A stored true for rating_guide ends the check first, whatever the remote config says.
        if (SpHelper.instance.preferences.getBoolean("rating_guide", false)) {
            Logger.logChunked(TAG, "是否触发展示-已好评过，true")
            return false
        }
        Logger.logChunked(TAG, "是否触发展示-未好评过，false")
        if (!guideConfig.switcher) {
            Logger.logChunked(TAG, "是否触发展示-开关，false")
            return false
        } else {
            Logger.logChunked(TAG, "是否触发展示-开关，true")
        }
        if (!guideConfig.enable) {
            Logger.logChunked(TAG, "是否触发展示-比例，false")
            return false
        } else {
            Logger.logChunked(TAG, "是否触发展示-比例，true")
        }
        // Only existence matters here: with no entry for the device's country and no ALL entry,
        // the method returns false.
        val country = guideConfig.params.firstOrNull {
            it.country.equals(CountryUtils.getCountryCode(), ignoreCase = true)
        }?.country ?: guideConfig.params.firstOrNull {
            it.country.equals("ALL", ignoreCase = true)
        }?.country

        if (country == null) {
            Logger.logChunked(TAG, "是否触发展示-国家 ${CountryUtils.getCountryCode()}，false")
            return false
        } else {
            Logger.logChunked(TAG, "是否触发展示-国家 ${CountryUtils.getCountryCode()}，true")
        }

        // Each field is looked up separately in the same country-then-ALL order, and the Params()
        // default is used when neither entry supplies a value.
        val interval = guideConfig.params.firstOrNull {
            it.country.equals(CountryUtils.getCountryCode(), ignoreCase = true)
        }?.interval ?: guideConfig.params.firstOrNull {
            it.country.equals("ALL", ignoreCase = true)
        }?.interval

        val intervalValue = interval ?: Params().interval
        val lastTs = System.currentTimeMillis()
        // With no saved trigger time, the default 0 makes elapse the whole epoch time in
        // milliseconds, so the interval check passes.
        val elapse = (lastTs - SpHelper.instance.preferences.getLong("rating_guide_trigger_time", 0L)).toFloat()
        // Hours are converted to milliseconds, so an interval of 24 needs more than 86,400,000 ms
        // since the last trigger; exact equality fails.
        if (elapse > intervalValue * 60 * 60 * 1000L) {
            Logger.logChunked(TAG, "是否触发展示-超过展示时间间隔，$intervalValue h，true")
        } else {
            Logger.logChunked(TAG, "是否触发展示-超过展示时间间隔，$intervalValue h, false")
            return false
        }

        val shownTime = RecordCounter.getTodayCount(EventType.RATING_GUIDE.value)
        val times = guideConfig.params.firstOrNull {
            it.country.equals(CountryUtils.getCountryCode(), ignoreCase = true)
        }?.times ?: guideConfig.params.firstOrNull {
            it.country.equals("ALL", ignoreCase = true)
        }?.times

        val timesValue = times ?: Params().times
        Logger.logChunked(
            TAG,
            "是否触发展示-小于每日展示次数，dailyTime:$shownTime vs shownTime:$timesValue. ${shownTime < timesValue}"
        )
        // Today's count must stay below times: with times 2, a third showing on the same day is
        // refused.
        if (shownTime >= timesValue) {
            return false
        } else {
            // 版本信息
            val max = guideConfig.maxVersion
            val min = guideConfig.minVersion
            // The current version is the constant 8, checked against an inclusive range: min 1 and
            // max 10 pass, min 9 fails, and a min above max gives an empty range.
            if (8 in min..max) {
                Logger.logChunked(
                    TAG,
                    "是否触发展示-版本, current version 8 in ($min,$max)，true"
                )
            } else {
                Logger.logChunked(
                    TAG,
                    "是否触发展示-版本，current version 8 in ($min,$max), false"
                )
                return false
            }
        }
        return true
    }

    /**
     * Uses the same country-then-ALL-then-default lookup but returns the entry's style value.
     */
    val dailyLimit: Int get() {
        val remainTime = guideConfig.params.firstOrNull {
            it.country.equals(CountryUtils.getCountryCode(), ignoreCase = true)
        }?.style ?: guideConfig.params.firstOrNull {
            it.country.equals("ALL", ignoreCase = true)
        }?.style
        return remainTime ?: Params().style
    }

    private const val TAG = "RatingHelper"
}
