/*
 * Supplies a coroutine scope on the IO dispatcher and a lazily computed device id. The id is read
 * from shared preferences. If it is missing, it comes from Firebase Installations or a random UUID
 * and is saved for later runs.
 */
package app.crash

import com.google.firebase.installations.FirebaseInstallations
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

internal object CrashScope : CoroutineScope {
    override val coroutineContext: CoroutineContext
        get() {
            // The getter builds a new SupervisorJob on each access, so coroutines launched at
            // different times share no parent job.
            return Dispatchers.IO.plus(SupervisorJob())
        }

    internal val guid: String by lazy {
        val savedGuid = SpHelper.getInstance().prefs.getString("InSnap_GUID", null)
        val guid = savedGuid ?: try {
            // Reading result from a task that isn't complete throws, and the catch then falls back
            // to a random UUID.
            FirebaseInstallations.getInstance().id.result ?: UUID.randomUUID().toString()
        } catch (e: Exception) {
            UUID.randomUUID().toString()
        }
        Logger.info("GuidUtils", "guid = $guid")
        if (savedGuid == null) {
            Logger.info("GuidUtils", "开始保存guid")
            SpHelper.getInstance().putString("InSnap_GUID", guid)
            Logger.info("GuidUtils", "内部保存文件 插入guid成功")
        }
        guid
    }
}
