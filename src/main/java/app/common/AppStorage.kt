package app.common

import app.crash.AppUtils

/** The app's package name, also the key it stores and reports itself under. */
object AppStorage {
    val packageName: String get() = AppUtils.application.packageName

    val storageKey: String get() = packageName
}
