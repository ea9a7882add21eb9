/*
 * Picks one SKU for the G result page: the configured productId when it is set, otherwise the
 * plain try SKU. The page type is G_RESULT.
 */
package app.subscribe.plan

import android.text.TextUtils
import app.config.SubscribeConfigLoader
import app.subscribe.model.SubscribePlan

open class MonthTryGResultPlan : SubscribeViewModel() {
    override fun getSkuIds(): List<String> {
        val skuList = arrayListOf<String>()
        val configLoader = SubscribeConfigLoader
        // TextUtils.isEmpty counts both null and "" as unset.
        if (!TextUtils.isEmpty(configLoader.productId)) {
            skuList.add(configLoader.productId)
        } else {
            skuList.add("com.month.try")
        }
        return skuList
    }

    override fun getPageType(): SubscribePlan {
        return SubscribePlan.G_RESULT
    }
}
