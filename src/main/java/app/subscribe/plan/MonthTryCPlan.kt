/*
 * Keeps the C result plan's SKU choice but reports page type C.
 */
package app.subscribe.plan

import app.subscribe.model.SubscribePlan

class MonthTryCPlan: MonthTryCResultPlan() {
    override fun getPageType(): SubscribePlan {
        return SubscribePlan.C
    }
}
