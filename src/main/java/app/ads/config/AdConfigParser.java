/*
 * Decides whether one JSON ad plan applies to this install and collects its usable styles.
 * parseStyles applies its gates in order. The app version code must lie in
 * min_version..max_version, and the current time must fall within start_timer..end_timer. Each
 * entry of the style array must then pass the Android SDK range, country and country-filter checks
 * before its fields are copied into an AdStyle. A style is kept only with a positive percent and a
 * ChannelConfig whose type list matches the user. Kept styles are appended to the shared styles
 * list.
 */
package app.ads.config;

import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import app.crash.AppUtils;
import app.crash.Logger;
import app.crash.PackageUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdConfigParser {

    /**
     * Accumulates accepted styles across every parseStyles call on this instance; nothing here
     * clears it, so the results of successive calls pile up.
     */
    public List<AdStyle> styles;

    public AdConfigParser() {
        styles = new ArrayList<>();
    }

    /**
     * Returns true when the version and time gates pass and the styles list is non-empty
     * afterwards. It returns false when the style array is absent or a gate fails.
     * NameNotFoundException is not caught here and reaches the caller.
     */
    public boolean parseStyles(JSONObject config) throws PackageManager.NameNotFoundException {
        if (Logger.enabled) {
            String message = "开始解析 :" + config;
        }

        //跳过此方案
        boolean isSkip = false;
        //版本判断
        int minVersion = config.optInt("min_version");
        // Missing keys read as 0 through optInt, so a plan without max_version is skipped for any
        // app whose version code is above 0. Example: min 10 and max 20 keep version 15 and skip
        // version 21.
        int maxVersion = config.optInt("max_version");
        int appVersion = PackageUtils.getVersionCode(AppUtils.context.getPackageName());
        if (!(minVersion <= appVersion && maxVersion >= appVersion)) {
            isSkip = true;
        }

        if (!isSkip) {
            //时间判断 是否在时间段内
            String startTimeStr = config.optString("start_timer");
            String endTimeStr = config.optString("end_timer");

            Date startDate = AppUtils.parseDate(startTimeStr);

            boolean inExecuteTime = false;
            if (startDate != null) {
                Date endDate = AppUtils.parseDate(endTimeStr);
                if (endDate != null) {
                    Date currentDate = new Date();

                    // Exact millisecond equality with either endpoint counts as inside, which
                    // makes the window inclusive even though the Calendar after/before checks
                    // below are strict.
                    if (currentDate.getTime() == startDate.getTime() || currentDate.getTime() == endDate.getTime()) {
                        inExecuteTime = true;
                    } else {
                        Calendar calendarCurrent = Calendar.getInstance();
                        calendarCurrent.setTime(currentDate);

                        Calendar calendarStart = Calendar.getInstance();
                        calendarStart.setTime(startDate);

                        Calendar calendarEnd = Calendar.getInstance();
                        calendarEnd.setTime(endDate);

                        //判断当前时间是否在开始投放时间和结束投放时间之间
                        inExecuteTime = calendarCurrent.after(calendarStart) && calendarCurrent.before(calendarEnd);
                    }

                    if (inExecuteTime) {
                        if (Logger.enabled) {
                            String message = "时间满足，当前时间：" + currentDate + "，开始时间：" + startDate + "，结束时间：" + endDate;
                        }
                        isSkip = false;
                    } else {
                        if (Logger.enabled) {
                            String message = "时间不满足，当前时间：" + currentDate + "，开始时间：" + startDate + "，结束时间：" + endDate;
                        }
                        isSkip = true;
                    }
                } else {
                    // A null end date from AppUtils.parseDate skips the plan, as a null start date
                    // does in the outer else.
                    isSkip = true;
                }
            } else {
                isSkip = true;
            }

        }

        if (!isSkip) {

            // A plan without a style array returns false at once, leaving styles untouched.
            JSONArray jsonStyles = config.optJSONArray("style");
            if (jsonStyles == null) {
                return false;
            }

            for (int i = 0; i < jsonStyles.length(); i++) {
                AdStyle style = new AdStyle();

                if (Logger.enabled) {
                    String message = "===》判断解析 :" + config;
                }
                //整体配置不符合条件
                boolean isIgnore = false;
                JSONObject jsonStyle = jsonStyles.optJSONObject(i);
                //方案版本判断
                int sdkInt = Build.VERSION.SDK_INT;
                int minSdk = jsonStyle.optInt("sys_min_version");
                int maxSdk = jsonStyle.optInt("sys_max_version");
                // The SDK range from sys_min_version and sys_max_version is inclusive; as with the
                // app version, a missing max reads as 0 and rejects every device. Example: range
                // 21..33 accepts SDK 30.
                if (!(sdkInt >= minSdk && maxSdk >= sdkInt)) {
                    isIgnore = true;
                }

                if (!isIgnore) {
                    //配置不在此国家使用
                    boolean isCountryNotMatch = true;
                    String country = Locale.getDefault().getCountry();
                    // A style with no country array stays unmatched and is ignored. Otherwise, an
                    // entry equal to the locale's country code ignoring case, or the word ALL,
                    // lets it through. Example: locale country US matches "us" or "ALL".
                    JSONArray jsonArrayCountry = jsonStyle.optJSONArray("country");

                    if (jsonArrayCountry != null) {
                        for (int k = 0; k < jsonArrayCountry.length(); k++) {
                            String opStr = jsonArrayCountry.optString(k);
                            if (opStr.equalsIgnoreCase(country) || opStr.equalsIgnoreCase("ALL")) {
                                isCountryNotMatch = false;
                                break;
                            }
                        }

                        if (isCountryNotMatch) {
                            if (Logger.enabled) {
                                jsonArrayCountry.toString();
                            }
                        }
                    }

                    if (isCountryNotMatch) {
                        isIgnore = true;
                    } else {
                        boolean isCountryFilter = false;
                        //配置使用国家过滤
                        String currentCtyCode = Locale.getDefault().getCountry();
                        // filter_ctry works the other way: a case-insensitive match on the locale
                        // country marks the style ignored, so a country listed in both arrays is
                        // excluded. A missing filter array excludes nothing.
                        JSONArray jsonArrayFilter = jsonStyle.optJSONArray("filter_ctry");
                        if (jsonArrayFilter != null) {
                            for (int k = 0; k < jsonArrayFilter.length(); k++) {
                                String opStr = jsonArrayFilter.optString(k);
                                if (opStr.equalsIgnoreCase(currentCtyCode)) {
                                    isCountryFilter = true;
                                    break;
                                }
                            }
                        }
                        if (!isCountryFilter) {
                            if (Logger.enabled) {
                                if (jsonArrayFilter != null) {
                                    jsonArrayFilter.toString();
                                }
                            }
                            isCountryFilter = false;
                        }

                        if (isCountryFilter) {
                            isIgnore = true;
                        }
                    }
                }

                if (!isIgnore) {
                    style.percent = jsonStyle.optInt("percent");
                    style.name = jsonStyle.optString("name");
                    style.closeBtnShowTimer = jsonStyle.optInt("close_btn_show_timer");
                    style.closeBtnStyle = jsonStyle.optInt("close_btn_style");
                    // optJSONObject yields null for a missing channel, which ChannelConfig accepts
                    // by leaving its type list null, so isTypeMatched rejects the style below.
                    style.channel = new ChannelConfig(jsonStyle.optJSONObject("channel"));

                    style.backHj = jsonStyle.optBoolean("back_hj");

                    style.id = jsonStyle.optString("ID");
                    style.id2 = jsonStyle.optString("ID2");
                    style.id3 = jsonStyle.optString("ID3");
                    style.id4 = jsonStyle.optString("ID4");
                    style.styleType = jsonStyle.optInt("Style");

                    // An empty or missing Time1 falls back to 7; a present value goes through
                    // optInt, so a non-numeric string yields 0 rather than 7.
                    if (!TextUtils.isEmpty(jsonStyle.optString("Time1"))) {
                        style.time1 = jsonStyle.optInt("Time1");
                    } else {
                        style.time1 = 7;
                    }
                    style.time2 = jsonStyle.optInt("Time2");
                    style.funShow = jsonStyle.optInt("fun_show");
                    style.secondBtnStyle = jsonStyle.optInt("second_btn_style");
                    style.secondBtnShowTimer = jsonStyle.optInt("second_btn_show_timer");
                    style.cam = jsonStyle.optString("cam");

                    // All fields are copied before this last check, so a fully filled style is
                    // still dropped when percent is 0 or below or no channel type matches.
                    if (!(style.percent > 0 && style.channel.isTypeMatched())) {
                        isIgnore = true;
                    }
                }

                if (!isIgnore) {
                    styles.add(style);
                }
            }

            // The emptiness test covers the whole list, so styles left from an earlier call make
            // an otherwise empty plan count as usable.
            if (styles.isEmpty()) {
                isSkip = true;
            }
        }

        return !isSkip;
    }
}
