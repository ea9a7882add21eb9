package app.base

import android.app.Dialog
import android.content.Context

/** A themed dialog that the back key closes only when cancelable. */
open class BaseDialog(context: Context, themeResId: Int, cancelable: Boolean = false) : Dialog(context, themeResId) {
    init {
        setCancelable(cancelable)
    }
}
