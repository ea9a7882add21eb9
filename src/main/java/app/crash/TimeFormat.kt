package app.crash

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object TimeFormat {
    /** Epoch millis as "yyyy-MM-dd HH:mm:ss". */
    fun format(time: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(time))

    /** Epoch millis as "yyyyMMdd_HHmmss", fit for a file name. */
    fun formatTime(time: Long): String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(time))
}

/** True when these epoch millis fall on today's date in the default time zone. */
val Long.isToday: Boolean
    get() {
        val day = Calendar.getInstance().apply { timeInMillis = this@isToday }
        val now = Calendar.getInstance()
        return day.get(Calendar.YEAR) == now.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
    }
