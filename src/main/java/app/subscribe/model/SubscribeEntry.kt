/*
 * Places from which the subscribe screen opens; SubscribeFragment treats Splash_First and Splash
 * specially when choosing the retention screen.
 */
package app.subscribe.model

/**
 * 订阅入口
 */
enum class SubscribeEntry(private val des: String) {
    Splash_First("首次闪页"),

    Splash("闪页"),

    Home_Right("首页右上角图标"),

    Settings_Sub("设置页订阅条目"),

    Settings_Ads("设置页广告条目"),

    Edit("编辑页右上角"),

    HomeFloat("首页底部入口"),

    HomeBanner("首页Banner"),

    Other("其他方式进入")
}
