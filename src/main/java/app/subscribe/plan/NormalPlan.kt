package app.subscribe.plan

import app.subscribe.model.SubscribePlan

class NormalPlan : SubscribeViewModel() {

    /**
     * Both fixed SKUs are returned, and no configured product id is read.
     */
    override fun getSkuIds(): List<String> {
        return arrayListOf("com.month.try", "com.month.notry")
    }

    override fun getPageType(): SubscribePlan {
        return SubscribePlan.Normal
    }
}
