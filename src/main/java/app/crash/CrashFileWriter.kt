package app.crash

import android.os.Looper
import app.info.ParamsHolder

internal class CrashFileWriter(
    private val timestamp: String,
    private val error: Throwable,
    private val logText: String
) : Runnable {
    /**
     * Runs on its own thread so saving the crash log does not block the crashing thread.
     */
    override fun run() {
        Looper.prepare()
        try {
            val filename = "Crash_v${ParamsHolder.params.versionName}_$timestamp.txt"
            // Uses the cause's message as the notification title, else the error's own message, or "未知崩溃"
            // when neither has a message.
            CrashHandler.saveAndNotify(error.cause?.message ?: error.message ?: "未知崩溃", logText, fileName = filename)
        } catch (e: Exception) {
            Logger.error("error_catch", "保存崩溃本地信息文件失败：${e.message}")
        }
        // Blocks here and keeps this thread alive until its looper quits.
        Looper.loop()
    }
}
