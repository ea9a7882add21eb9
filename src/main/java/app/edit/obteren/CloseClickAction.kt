/*
 * Click handler that closes the edit activity.
 */
package app.edit.obteren

import android.view.View
import com.dordedex.snapcam.edit.EditActivity

class CloseClickAction(val activity: EditActivity) : (View) -> Unit {
    override fun invoke(v: View) {
        activity.finish()
    }
}
