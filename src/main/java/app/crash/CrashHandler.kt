/*
 * Handles uncaught exceptions by building a text report with time, version, thread, message and
 * one line per stack frame, then logging it, posting a toast, and starting a thread that runs
 * CrashFileWriter. It then sleeps three seconds and kills the process. CrashFileWriter calls back
 * into saveAndNotify, which writes the report into error_log under the app's external Documents
 * folder. It then posts a high-importance notification, and tapping it opens that file as plain
 * text.
 */
package app.crash

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import app.info.ParamsHolder
import app.crash.AppUtils
import app.task.TaskExecutor
import java.io.File
import java.io.OutputStreamWriter

object CrashHandler : Thread.UncaughtExceptionHandler {

    internal fun saveAndNotify(crashReason: String, logText: String, fileName: String) {
        val crashFile = File(AppUtils.application.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "error_log")
        // Creates error_log, and any missing parent folders, the first time a crash is saved.
        if (!crashFile.exists()) {
            crashFile.mkdirs()
        }
        val writer = File(crashFile, fileName)
        val fos = AppUtils.application.contentResolver.openOutputStream(Uri.fromFile(writer), "w")
        // use closes the writer, and with it the stream from the content resolver, even if writing
        // throws.
        OutputStreamWriter(fos).use { outputStream ->
            outputStream.write(logText)
            outputStream.flush()
        }
        // Success is logged only when the file has content after the write.
        if (writer.length() > 0) {
            Logger.info("error_catch", "保存崩溃本地信息文件成功：${writer.absolutePath}")
        }
        val notifyManager =
            AppUtils.application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist from Android 8.0, and the lookup means the error_catch
        // channel is created once and then reused on later crashes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notifyManager.getNotificationChannel("error_catch") == null) {
                val channel =
                    NotificationChannel("error_catch", "sheep-core", NotificationManager.IMPORTANCE_HIGH)
                notifyManager.createNotificationChannel(channel)
            }
        }
        val builder = NotificationCompat.Builder(AppUtils.application, "error_catch")
            .setTicker("发生崩溃")
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    AppUtils.application, 1001, Intent(Intent.ACTION_VIEW).apply {
                        // From Android 7.0, file URIs can't be handed to another app, so a
                        // FileProvider content URI under the authority "<package>.fileprovider" is
                        // used instead.
                        val fileUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // throws if the params were never initialized
                            ParamsHolder.params
                            FileProvider.getUriForFile(
                                AppUtils.application,
                                "${AppUtils.application.packageName}.fileprovider",
                                writer
                            )
                        } else {
                            Uri.fromFile(writer)
                        }
                        addCategory(Intent.CATEGORY_DEFAULT)
                        // NEW_TASK is needed because the viewer is started from the application
                        // context, and the read grant lets it open the content URI.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        setDataAndType(fileUri, "text/plain")
                    }, PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
        builder.setStyle(
            NotificationCompat.BigTextStyle()
                .setBigContentTitle(crashReason)
                .bigText("崩溃文件：" + writer.absolutePath)
        )
        // The id is the current time in milliseconds cut to an Int, so crashes at different
        // moments usually get separate notifications instead of replacing one.
        notifyManager.notify(System.currentTimeMillis().toInt(), builder.build())
        Logger.info("error_catch", "发送崩溃通知")
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        // The same formatted time also goes into the crash file's name.
        val nowTimeString = TimeFormat.formatTime(System.currentTimeMillis())
        // trimMargin drops the indentation up to each leading bar, so every report line starts at
        // column zero.
        val crashInfo = """
            |发生崩溃：
            |时间：$nowTimeString
            |版本号：${ParamsHolder.params.versionCode}
            |版本名：${ParamsHolder.params.versionName}
            |线程：${t.name}
            |错误原因：
            |${e.message}
            |错误信息：
            |${e.stackTrace.joinToString("\n")}
        """.trimMargin()
        Logger.error(
            "error_catch",
            crashInfo
        )
        TaskExecutor.postOnMain(CrashToastAction(e))
        // Saving runs on its own thread, which prepares a Looper before writing.
        Thread(
            CrashFileWriter(
                timestamp = nowTimeString,
                error = e,
                logText = crashInfo
            )
        ).start()
        // Holds the crashing thread for 3 s so the toast and the writer thread get a chance to run
        // before the process is ended.
        Thread.sleep(3000)
        // Ends the process, so control never goes back to the crashed thread.
        android.os.Process.killProcess(android.os.Process.myPid())
    }
}
