/*
 * Keeps the G result plan's SKU choice but reports page type G.
 */
package app.subscribe.plan

import app.subscribe.model.SubscribePlan

class MonthTryGPlan : MonthTryGResultPlan() {
    override fun getPageType(): SubscribePlan {
        return SubscribePlan.G
    }
}
