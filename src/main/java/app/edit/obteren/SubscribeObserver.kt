/*
 * Clears the editor's feature selections when a subscription unlock succeeds; other unlock types
 * and failed results are ignored.
 */
package app.edit.obteren

import androidx.lifecycle.Observer
import com.dordedex.snapcam.edit.EditActivity
import app.unlock.model.UnlockResult
import app.unlock.model.UnlockType

class SubscribeObserver(val activity: EditActivity) : Observer<Any?> {

    override fun onChanged(it: Any?) {
        // Unchecked cast: any value other than an UnlockResult throws.
        val result = it as UnlockResult
        if (result.unlockType == UnlockType.Unlock_Subscribe && result.isUnlock) {
            // clear selections once the subscription is unlocked
            activity.viewModel.clearSelections()
        }
    }

}
