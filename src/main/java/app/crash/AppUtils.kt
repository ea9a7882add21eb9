/*
 * Holds app-wide helpers: the Application reference, reading the install record that
 * InstallRecorder writes, HMAC and AES-GCM helpers, file and window helpers, a shared click
 * debounce, and the statistics upload path. Statistics rows go through a ContentResolver at
 * getContentUri. isUploadAllowed inserts them and reportStats posts them through
 * RequestDispatcher; hasAllRecords then deletes sent rows or updateRecordStatus changes their
 * status. cacheFailedRecords stores unsent ones with status 2, and loadPendingRecords reads back
 * rows whose status is not 1. Every member that touches context needs it assigned first, since it
 * is lateinit; many functions are aliases of one implementation.
 */
package app.crash

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.SystemClock
import android.util.Base64
import android.view.View
import android.view.WindowManager
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import android.content.ContentValues
import android.net.Uri
import app.callback.ReportCallback
import app.http.AttributionTracker
import app.http.DelegatingListener
import app.http.model.StatisticsRecord
import app.http.request.HttpRequest
import app.http.request.RequestDispatcher
import app.http.request.ResponseHandler
import app.http.request.RetryRequest
import app.statistics2.StatisticsBean
import com.galnovel.statistics.db.DatabaseProvider
import org.json.JSONArray
import org.json.JSONObject
import stats.upload.UploadWorker

object AppUtils {

    /**
     * The running Application; DordedexApplication.onCreate sets it (AppUtils.application = this)
     * before anything else reads it.
     */
    lateinit var context: Context

    /**
     * Shares the context backing field; the getter casts, so it throws ClassCastException if
     * context holds a Context that is not an Application.
     */
    var application: Application
        get() = context as Application
        set(value) {
            context = value
        }

    fun application(): Application = application

    /**
     * Renamed on the JVM because the application property already compiles to getApplication();
     * getContext and getAppContext below are renamed for the same reason.
     */
    @JvmName("applicationValue")
    fun getApplication(): Application = application

    fun getApp(): Application = application

    @JvmName("contextValue")
    fun getContext(): Context = context

    val appContext: Context get() = context

    fun appContext(): Context = context

    @JvmName("appContextValue")
    fun getAppContext(): Context = context

    /**
     * 加载安装时间信息
     */
    fun loadInstallInfo(): Map<String, String> {
        // The record InstallRecorder writes on first run, with k_it (install time in ms) and k_fv
        // (first installed versionCode) as decimal text.
        val file = File(application.filesDir, "iifn.info")
        // A missing, empty, non-regular or non-writable file gives an empty map instead of an
        // exception.
        if (!file.exists() || !file.isFile || file.length() == 0L || !file.canWrite()) {
            Logger.logWarn("AppUtils", "没有查到安装时相关信息（没有找到${file.absolutePath}文件）")
            return emptyMap()
        }
        val fis = FileInputStream(file)
        val ois = ObjectInputStream(fis)
        // Unchecked cast: any Map passes here, and a value that is not a String fails only when it
        // is read as one.
        val map: MutableMap<String, String> = ois.readObject() as MutableMap<String, String>
        ois.close()
        return map
    }

    /**
     * 获取首次安装时间，如果没有首次安装时间则使用当前时间吧
     */
    fun installTime(): Long {
        // Example: with no record file the map is empty, so the current time is returned; a k_it
        // that is not a number throws NumberFormatException.
        return loadInstallInfo()["k_it"]?.toLong() ?: System.currentTimeMillis()
    }

    /**
     * 读取设备唯一标识符号
     */
    fun getDeviceIdentifier(): String {
        return CrashScope.guid
    }

    /** True for null and for an empty text. */
    @JvmStatic
    fun isEmpty(obj: Any?): Boolean = obj == null || obj.toString().isEmpty()

    @JvmStatic
    fun isAvailable(context: Context?): Boolean = context != null

    @JvmStatic
    fun isSwitchOn(switch: Boolean?): Boolean = switch == true

    /** The attribution prefs ("af_use_info") that AttributionTracker reads back. */
    @JvmStatic
    fun getPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences("af_use_info", Context.MODE_MULTI_PROCESS)

    /** ConnectivityManager.TYPE_* of the active network, -1 without one. */
    @JvmStatic
    fun getNetworkType(context: Context): Int {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is null when there is no active network, which gives -1.
        return manager.activeNetworkInfo?.type ?: -1
    }

    /** "yyyy-MM-dd HH:mm:ss", null when the text is missing or doesn't parse. */
    @JvmStatic
    fun parseDate(text: String?): Date? = try {
        // A null text parses "", which throws ParseException and returns null; a new formatter per
        // call means none is shared between threads.
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(text ?: "")
    } catch (e: Exception) {
        null
    }

    @JvmStatic
    fun getBytesUtf8(text: String?): ByteArray? = text?.toByteArray(Charsets.UTF_8)

    @JvmStatic
    fun decodeKey(key: String?): ByteArray? = getBytesUtf8(key)

    fun toBytes(text: String): ByteArray = text.toByteArray(Charsets.UTF_8)

    /** HMAC-SHA256 of data keyed by key. */
    @JvmStatic
    fun digest(key: String, data: String): ByteArray {
        // A new Mac per call; the HMAC-SHA256 result is always 32 bytes.
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(toBytes(key), "HmacSHA256"))
        return mac.doFinal(toBytes(data))
    }

    @JvmStatic
    fun sign(secret: String, data: String): ByteArray = digest(secret, data)

    /**
     * AES-256-GCM: the key is SHA-256 of key's UTF-8 bytes; the result is Base64 (NO_WRAP) of a
     * random 12-byte IV followed by the ciphertext and its 16-byte tag.
     */
    fun encryptGCM(plain: String, key: String): String {
        // A fresh random IV per call, so the same plaintext and key give a different output each
        // time.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = gcmCipher(Cipher.ENCRYPT_MODE, key, iv)
        // Example: a 5-byte plaintext gives 12 + 5 + 16 = 33 bytes, which Base64 encodes as 44
        // characters.
        return Base64.encodeToString(iv + cipher.doFinal(toBytes(plain)), Base64.NO_WRAP)
    }

    /** The reverse of [encryptGCM]. */
    fun decryptGCM(data: String, key: String): String {
        val raw = Base64.decode(data, Base64.NO_WRAP)
        // The first 12 bytes are the IV and the rest is ciphertext plus tag; doFinal throws
        // AEADBadTagException when the key or data don't match.
        val cipher = gcmCipher(Cipher.DECRYPT_MODE, key, raw.copyOfRange(0, 12))
        return String(cipher.doFinal(raw, 12, raw.size - 12), Charsets.UTF_8)
    }

    fun encrypt(plain: String, key: String): String? = encryptGCM(plain, key)

    private fun gcmCipher(mode: Int, key: String, iv: ByteArray): Cipher {
        // SHA-256 turns any key text into 32 bytes, which selects AES-256; the 128-bit tag length
        // matches the 16-byte tag that encryptGCM appends.
        val secret = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(toBytes(key)), "AES")
        return Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, secret, GCMParameterSpec(128, iv)) }
    }

    /** The file's text, null when it can't be read. */
    fun readFile(path: String): String? = try {
        File(path).readText()
    } catch (e: Exception) {
        null
    }

    fun writeBytesToFile(bytes: ByteArray, path: String) {
        val file = File(path)
        // Creates missing parent directories; an existing file is overwritten.
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
    }

    fun deleteFile(path: String): Boolean = File(path).delete()

    fun deleteDirectory(path: String): Boolean = File(path).deleteRecursively()

    /** A copy made by serializing the object and reading it back. */
    fun deepCopy(obj: Serializable?): Any? {
        if (obj == null) return null
        // Every object reachable from obj must be Serializable, or writeObject throws
        // NotSerializableException.
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).use { out -> out.writeObject(obj) } }
        return ObjectInputStream(ByteArrayInputStream(bytes.toByteArray())).use { it.readObject() }
    }

    /**
     * Kotlin's default lazy is synchronized, so the initializer runs at most once across threads.
     */
    fun <T> lazyInit(initializer: () -> T): Lazy<T> = lazy(initializer)

    fun <T> createLazy(initializer: () -> T): Lazy<T> = lazy(initializer)

    /** Content drawn under a transparent status bar; call before super.onCreate. */
    fun setTransparentStatusBar(activity: Activity) {
        activity.window.apply {
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = Color.TRANSPARENT
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
    }

    fun setImmersiveStatusBar(activity: Activity) = setTransparentStatusBar(activity)

    fun applyImmersiveStatusBar(activity: Activity) = setTransparentStatusBar(activity)

    fun enableFullScreen(activity: Activity) = setTransparentStatusBar(activity)

    fun beforeCreate(activity: Activity) = setTransparentStatusBar(activity)

    fun setupWindow(activity: Activity) = setTransparentStatusBar(activity)

    fun getStatusBarHeight(activity: Activity): Int {
        val id = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        // 0 when the platform has no such dimension resource.
        return if (id > 0) activity.resources.getDimensionPixelSize(id) else 0
    }

    /** Time of the last click let through by [setOnSingleClickListener]. */
    private var lastClickTime = 0L

    /** Sets a click listener that drops a click coming within 500 ms of the last one. */
    @JvmStatic
    fun setOnSingleClickListener(view: View, listener: View.OnClickListener) {
        // lastClickTime is one field for all views, so a click on any debounced view within 500 ms
        // of a click passed on another view is dropped too.
        view.setOnClickListener {
            val now = SystemClock.elapsedRealtime()
            // Only clicks that pass move lastClickTime; e.g. clicks at 1000, 1300 and 1600 ms
            // pass, drop and pass, since 1600 is 600 ms after 1000.
            if (now - lastClickTime >= 500L) {
                lastClickTime = now
                listener.onClick(it)
            }
        }
    }

    fun setOnSingleClick(view: View, listener: View.OnClickListener) = setOnSingleClickListener(view, listener)

    /**
     * The Kotlin lambda is converted to a View.OnClickListener.
     */
    fun setOnClick(view: View, listener: (View) -> Unit) = setOnSingleClickListener(view, listener)

    /**
     * A member extension, callable only where AppUtils is an implicit receiver, such as inside
     * with(AppUtils).
     */
    fun View.setOnClick(listener: View.OnClickListener) = setOnSingleClickListener(this, listener)

    fun bindClick(view: View, listener: View.OnClickListener) = setOnSingleClickListener(view, listener)

    fun setOnViewClick(view: View, listener: View.OnClickListener) = setOnSingleClickListener(view, listener)

    fun setClickListener(view: View, listener: View.OnClickListener) = setOnSingleClickListener(view, listener)

    fun setClick(view: View, listener: View.OnClickListener) = setOnSingleClickListener(view, listener)

    fun setDebouncedClick(view: View, listener: View.OnClickListener) = setOnSingleClickListener(view, listener)

    fun onClick(view: View, listener: View.OnClickListener) = setOnSingleClickListener(view, listener)

    // --- statistics upload (H2) ---
    /** The rows of statistics.db, through DatabaseProvider under the authority the manifest gives it. */
    @JvmStatic
    fun getContentUri(): Uri = Uri.parse("content://" + DatabaseProvider.resolveAuthority(context) + "/report")

    /**
     * Maps a record to the provider's columns; the timestamp is stored as text and parsed back
     * with toLong in loadPendingRecords.
     */
    private fun values(record: StatisticsRecord, status: Int) = ContentValues().apply {
        put("_id", record.id)
        put("status", status)
        put("protocol", record.protocol)
        put("json", record.json)
        put("timestamp", record.timestamp.toString())
    }

    /** Stores the records before their upload; true when every one was written. */
    @JvmStatic
    fun isUploadAllowed(records: ArrayList<StatisticsRecord>): Boolean = try {
        // all stops at the first insert that returns null, so later records are not inserted; e.g.
        // with three records and a failing second insert, only the first is stored and the result
        // is false.
        records.all { context.contentResolver.insert(getContentUri(), values(it, it.status)) != null }
    } catch (e: Exception) {
        false
    }

    /**
     * Posts the events as one JSON array to the statistics server, retried by RequestDispatcher;
     * stored tells whether the records are already in statistics.db.
     */
    @JvmStatic
    fun reportStats(stored: Boolean, records: ArrayList<StatisticsRecord>, jsons: ArrayList<JSONObject>,
                    ids: String, callback: ReportCallback) {
        // records must not be empty: records[0] supplies the protocol for the URL path, and an
        // empty list throws IndexOutOfBoundsException before anything is sent.
        val url = AttributionTracker.getInstance().serverUrl + "stats/" + records[0].protocol
        val handler = ResponseHandler(DelegatingListener(records, callback))
        // The request runs on the dispatcher's executor, so this returns before any response; the
        // outcome reaches callback through DelegatingListener.
        RequestDispatcher.instance.executor.execute(
            RetryRequest(stored, records, url, ids, JSONArray(jsons).toString(), "POST", HttpRequest(), handler))
    }

    /** Deletes the sent rows; true when all of them were removed. */
    @JvmStatic
    fun hasAllRecords(ids: Array<String>): Boolean = try {
        // Sums deleted rows over the ids; e.g. three ids with one row already gone give 2, not 3,
        // so false, and a repeated id deletes 0 the second time.
        ids.sumOf { context.contentResolver.delete(getContentUri(), "_id=?", arrayOf(it)) } == ids.size
    } catch (e: Exception) {
        false
    }

    @JvmStatic
    fun updateRecordStatus(ids: Array<String>, status: Int) {
        val values = ContentValues().apply { put("status", status) }
        try {
            // An exception ends the loop, leaving the remaining ids unchanged.
            ids.forEach { context.contentResolver.update(getContentUri(), values, "_id=?", arrayOf(it)) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** Keeps records that were neither stored nor sent, marked failed (2), for the next resend. */
    @JvmStatic
    fun cacheFailedRecords(records: ArrayList<StatisticsRecord>) {
        try {
            // Status 2 is written whatever each record's own status is.
            records.forEach { context.contentResolver.insert(getContentUri(), values(it, 2)) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** The stored records of a protocol not yet sent (status other than 1), oldest first. */
    @JvmStatic
    fun loadPendingRecords(protocol: Int): ArrayList<StatisticsRecord> {
        val list = ArrayList<StatisticsRecord>()
        try {
            // Rows with status 1 are left out; a null cursor leaves the list empty.
            context.contentResolver.query(getContentUri(), null, "protocol=? AND status!=?",
                arrayOf(protocol.toString(), "1"), "timestamp")?.use { c ->
                while (c.moveToNext()) {
                    list.add(StatisticsRecord().apply {
                        id = c.getString(c.getColumnIndexOrThrow("_id"))
                        status = c.getInt(c.getColumnIndexOrThrow("status"))
                        this.protocol = c.getInt(c.getColumnIndexOrThrow("protocol"))
                        json = c.getString(c.getColumnIndexOrThrow("json"))
                        timestamp = c.getString(c.getColumnIndexOrThrow("timestamp")).toLong()
                    })
                }
            }
        } catch (e: Exception) {
            // After an exception the rows read so far are still returned.
            e.printStackTrace()
        }
        return list
    }

    /** A bean reported anywhere goes up as an ActionEvent (104) through the tracker's 104 worker. */
    @JvmStatic
    fun reportStatistics(bean: StatisticsBean) {
        val worker = AttributionTracker.getInstance().sessionHandler
        // The bean is dropped without notice when the session handler is not an UploadWorker.
        if (worker is UploadWorker) worker.enqueue(bean.toEvent())
    }

    @JvmStatic fun trackStatistics(bean: StatisticsBean) = reportStatistics(bean)
    @JvmStatic fun postStatistic(bean: StatisticsBean) = reportStatistics(bean)
    @JvmStatic fun uploadStatistics(bean: StatisticsBean) = reportStatistics(bean)
    @JvmStatic fun trackEvent(bean: StatisticsBean) = reportStatistics(bean)
    @JvmStatic fun logEvent(bean: StatisticsBean) = reportStatistics(bean)
    @JvmStatic fun reportEvent(bean: StatisticsBean) = reportStatistics(bean)
    // --- end statistics upload ---
}
