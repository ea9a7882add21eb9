/*
 * Callable action that finishes the given edit activity.
 */
package app.edit.obteren

import com.dordedex.snapcam.edit.EditActivity

class FinishActivityAction(val activity: EditActivity) : () -> Unit {

    override fun invoke() {
        activity.finish()
    }
}
