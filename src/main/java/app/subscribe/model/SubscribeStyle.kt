/*
 * Subscribe page styles; each value equals its constant's name.
 */
package app.subscribe.model

/**
 * 订阅页样式；value 与配置下发的样式名（config_style_name）一致
 */
enum class SubscribeStyle(val value: String) {
    Normal("Normal"),
    None("None"),
    A("A"),
    B("B"),
    C("C"),
    D("D"),
    X("X"),
    G("G")
}
