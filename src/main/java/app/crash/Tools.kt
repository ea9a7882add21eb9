/*
 * Holds this device's ANDROID_ID, read once when Tools is first loaded and kept for the life of
 * the process.
 */
package app.crash

import android.provider.Settings

object Tools {
    /** Settings.Secure.ANDROID_ID of this device. */
    @JvmField
    val androidId: String? = Settings.Secure.getString(AppUtils.application.contentResolver, Settings.Secure.ANDROID_ID)
}
