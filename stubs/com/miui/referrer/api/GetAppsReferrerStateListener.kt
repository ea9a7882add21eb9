// Stand-in for the listener type of Xiaomi's GetApps install-referrer library, which no registry
// here serves. AppsFlyer's SDK names this type and fails to load on the JVM without it; the client
// class is left absent, so the SDK finds no GetApps store and skips that referrer.
package com.miui.referrer.api

interface GetAppsReferrerStateListener {
    fun onGetAppsReferrerSetupFinished(responseCode: Int)

    fun onGetAppsServiceDisconnected()
}
