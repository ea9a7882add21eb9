package app.crash

import android.content.Context
import android.content.SharedPreferences
import app.crash.AppUtils

class SpHelper {

    private var prefs: SharedPreferences? = null

    private val prefsName = "sheep_factory_sp"

    /**
     * Opened on first access, which needs AppUtils.application to be set.
     */
    val prefs2: SharedPreferences get() {
        if (prefs == null) {
            prefs = AppUtils.application
                .getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS or Context.MODE_PRIVATE)
        }
        return prefs!!
    }

    fun putBoolean2(key: String, value: Boolean) {
        prefs2.edit().putBoolean(key, value).apply()
    }

    fun putString3(key: String, value: String) {
        // apply() writes to disk in the background.
        prefs2.edit().putString(key, value).apply()
    }

    companion object {

        private var instance: app.crash.SpHelper? = null

        /**
         * The first caller creates the instance, and the lock lets only one of several concurrent
         * first calls create it.
         */
        fun getInstance() = instance ?: synchronized(SpHelper::class.java) {
            instance ?: SpHelper().also { instance = it }
        }
    }
}
