package app.text

import android.util.DisplayMetrics
import app.crash.AppUtils

/** Small text and display helpers. */
object AppResources {
    @JvmStatic
    fun newBuilder(start: String): StringBuilder = StringBuilder(start)

    /** The parts joined in order, e.g. ("1.3.0", 13, "") gives "1.3.013". */
    @JvmStatic
    fun appendAndBuild(vararg parts: Any?): String = parts.joinToString("")

    @JvmStatic
    fun concat(vararg parts: Any?): String = parts.joinToString("")

    /** The application's display metrics; the name only says where they come from. */
    @JvmStatic
    fun getDisplayMetrics(source: String): DisplayMetrics = AppUtils.application.resources.displayMetrics
}
