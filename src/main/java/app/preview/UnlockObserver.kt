/*
 * Clears the preview model's selections once a subscription unlock succeeds; other unlock types
 * and failed unlocks leave the selections as they are.
 */
package app.preview

import androidx.lifecycle.Observer
import app.unlock.model.UnlockResult
import app.unlock.model.UnlockType
import com.dordedex.snapcam.preview.PreviewActivity

class UnlockObserver(private val activity: PreviewActivity) : Observer<UnlockResult> {
    override fun onChanged(unlockResult: UnlockResult) {
        if (unlockResult.unlockType == UnlockType.Unlock_Subscribe) {
            if (unlockResult.isUnlock) {
                activity.previewViewModel.clearSelections()
            }
        }
    }
}
