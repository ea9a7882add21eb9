package app.guide.config

import app.crash.CountryUtils
import app.zip.config.model.GuideKZConfig
import com.google.gson.Gson
import kotlin.random.Random

/**
 * Parses guide_kz; an absent value gives the defaults (switcher off). enable is drawn once per
 * parse: true for percent out of 100, taking the entry of this country, else the "ALL" entry.
 */
class GuideConfigParser : ConfigParser<GuideKZConfig> {
    override fun parse(raw: String?): GuideKZConfig {
        val config = Gson().fromJson(raw, GuideKZConfig::class.java) ?: GuideKZConfig()
        val params = config.params.firstOrNull { it.country.equals(CountryUtils.getCountryCode(), ignoreCase = true) }
            ?: config.params.firstOrNull { it.country.equals("ALL", ignoreCase = true) }
        config.enable = Random.nextInt(100) < (params?.percent ?: 0)
        return config
    }
}
