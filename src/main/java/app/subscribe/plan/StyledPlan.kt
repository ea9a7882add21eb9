/*
 * Chooses the SKU and the page type from styleKey. Both methods read styleKey on every call, so
 * changing it changes later results without creating a new plan.
 */
package app.subscribe.plan

import android.text.TextUtils
import app.config.SubscribeConfigLoader
import app.subscribe.model.SubscribePlan
import app.subscribe.model.SubscribeStyle

/**
 * @Desc 支持多样式订阅模型
 */
class StyledPlan : SubscribeViewModel() {
    /**
     * Compared against SubscribeStyle values. A key that matches none of them gives an empty SKU
     * list and page type A_R.
     */
    var styleKey: String = SubscribeStyle.A.value

    override fun getSkuIds(): List<String> {
        val skuList = arrayListOf<String>()
        // Every known style prefers productId2, not productId. Only the fallback
        // differs: D uses the 4try SKU, X the 8try SKU, and the other styles the plain try SKU.
        when (styleKey) {
            SubscribeStyle.A.value -> {
                val configLoader = SubscribeConfigLoader
                // productId2 is read on every call, so a config change affects the next call.
                if (!TextUtils.isEmpty(configLoader.productId2)) {
                    skuList.add(configLoader.productId2)
                } else {
                    skuList.add("com.month.try")
                }
            }
            SubscribeStyle.B.value, SubscribeStyle.C.value, SubscribeStyle.G.value -> {
                val configLoader = SubscribeConfigLoader

                if (!TextUtils.isEmpty(configLoader.productId2)) {
                    skuList.add(configLoader.productId2)
                } else {
                    skuList.add("com.month.try")
                }
            }
            SubscribeStyle.D.value -> {
                val configLoader = SubscribeConfigLoader

                if (!TextUtils.isEmpty(configLoader.productId2)) {
                    skuList.add(configLoader.productId2)
                } else {
                    skuList.add("com.month.4try")
                }
            }
            SubscribeStyle.X.value -> {
                val configLoader = SubscribeConfigLoader

                if (!TextUtils.isEmpty(configLoader.productId2)) {
                    skuList.add(configLoader.productId2)
                } else {
                    skuList.add("com.month.8try")
                }
            }
            else -> {

            }
        }
        return skuList
    }

    /**
     * Maps each known style to its R page type. Unlike getSkuIds, an unknown key falls back to A_R
     * instead of giving an empty result.
     */
    override fun getPageType(): SubscribePlan {
        return when (styleKey) {
            SubscribeStyle.A.value -> {SubscribePlan.A_R}
            SubscribeStyle.B.value -> {SubscribePlan.B_R}
            SubscribeStyle.C.value -> {SubscribePlan.C_R}
            SubscribeStyle.D.value -> {SubscribePlan.D_R}
            SubscribeStyle.X.value -> {SubscribePlan.X_R}
            SubscribeStyle.G.value -> {SubscribePlan.G_R}
            else -> { SubscribePlan.A_R }
        }
    }
}
