/*
 * Parses a JSON object with numeric-string keys into a map of RespThemeStore responses, then
 * converts seven item categories concurrently with ThemeStoreHelper.convertResponse. Each
 * conversion gets its own entry from the map plus the whole map. When all conversions finish, each
 * result is stored in ThemeStoreHelper.categoryCache and that cache is passed to cacheHolder. Any
 * exception passes null to cacheHolder instead. The function returns true on success and false on
 * failure.
 */
package app.themestore

import com.google.gson.JsonObject
import app.crash.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import theme.response.RespThemeStore
import java.util.HashMap

suspend fun CoroutineScope.formatThemeStoreData(dataJson: JsonObject): Boolean {
    try {
        // Every key must parse as an integer, because a non-numeric key makes toInt throw
        // NumberFormatException, which reaches the catch and returns false. A key missing from the
        // JSON just gives null on the lookups below.
        val dataMap = HashMap<Int?, RespThemeStore>()
        for (entry in dataJson.entrySet()) {
            dataMap[entry.key.toInt()] = ThemeStoreHelper.mGson.fromJson(entry.value,
                    RespThemeStore::class.java)
        }
        // Each async starts in the receiver scope, so the seven conversions can run in parallel,
        // and all of them read the same dataMap.
        val dynamicTemplateTask = async {
            // 动态模板
            ThemeStoreHelper.convertResponse(ItemType.DYNAMIC_TEMPLATE,
                    dataMap[128959], dataMap)
        }
        val stereoscopicStickerTask = async {
            // 立体通栏
            ThemeStoreHelper.convertResponse(ItemType.STEREOSCOPIC_STICKER,
                    dataMap[129065], dataMap)
        }
        val normalFilterTask = async {
            // 普通滤镜
            ThemeStoreHelper.convertResponse(ItemType.NORMAL_FILTER,
                    dataMap[129639], dataMap)
        }
        val artFilterTask = async {
            // 艺术滤镜
            ThemeStoreHelper.convertResponse(ItemType.ART_FILTER,
                    dataMap[129353], dataMap)
        }
        val cartoonFilterTask = async {
            // 卡通滤镜
            ThemeStoreHelper.convertResponse(ItemType.CARTOON_FILTER,
                    dataMap[129509], dataMap)
        }
        val musicTask = async {
            // 配乐
            ThemeStoreHelper.convertResponse(ItemType.MUSIC,
                    dataMap[129273], dataMap)
        }

        val shootEffectTask = async {
            // 拍摄
            ThemeStoreHelper.convertResponse(ItemType.SHOOT_EFFECT,
                    dataMap[129311], dataMap)
        }

        // Waits for every task together, and if any conversion throws, awaitAll rethrows that
        // exception into the catch block.
        awaitAll(dynamicTemplateTask, stereoscopicStickerTask, normalFilterTask, artFilterTask,
                cartoonFilterTask, musicTask, shootEffectTask)

        // The tasks are already complete here, so await returns at once. A null result makes !!
        // throw, which goes to the catch, so categoryCache may be partly filled while cacheHolder
        // gets null.
        ThemeStoreHelper.categoryCache[ItemType.DYNAMIC_TEMPLATE] = dynamicTemplateTask.await()!!
        ThemeStoreHelper.categoryCache[ItemType.STEREOSCOPIC_STICKER] = stereoscopicStickerTask.await()!!
        ThemeStoreHelper.categoryCache[ItemType.NORMAL_FILTER] = normalFilterTask.await()!!
        ThemeStoreHelper.categoryCache[ItemType.ART_FILTER] = artFilterTask.await()!!
        ThemeStoreHelper.categoryCache[ItemType.CARTOON_FILTER] = cartoonFilterTask.await()!!
        ThemeStoreHelper.categoryCache[ItemType.MUSIC] = musicTask.await()!!
        ThemeStoreHelper.categoryCache[ItemType.SHOOT_EFFECT] = shootEffectTask.await()!!
        ThemeStoreHelper.cacheHolder.setValueWithTrace(ThemeStoreHelper.categoryCache)

        Logger.info("ThemeStore", "convert finished - Success")
        return true
    } catch (e: Exception) {
        // On any failure, null goes to cacheHolder in place of the category map.
        ThemeStoreHelper.cacheHolder.setValueWithTrace(null)
        Logger.error("ThemeStore", "convert finished - Failed ${e.message}")
        return false
    }
}
