/*
 * Decides whether a subscription page should be shown and, when it should, picks a page style and
 * stores it. checkEnabled answers the on/off question from the blocked flag or from the fetcher's
 * own decision. fetchAndApply reads the configuration from configFetcher, reports a failure
 * statistic when it is null, then parses it and caches it to a file. Only if a prompt is due and
 * no style is known yet does it read the style list from styleStore, pick one style at random and
 * write its fields into styleStore and its preferences. listener is then told whether style
 * content arrived.
 */
package app.config

import android.text.TextUtils
import app.ads.config.AdConfigParser
import app.ads.config.AdStyle
import app.config.subscription.SubscriptionKzConfig
import app.config.subscription.SubscriptionNkzConfig
import app.crash.Logger
import app.http.AttributionTracker
import app.statistics2.StatisticsBean
import app.storage.CacheDirs
import attribution.user.ChannelUserType
import app.crash.AppUtils
import org.json.JSONArray
import java.io.File

class SubscribeConfig(appId: String, channel: String, region: String,
                           language: String, time: Long) {
    /**
     * When true, checkEnabled returns false instead of asking configFetcher.
     */
    var blocked = false
    /**
     * Called only on the path where style content is requested, with whether that content was
     * non-empty.
     */
    var listener: ResultCallback? = null
    /**
     * Holds the chosen style's fields and the preferences they are saved to; fetchAndApply writes
     * into it.
     */
    val styleStore = SubscriptionNkzConfig(appId, channel, region, language)
    /**
     * Supplies the raw configuration string and, after parseState, the shouldPrompt decision.
     */
    val configFetcher = SubscriptionKzConfig(appId, channel, region, language, time)

    /**
     * Branches are checked in order, so a set blocked flag wins over the fetcher's answer.
     */
    fun checkEnabled(): Boolean = when {
        // 打包配置了样式, 开关必然打开
        !TextUtils.isEmpty("") -> {
            if (Logger.enabled) {
                Logger.logChunked("Subscribe_Config", "打包已经配置了样式，开关打开")
            }
            true
        }

        blocked -> {
            if (Logger.enabled) {
                Logger.logChunked("Subscribe_Config", "已经通过不合规订阅页订阅成功, 开关关闭")
            }
            false
        }

        else -> configFetcher.shouldPrompt()
    }

    fun fetchAndApply() {
        // startTime is taken just before configValue is read, so elapsed covers that read in whole
        // seconds; for example 2500 ms becomes "2".
        val startTime = System.currentTimeMillis()
        val config = configFetcher.configValue
        // 看看获取配置数据有没有失败
        if (config == null) {
            val elapsed = ((System.currentTimeMillis() - startTime) / 1000).toString()
            AppUtils.reportStatistics(StatisticsBean(
                entrance = "1", operateCode = "u000_plan_fail", tab = elapsed))
        }
        if (Logger.enabled) {
            Logger.logChunked("Subscribe_Config", "请求配置数据结果：" + config)
        }
        // 配置数据有效时保存, 需要显示订阅页时再去获取样式信息
        val effectiveConfig = !TextUtils.isEmpty(config)
        // TextUtils.isEmpty treats null and "" alike, so the non-null assertion inside this block
        // cannot fail.
        if (effectiveConfig) {
            // 解析配置数据
            configFetcher.parseState(config!!)
            // 保存下最近一次请求的配置内容
            val file = CacheDirs.cachePath + File.separator + "config_" + "sub_kz"
            AppUtils.writeBytesToFile(config.toByteArray(), file)

            // Style work happens only when a prompt is due; otherwise the method ends after
            // caching the configuration.
            if (configFetcher.shouldPrompt()) {
                // 配置文件需要显示订阅页并且已经获取到样式数据
                if (styleStore.verified) {
                    if (Logger.enabled) {
                        val message = "样式请求成功不获取数据：${styleStore.getOrCreateCode()}"
                        Logger.logChunked("Subscribe_Config", message)
                    }
                } else if (!TextUtils.isEmpty("") ||
                    TextUtils.isEmpty(styleStore.code).not()
                ) {
                    // 有打包的样式或者之前已经保存了样式信息
                    if (Logger.enabled) {
                        Logger.logChunked("Subscribe_Config",
                            "样式存在，不需要获取: ${styleStore.getOrCreateCode()}")
                    }
                } else {
                    // 需要获取样式信息
                    if (Logger.enabled) {
                        Logger.logChunked("Subscribe_Config", "样式不存在，获取配置样式 ")
                    }
                    // Timed like the configuration read; entrance "2" marks a style failure, where
                    // "1" marks a configuration failure.
                    val styleRequestStart = System.currentTimeMillis()
                    val content = styleStore.configValue
                    // 看看是否失败
                    if (content == null) {
                        val elapsed = ((System.currentTimeMillis() - styleRequestStart) / 1000).toString()
                        AppUtils.reportStatistics(StatisticsBean(
                            entrance = "2", operateCode = "u000_plan_fail", tab = elapsed))
                    }
                    // hit is what listener later receives, even if parsing below throws.
                    val hit = TextUtils.isEmpty(content).not()
                    if (hit && TextUtils.isEmpty(content).not()) {
                        // 标记样式请求成功
                        styleStore.verified = true
                        styleStore.preferences.edit()
                            .putBoolean("conf_style_service_success", styleStore.verified).apply()
                        try {
                            val styles = ArrayList<AdStyle>()
                            val gaLimitStyleList = ArrayList<AdStyle>()
                            val noGaStyleList = ArrayList<AdStyle>()
                            // The content must be a JSON array; each element goes to a fresh
                            // AdConfigParser, and only elements it accepts add styles.
                            val jsonArray = JSONArray(content)
                            for (i in 0 until jsonArray.length()) {
                                val parser = AdConfigParser()
                                if (parser.parseStyles(jsonArray.optJSONObject(i))) {
                                    // 合并解析的样式到主列表
                                    styles.addAll(parser.styles)
                                }
                            }
                            // 按是否配置了Cam关键字分组
                            for (i in 0 until styles.size) {
                                val style = styles[i]
                                // Styles with a non-empty cam go to the keyword list; styles
                                // without one form the channel list, which is also the fallback
                                // pool below.
                                if (TextUtils.isEmpty(style.cam).not()) {
                                    noGaStyleList.add(style)
                                } else {
                                    gaLimitStyleList.add(style)
                                }
                            }
                            styles.clear()
                            // When both lists are empty, the outer else sets the fixed sub_C0
                            // label.
                            if (gaLimitStyleList.isNotEmpty() || noGaStyleList.isNotEmpty()) {
                                val resultList = ArrayList<AdStyle>()
                                // 先找满足渠道条件的样式
                                for (style in gaLimitStyleList) {
                                    // First tier: channel-list styles whose channel passes
                                    // isSourceMatched.
                                    if (style.channel.isSourceMatched()) {
                                        resultList.add(style)
                                        if (Logger.enabled) {
                                            val message = "满足GA渠道: $style"
                                        }
                                    }
                                }

                                // 不是GA, 再找是否是Cam关键字
                                val cam = AttributionTracker.getInstance().campaign
                                // Second tier, tried only if the first found nothing and a
                                // campaign is known: a style matches when the campaign contains
                                // its cam, for example cam "sale" matches campaign
                                // "spring_sale_01".
                                if (resultList.isEmpty() && TextUtils.isEmpty(cam).not()) {
                                    for (style in noGaStyleList) {
                                        val keyword = style.cam
                                        if (!TextUtils.isEmpty(keyword) && cam!!.contains(keyword)) {
                                            resultList.add(style)
                                            if (Logger.enabled) {
                                                val message = "满足Cam关键字: $style"
                                            }
                                        }
                                    }
                                }

                                // 两者都不满足, 选取不限定GA用户的样式, 按权重重复加入
                                if (resultList.isEmpty()) {
                                    // Third tier: channel-list styles not tied to GA users are
                                    // added percent times each, so percent acts as a weight;
                                    // percents 3 and 1 give a list of 4 with a 3-in-4 chance for
                                    // the first.
                                    for (style in gaLimitStyleList) {
                                        val channelConfig = style.channel
                                        var gaUser = false
                                        // types is scanned only when sources is non-null; with
                                        // null sources the style counts as not limited to GA
                                        // users.
                                        if (channelConfig.sources != null) {
                                            val gaValue: Int = ChannelUserType.Type_GAUser.value
                                            for (i in 0 until channelConfig.types.length()) {
                                                if (channelConfig.types.optInt(i) == gaValue) {
                                                    gaUser = true
                                                    break
                                                }
                                            }
                                        }
                                        if (gaUser.not()) {
                                            // A percent of 0 or less adds nothing, so such a style
                                            // is never picked in this tier.
                                            for (j in 0 until style.percent) {
                                                resultList.add(style)
                                            }
                                            if (Logger.enabled) {
                                                val message = "满足条件: $style"
                                            }
                                        } else if (Logger.enabled) {
                                            val message = "不满足条件: $style"
                                        }
                                    }
                                }
                                // 随机选取一个样式
                                if (resultList.isNotEmpty()) {
                                    // Math.random is in [0, 1), so index stays in 0 until size;
                                    // for example size 4 and 0.8 give index 3.
                                    val index = (resultList.size * Math.random()).toInt()
                                    val first = resultList[index]
                                    if (Logger.enabled) {
                                        val message = "找到样式模型: $first"
                                    }
                                    // 保存选中的样式到Preference
                                    styleStore.code = (first.name)
                                    styleStore.closeBtnShowTimer = (first.closeBtnShowTimer)
                                    styleStore.closeBtnStyle = (first.closeBtnStyle)
                                    styleStore.backHijack = (first.backHj)
                                    styleStore.productId = (first.id)
                                    styleStore.productId2 = (first.id2)
                                    styleStore.productId3 = (first.id3)
                                    styleStore.productId4 = first.id4
                                    styleStore.styleType = (first.styleType)
                                    styleStore.time1 = (first.time1)
                                    styleStore.time2 = (first.time2)
                                    styleStore.coverToastTimes = (first.funShow)
                                    styleStore.cam = (first.cam)
                                    styleStore.secondBtnStyle = (first.secondBtnStyle)
                                    styleStore.secondBtnShowTimer = (first.secondBtnShowTimer)
                                    val edit = styleStore.preferences.edit()
                                    edit.putString("config_style_name", (styleStore.code))
                                    edit.putInt("config_cls_show_timer", (styleStore.closeBtnShowTimer))
                                    edit.putInt("config_cls_style", (styleStore.closeBtnStyle))
                                    edit.putBoolean("conf_back_hijack", (styleStore.backHijack))
                                    edit.putString("conf_product_id", (styleStore.productId))
                                    edit.putString("conf_product_id2", (styleStore.productId2))
                                    edit.putString("conf_product_id3", (styleStore.productId3))
                                    edit.putString("conf_product_id4", (styleStore.productId4))
                                    edit.putInt("conf_style", styleStore.styleType)
                                    edit.putInt("conf_time_1", styleStore.time1)
                                    edit.putInt("conf_time_2", (styleStore.time2))
                                    edit.putInt("conf_cover_toast_times", (styleStore.coverToastTimes))
                                    edit.putInt("second_btn_style", (styleStore.secondBtnStyle))
                                    edit.putInt("second_btn_show_timer", (styleStore.secondBtnShowTimer))
                                    edit.putString("conf_cam", (styleStore.cam))
                                    edit.apply()
                                    // The AB type records the chosen style code with a sub_
                                    // prefix; the fixed sub_C0 label is used when no style was
                                    // picked.
                                    AttributionTracker.getInstance().setAbType(("sub_" + styleStore.code))
                                } else {
                                    AttributionTracker.getInstance().setAbType(("sub_" + "C0"))
                                }
                            } else {
                                AttributionTracker.getInstance().setAbType(("sub_" + "C0"))
                            }
                        } catch (throwable: Exception) {
                            throwable.printStackTrace()
                            styleStore.verified = false
                            styleStore.preferences.edit()
                                .putBoolean("conf_style_service_success", styleStore.verified).apply()
                        }
                    }
                    // Reached whether or not content arrived, but never on the verified or
                    // existing-style paths.
                    listener?.onResult(hit)
                    if (Logger.enabled) {
                        Logger.logChunked("Subscribe_Config", "样式获取是否成功: $hit")
                    }
                }
            }
        }
    }

    /**
     * Receives whether style content was obtained during fetchAndApply.
     */
    interface ResultCallback {
        fun onResult(success: Boolean)
    }
}
