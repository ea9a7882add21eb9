/*
 * Shows a long toast with the crash message when invoked.
 */
package app.crash

import android.widget.Toast
import app.crash.AppUtils

internal class CrashToastAction(private val e: Throwable) : () -> Unit {
    override fun invoke() {
        Toast.makeText(AppUtils.application, "发生崩溃：" + e.message, Toast.LENGTH_LONG).show()
    }
}
