/*
 * Subscribe page variants: lettered plans, a compliant Normal plan, a lead page, result pages and
 * one retention page per lettered plan, each labelled by a private des string.
 */
package app.subscribe.model

/**
 * 订阅方案
 */
enum class SubscribePlan(private val des: String) {
    A("方案A的订阅页"),

    B("方案B的订阅页"),

    C("方案C的订阅页"),

    D("方案D的订阅页"),

    X("方案X的订阅页"),

    G("方案G的订阅页"),

    Normal("合规订阅方案"),

    /**
     * 超前订阅
     */
    B_LEAD("方案B的超前订阅页"),

    C_RESULT("方案C的结果页"),

    G_RESULT("方案G的结果页"),

    /**
     * 挽留
     */
    A_R("方案A的挽留页"),

    B_R("方案B的挽留页"),

    C_R("方案C的挽留页"),

    D_R("方案D的挽留页"),

    X_R("方案X的挽留页"),

    G_R("方案G的挽留页"),
}
