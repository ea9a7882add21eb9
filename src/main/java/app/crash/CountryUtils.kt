/*
 * Picks a country code from the SIM first, then from the default locale, then from the supported
 * locale list, and finally falls back to US, logging which source decided. The countryCode
 * property and getCountry call getCountryCode again, so the TelephonyManager is read on every
 * access and nothing is cached.
 */
package app.crash

import android.content.Context
import android.telephony.TelephonyManager
import app.base.application
import java.util.Locale

object CountryUtils {

    /**
     * Consulted only when the default locale has a language but no country; the first entry with
     * the same language supplies the country.
     */
    private val SUPPORTED_LOCALES : Array<Locale> = arrayOf(
        Locale.US,
        Locale("ar", "AE"),
        Locale.GERMANY,
        Locale("es", "ES"),
        Locale.FRANCE,
        Locale("hi", "IN"),
        Locale("in", "ID"),
        Locale.ITALY,
        Locale.JAPAN,
        Locale.KOREA,
        Locale("nb", "NO"),
        Locale("nl", "NL"),
        Locale("pl", "PL"),
        Locale("ro", "RO"),
        Locale("ru", "RU"),
        Locale("sv", "SE"),
        Locale("th", "TH"),
        Locale("vi", "VN"),
        Locale("zh", "HK"),
        Locale("tr", "TR"),
        Locale("de", "DE")
    )

    /**
     * 获取国家编码，如CN
     *
     * 什么时候会异常？
     * 1、没插sim卡，且系统语言不是支持的语言
     * 答：不插sim卡，但是系统语言是日本的，这时候由于没有sim语言无法确定到JP，但是系统语言Locale.getDefault().country的结果是JP，因此最终结果是JP
     * 2、没插sim卡，且系统语言是支持的语言
     * 答：不插sim卡，系统语言是法语，最终结果就是FR
     * 3、插了sim卡，且系统语言是支持的语言，两者不一致
     * 答：插的是中国电信的卡，系统语言是日本的，这时候返回CN
     * 4、插了sim卡，且系统语言不是支持的语言
     * 答：插的是印度尼西亚的卡，系统语言是泰语，最终输出就是ID
     * 5、插了sim卡，且系统语言是支持的语言，也一致
     * 答：插的是香港的卡，系统语言是HK，最终输出就是HK
     */
    fun getCountryCode(): String {
        val phone = application.getSystemService(
            Context.TELEPHONY_SERVICE
        ) as TelephonyManager
        // Uppercased with Locale.ROOT, so e.g. "cn" becomes "CN"; without a SIM country the string
        // is empty and the next source is tried.
        val simIso = phone.simCountryIso?.uppercase(Locale.ROOT) ?: ""
        //SIM卡运营商所在国家代码
        if (simIso.isNotEmpty()) {
            Logger.logChunked("countrys", "当前国家（sim卡）：$simIso")
            return simIso
        }
        val locale = Locale.getDefault()
        if (locale.country.isNotEmpty()) {
            Logger.logChunked("countrys", "当前国家（系统语言对应国家）：${locale.country}")
            return locale.country
        }
        // Example: a default locale of "ja" with no country matches Locale.JAPAN and gives JP; a
        // language missing from the list falls through to US.
        val supportedCountry = SUPPORTED_LOCALES.firstOrNull { l: Locale -> l.language == locale.language }
            ?.country ?: ""
        if (supportedCountry.isNotEmpty()) {
            Logger.logChunked("countrys", "当前国家（系统语言对应默认国家）：$supportedCountry")
            return supportedCountry
        }
        Logger.logChunked("countrys", "当前国家（默认国家）：US")
        return "US"
    }

    val countryCode: String
        /**
         * The getter recomputes the code on every read.
         */
        @JvmName("countryCode") get() = getCountryCode()

    fun getCountry(): String = getCountryCode()

}
