/*
 * When the dialog it listens to appears, the host activity's own dialog is dismissed if it is
 * still showing.
 */
package rating

import android.content.DialogInterface
import com.dordedex.snapcam.rating.RatingActivity

class DialogShowListener(private val host: RatingActivity) : DialogInterface.OnShowListener {
    override fun onShow(dialog: DialogInterface) {
        if (host.dialog.isShowing) {
            host.dialog.dismiss()
        }
    }
}
