/*
 * Loads remote configuration once, in the background, when the object is first touched, and keeps
 * one parsed value per registered key. The init block requests every key of configParsers and
 * retries while the fetch returns null. It then runs each parser over its raw string. configLoaded
 * turns true only after configValues is filled, so readers check that flag before trusting the
 * map.
 */
package app.zip.config

import app.config.ConfigFetcher
import app.crash.Logger
import app.guide.config.ConfigParser
import app.guide.config.GuideConfigParser
import com.dordedex.snapcam.DordedexApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext

object ConfigUtils : CoroutineScope {

    /**
     * The getter builds a fresh SupervisorJob on each access, so each launch gets its own
     * unrelated parent job.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + SupervisorJob()

    /**
     * The keys are also the config names requested from the server. A parser receives null when
     * the fetch failed or the key is missing.
     */
    var configParsers: Map<String, ConfigParser<out Any>> = mapOf(
        "guide_kz" to GuideConfigParser(),
    )

    val configValues = ConcurrentHashMap<String, Any>()

    @Volatile
    var configLoaded = false
    var requestAttempts = 0

    init {
        launch(Dispatchers.IO) {
            val configKeys = configParsers.keys.toList()
            val configFetcher = ConfigFetcher(
                DordedexApplication.serverBaseUrl.trimEnd('/'),
                "YOUR_API_KEY",
                "YOUR_SIGNATURE_KEY",
                "200",
            )
            var rawMStrings: Map<String, String>? = null
            // Try the remote config at most three times in total
            while (rawMStrings == null && requestAttempts < 3) {
                rawMStrings = configFetcher.fetchConfigs(*configKeys.toTypedArray())
                Logger.logChunked("ConfigUtils", "获取配置结束: $rawMStrings")
                requestAttempts++
            }
            // Every key gets a parse call even after three failed fetches, with null as its input.
            configParsers.forEach {
                configValues[it.key] =
                    it.value.parse(
                        rawMStrings?.get(it.key)
                    )
            }
            // This is a volatile write after the map is filled, so a reader that sees true also
            // sees the stored values.
            configLoaded = true
            Logger.logChunked(
                "ConfigUtils",
                "获取配置并转换结束: $configValues",
            )
        }
    }
}
