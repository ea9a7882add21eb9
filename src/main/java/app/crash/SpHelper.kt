/*
 * Wraps the SharedPreferences file sheep_factory_sp, which is opened on first access and cached.
 * Every accessor returns that same cached object. The companion creates a single SpHelper on the
 * first getInstance call, and the put methods write through apply, so they return before the
 * change reaches disk.
 */
package app.crash

import android.content.Context
import android.content.SharedPreferences
import app.crash.AppUtils

class SpHelper {

    private var sp: SharedPreferences? = null

    private val prefsName = "sheep_factory_sp"

    val prefs: SharedPreferences get() {
        if (sp == null) {
            sp = AppUtils.application
                .getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS or Context.MODE_PRIVATE)
        }
        return sp!!
    }

    val preferences: SharedPreferences get() = prefs

    fun preferences(): SharedPreferences = prefs

    fun getSharedPreferences(): SharedPreferences = prefs

    fun putBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    fun putString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    companion object {

        private var helper: app.crash.SpHelper? = null

        /**
         * The outer check skips the lock once the helper exists. The inner check stops two threads
         * that both saw null from each building an instance.
         */
        fun getInstance() = helper ?: synchronized(SpHelper::class.java) {
            helper ?: SpHelper().also { helper = it }
        }

        val instance: SpHelper
            @JvmName("instance") get() = getInstance()
    }
}
