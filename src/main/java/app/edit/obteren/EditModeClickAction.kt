/*
 * Click handler that opens the subscribe unlock flow for the feature held in the current
 * selection. Only the first selection entry's key is considered. Art, filter, sticker and dynamic
 * each map to their own enter type for tracking. Any other feature, or an empty or null selection,
 * does nothing.
 */
package app.edit.obteren

import android.view.View
import app.common.EnterTracker
import g.h.a.k.editor.EditFeature
import app.unlock.UnlockRouter
import app.unlock.model.UnlockParam
import app.unlock.model.UnlockType
import com.dordedex.snapcam.edit.EditActivity

class EditModeClickAction(val activity: EditActivity) : (View) -> Unit {
    override fun invoke(v: View) {
        // Every branch uses the same subscribe unlock type, so only the enter type differs between
        // features.
        val unlockType = UnlockType.Unlock_Subscribe
        activity.viewModel.selectionState.value?.run {
            // A map with several entries is decided by its first entry alone. For example, if
            // filter comes first, the EditNormal enter type is used whatever follows.
            entries.firstOrNull()?.key?.run {
                when (this) {
                    // Art selections are tracked as EditObteren rather than under an art-named
                    // enter type.
                    EditFeature.ART -> {
                        UnlockRouter.unlock(
                            activity,
                            UnlockParam(unlockType, EnterTracker.EnterType.EditObteren)
                        )
                    }

                    EditFeature.FILTER -> {
                        UnlockRouter.unlock(
                            activity,
                            UnlockParam(unlockType, EnterTracker.EnterType.EditNormal)
                        )
                    }

                    EditFeature.STICKER -> {
                        UnlockRouter.unlock(
                            activity,
                            UnlockParam(unlockType, EnterTracker.EnterType.EditSticker)
                        )
                    }

                    EditFeature.DYNAMIC -> {
                        UnlockRouter.unlock(
                            activity,
                            UnlockParam(unlockType, EnterTracker.EnterType.EditDynamic)
                        )
                    }

                    else -> {
                    }
                }
            }
        }
    }
}
