// Stand-in for Umeng's crash SDK (com.umeng.umcrash.UMCrash), which no registry here serves:
// keeps each custom log in memory and writes it to the log.
package com.umeng.umcrash

import android.util.Log

object UMCrash {
    /** Custom logs so far, as (type, text). */
    @JvmField val logs = mutableListOf<Pair<String, String>>()

    @JvmStatic
    fun generateCustomLog(log: String, type: String) {
        synchronized(logs) { logs.add(type to log) }
        Log.w("UMCrash", "$type $log")
    }
}
