package app.unlock

import app.common2.AppHelper
import java.util.concurrent.ConcurrentHashMap

object UnlockConfig {

    /**
     * Uses the same "free_kz" key that UnlockRouter looks up in cache.
     */
    val freeUserConfigs = mapOf(
        "free_kz" to AppHelper()
    )

    /**
     * Read by UnlockRouter under the key "free_kz", which must hold a FreeUserConfig.
     */
    val cache = ConcurrentHashMap<String, Any>()
}
