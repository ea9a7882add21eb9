package app.common

import android.app.Activity
import android.content.DialogInterface
import android.app.AlertDialog

/** A title, a message and two buttons; both buttons report to listener with their BUTTON_* code. */
class ConfirmDialog(
    activity: Activity,
    title: String,
    message: String,
    negativeText: String,
    positiveText: String,
    listener: DialogInterface.OnClickListener
) : AlertDialog(activity) {
    init {
        setTitle(title)
        setMessage(message)
        setButton(BUTTON_NEGATIVE, negativeText, listener)
        setButton(BUTTON_POSITIVE, positiveText, listener)
    }
}
