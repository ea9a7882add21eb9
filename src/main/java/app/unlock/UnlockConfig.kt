/*
 * Fetches remote config strings by the names in freeUserConfigs, parses each with Gson into its
 * mapped class, and keeps the parsed objects in a concurrent cache that UnlockRouter reads.
 */
package app.unlock

import app.config.ConfigFetcher
import app.ralsatec.FreeUserConfig
import com.google.gson.Gson
import java.util.concurrent.ConcurrentHashMap

object UnlockConfig {

    val freeUserConfigs = mapOf(
        "free_kz" to FreeUserConfig::class.java
    )

    val cache = ConcurrentHashMap<String, Any>()

    /**
     * Fetches the configs above and stores each non-empty one, parsed, in cache.
     */
    fun load(fetcher: ConfigFetcher) {
        // A null result from the fetcher leaves the cache unchanged.
        val values = fetcher.fetchConfigs(*freeUserConfigs.keys.toTypedArray()) ?: return
        freeUserConfigs.forEach { (name, type) ->
            val value = values[name]
            if (!value.isNullOrEmpty()) cache[name] = Gson().fromJson(value, type)
        }
    }
}
