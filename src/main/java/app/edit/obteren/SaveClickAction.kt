/*
 * Save button handler. It always records a save-click event, then either starts the output screen
 * or sends the user to the subscribe unlock flow. Saving is allowed when nothing is selected or
 * the user is subscribed. Before starting the output screen, it records which art and filter
 * layers were in use.
 */
package app.edit.obteren

import android.content.Intent
import android.view.View
import app.art.edit.filter.getAttachTag
import app.common.EnterTracker
import app.statistics2.StatisticsBean
import app.unlock.UnlockRouter
import app.unlock.model.UnlockParam
import app.unlock.model.UnlockType
import app.crash.AppUtils
import com.dordedex.snapcam.edit.EditActivity
import com.dordedex.snapcam.edit.output.VideoOutputActivity

class SaveClickAction(val activity: EditActivity) : (View) -> Unit {
    override fun invoke(v: View) {
        AppUtils.trackEvent(StatisticsBean("c000_edit_save"))
        // A null or empty selection is enough to allow saving, even without a subscription.
        val canSave =
            activity.viewModel.selectionState.value.isNullOrEmpty() || UnlockRouter.isSubscribed()
        if (canSave) {
            val artViewModel = activity.artViewModel
            // With no art layer or no attach tag, the tag falls back to an empty string before its
            // prefix is removed.
            val artTag = artViewModel.getLayerList().firstOrNull()?.run {
                getAttachTag()
            }.orEmpty()
            val result = artViewModel.removeTagPrefix(artTag)
            val filterViewModel = activity.filterViewModel
            // The filter tag likewise falls back to empty when there are no filter layers.
            val previewTag =
                filterViewModel.getFilterLayers().firstOrNull()?.tag.orEmpty()
            val position = filterViewModel.stripTagPrefix(previewTag)
            // The event's tab comes from the art tag and its position from the filter tag, both
            // with their prefixes removed.
            AppUtils.trackEvent(StatisticsBean("a000_edit_save", tab = result, position = position))
            val intent = Intent(
                activity,
                VideoOutputActivity::class.java
            )
            activity.startActivityForResult(intent, 32)
        } else {
            // Blocked saves go to unlock with the EditTemplate enter type.
            UnlockRouter.unlock(
                activity,
                UnlockParam(UnlockType.Unlock_Subscribe, EnterTracker.EnterType.EditTemplate)
            )
        }
    }
}
