/*
 * Names the subscription states, each with a short string name; the purchase cache alone yields
 * only NotInSubscribe or InSubscribe.
 */
package app.subscription.product

/**
 * 订阅状态
 */
enum class SubscriptionStatus(val statusName: String) {
    Origin("origin"),

    /**
     * 未订阅
     */
    NotInSubscribe("no_sub"),

    /**
     * 已订阅
     */
    InSubscribe("in_sub"),

    NoConFirmInSubscribe("no_confirm"),

    /**
     * 免费订阅状态，查询商品信息时不会清除该内存状态。
     */
    FreeInSubscribe("free_in_sub");

}
