/*
 * Yes/no dialog built from dialog_exit. Both buttons share DialogActionClickListener and are told
 * apart by index: 0 for tv_no and 1 for tv_yes. The back key also reports onCancel to the
 * listener.
 */
package app.ui.dialog

import android.app.Activity
import app.base.BaseDialog
import com.dordedex.snapcam.R
import com.dordedex.snapcam.common.CommonTextView
import unnamed.DialogActionClickListener

class ExitDialog(activity: Activity, themeResId: Int, val listener: ExitListener) :
    BaseDialog(activity, themeResId, true) {

    init {
        setContentView(R.layout.dialog_exit)
        findViewById<CommonTextView>(R.id.tv_no).setOnClickListener(DialogActionClickListener(0, this))
        findViewById<CommonTextView>(R.id.tv_yes).setOnClickListener(DialogActionClickListener(1, this))
    }

    override fun onBackPressed() {
        super.onBackPressed()
        listener.onCancel()
    }

    interface ExitListener {
        fun onConfirm()
        fun onCancel()
    }
}
