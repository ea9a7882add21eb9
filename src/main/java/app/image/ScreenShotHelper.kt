package app.image

import app.covertoast.ToastRecords

/**
 * Holds the page listener that ActivityEndTracker sets while the app is in the foreground.
 */
object ScreenShotHelper {
    @Volatile
    var listener: ToastRecords? = null
}
