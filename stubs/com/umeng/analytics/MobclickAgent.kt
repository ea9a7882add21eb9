// Stand-in for Umeng's analytics SDK (com.umeng.analytics.MobclickAgent), which no registry here
// serves: keeps each custom event in memory and writes it to the log.
package com.umeng.analytics

import android.content.Context
import android.util.Log

object MobclickAgent {
    /** Events logged so far, as (event id, parameters). */
    @JvmField val events = mutableListOf<Pair<String, Map<String, String?>>>()

    @JvmStatic
    fun onEvent(context: Context?, eventId: String, map: Map<String, String?>) {
        synchronized(events) { events.add(eventId to map) }
        Log.i("MobclickAgent", "$eventId $map")
    }
}
