/*
 * Both functions read SubscribeConfigLoader.config on every call. With no config loaded, the cover
 * is off and the style is Normal.
 */
package app.covertoast

import app.config.SubscribeConfigLoader
import app.subscribe.model.SubscribeStyle

/**
 * 是否展示配置下发的订阅样式
 */
fun isCoverEnabled(): Boolean = SubscribeConfigLoader.config?.checkEnabled() == true

/**
 * 配置选中的样式；未选中或不认识的样式名为 Normal
 */
fun currentStyle(): SubscribeStyle {
    val code = SubscribeConfigLoader.config?.styleStore?.getOrCreateCode()
    return SubscribeStyle.values().firstOrNull { it.value == code } ?: SubscribeStyle.Normal
}
