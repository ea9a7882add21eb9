/*
 * Turns the rating dialog's outcomes into actions and statistics: a high rating opens the store,
 * while a low rating or closing shows the guide dialog. Each outcome reports the same
 * c000_guide_cli event as GuideClickListener, differing only in the paramName3 code.
 */
package rating

import com.dordedex.snapcam.rating.RatingActivity
import app.ui.dialog.RatingDialog
import app.statistics2.StatisticsBean
import app.subscribe.billing.SubscriptionManager
import app.unlock.subscribe.SubscribeManager
import app.crash.AppUtils

class RatingCallback(private val binding: RatingActivity) : RatingDialog.RatingListener {
    override fun onHighRating(posId: Int) {
        binding.jumpToStore()
        // posId maps to a code: 4 or 5 gives 1, 2 or 3 gives 2, and anything else, such as 1 or 0,
        // keeps 3. For example, posId 5 reports "1".
        var mode = 3
        if (posId in 4..5) {
            mode = 1
        } else if (posId in 2..3) {
            mode = 2
        }
        AppUtils.reportStatistics(
            StatisticsBean(
                statID = "c000_guide_cli",
                paramName1 = SubscribeManager.toStatisticCode(SubscriptionManager.refreshStatus()),
                paramName2 = binding.entrance,
                paramName3 = mode.toString(),
                paramName4 = binding.position
            )
        )
    }

    override fun onLowRating(posId: Int) {
        binding.guideDialog.show()
        // Same posId mapping as onHighRating, so a low rating at posId 2 reports "2" while the
        // guide dialog opens.
        var mode = 3
        if (posId in 4..5) {
            mode = 1
        } else if (posId in 2..3) {
            mode = 2
        }
        AppUtils.reportStatistics(
            StatisticsBean(
                statID = "c000_guide_cli",
                paramName1 = SubscribeManager.toStatisticCode(SubscriptionManager.refreshStatus()),
                paramName2 = binding.entrance,
                paramName3 = mode.toString(),
                paramName4 = binding.position
            )
        )
    }

    override fun onClose() {
        binding.guideDialog.show()
        // Closing without rating reports code 4, outside the 1 to 3 range derived from posId.
        AppUtils.reportStatistics(
            StatisticsBean(
                statID = "c000_guide_cli",
                paramName1 = SubscribeManager.toStatisticCode(SubscriptionManager.refreshStatus()),
                paramName2 = binding.entrance,
                paramName3 = "4",
                paramName4 = binding.position
            )
        )
    }
}
