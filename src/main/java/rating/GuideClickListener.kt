/*
 * Handles the exit dialog on the rating screen: cancelling reopens the guide dialog and confirming
 * sends the user to the store. Either choice then reports a c000_guide_cli event carrying the
 * subscription status code and the host's entrance and position.
 */
package rating

import com.dordedex.snapcam.rating.RatingActivity
import app.ui.dialog.ExitDialog
import app.statistics2.StatisticsBean
import app.subscribe.billing.SubscriptionManager
import app.unlock.subscribe.SubscribeManager
import app.crash.AppUtils

class GuideClickListener(private val binding: RatingActivity) : ExitDialog.ExitListener {
    override fun onCancel() {
        binding.guideDialog.show()
        // paramName3 marks the choice: 6 for cancel here and 5 for confirm, alongside codes 1 to 4
        // that RatingCallback sends under the same statID.
        AppUtils.reportStatistics(
            StatisticsBean(
                statID = "c000_guide_cli",
                paramName1 = SubscribeManager.toStatisticCode(SubscriptionManager.refreshStatus()),
                paramName2 = binding.entrance,
                paramName3 = "6",
                paramName4 = binding.position
            )
        )
    }

    override fun onConfirm() {
        binding.jumpToStore()
        AppUtils.reportStatistics(
            StatisticsBean(
                statID = "c000_guide_cli",
                paramName1 = SubscribeManager.toStatisticCode(SubscriptionManager.refreshStatus()),
                paramName2 = binding.entrance,
                paramName3 = "5",
                paramName4 = binding.position
            )
        )
    }
}
