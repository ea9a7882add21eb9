/*
 * Yes/no dialog built from dialog_confirm. Both buttons use one click listener class and are told
 * apart by index: 0 for tv_no and 1 for tv_yes. Pressing back also reports onCancel to the
 * listener.
 */
package app.ui.dialog

import android.app.Activity
import app.base.BaseDialog
import com.dordedex.snapcam.R
import com.dordedex.snapcam.common.CommonTextView
import unnamed.DialogButtonClickListener

class ConfirmDialog(activity: Activity, themeResId: Int, val listener: ConfirmListener) :
    BaseDialog(activity, themeResId, true) {

    init {
        setContentView(R.layout.dialog_confirm)
        findViewById<CommonTextView>(R.id.tv_no).setOnClickListener(DialogButtonClickListener(0, this))
        findViewById<CommonTextView>(R.id.tv_yes).setOnClickListener(DialogButtonClickListener(1, this))
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // onCancel runs after the base back handling.
        listener.onCancel()
    }

    interface ConfirmListener {
        fun onConfirm()
        fun onCancel()
    }
}
