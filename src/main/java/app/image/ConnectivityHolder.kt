/*
 * Kotlin's default lazy is synchronized, so concurrent first reads all get the same instance from
 * the application context.
 */
package app.image

import android.content.Context
import android.net.ConnectivityManager
import app.crash.AppUtils

/**
 * The app's ConnectivityManager, looked up once.
 */
object ConnectivityHolder {
    val connectivityManager: ConnectivityManager by lazy {
        AppUtils.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }
}
