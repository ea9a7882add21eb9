/*
 * Debug overlay that shows a thumbnail of each rendered GPU filter in a floating window,
 * controlled from an ongoing notification. setNotificationActive(true) posts the notification and
 * registers this object as a receiver, and the notification buttons broadcast "show", "hide" and
 * "dismiss" back to onReceive. "show" builds and attaches the overlay and installs this object as
 * the gpuImage preview callback; onFilterRendered then posts one PreviewUpdateTask per bitmap,
 * which fills containerLayout slot by slot through updatePreviewItem. "hide" detaches the callback
 * and drops the views, and "dismiss" also removes the notification and the receiver.
 */
package com.dordedex.snapcam.edit

import android.annotation.SuppressLint
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.art.ArtContext
import app.crash.Logger
import app.edit.obteren.PreviewTouchListener
import app.gpu.filter.GpuFilter
import app.render.GpuLayer
import app.render.LayerCallback
import app.crash.AppUtils
import com.dordedex.snapcam.R
import unnamed.DebugActionClickListener

/*
* 编辑预览悬浮窗
* */

@SuppressLint("StaticFieldLeak")
object EditorPreviewWindowManager : BroadcastReceiver(),
        LayerCallback {
    /**
     * Posting to handler runs the view update on the handler's looper thread instead of the
     * caller's thread, one task per rendered bitmap.
     */
    override fun onFilterRendered(layer: GpuLayer, filter: GpuFilter, bitmap: Bitmap) {
        handler.post(PreviewUpdateTask(bitmap, filter))
    }

    var previewView: View? = null
    var layoutParams: WindowManager.LayoutParams? = null
    /**
     * Bound to the looper of the thread that first touches this object; that thread must have a
     * Looper, or the !! check throws during initialization.
     */
    val handler = Handler(Looper.myLooper()!!)
    var previewVisible = false
        private set
    /**
     * Taken from the application context, so the overlay is not tied to any activity.
     */
    val windowManager = AppUtils.getApplication().getSystemService(Context.WINDOW_SERVICE) as WindowManager
    var containerLayout: LinearLayout? = null
    var enabled = true
    /**
     * Slot for the next PreviewUpdateTask; it advances once per rendered bitmap, and "hide" leaves
     * it unchanged.
     */
    var itemIndex = 0

    /*
     * 按序号复用或添加预览子项，并按状态设置名称颜色
     * */
    fun updatePreviewItem(index: Int, prefersPosition: Int, bitmap: Bitmap, title: String, content: String?) {
        // Does nothing while no overlay is built, so tasks still queued after "hide" are dropped.
        val container = containerLayout
        if (container != null) {
            // getChildAt returns null for an index at or past the child count, so a new item 350
            // px wide is appended at the end instead; with two children and index 5, the new item
            // becomes the third child.
            val childView = container.getChildAt(index)
                    ?: View.inflate(AppUtils.getApplication(), R.layout.item_layer_preview, null).also {
                        container.addView(it, LinearLayout.LayoutParams(350, LinearLayout.LayoutParams.MATCH_PARENT))
                    }
            val nameView = childView.findViewById<TextView>(R.id.tv_title)
            nameView.text = title
            // States 0, 1 and 2 give white, yellow and red titles; any other value leaves a reused
            // item's previous color.
            when (prefersPosition) {
                0 -> nameView.setTextColor(Color.WHITE)
                1 -> nameView.setTextColor(Color.YELLOW)
                2 -> nameView.setTextColor(Color.RED)
            }
            childView.findViewById<ImageView>(R.id.iv_result).setImageBitmap(bitmap)
            childView.findViewById<TextView>(R.id.tv_tag).text = content
            childView.background = null
        }
    }

    fun setPreviewVisible(show: Boolean) {
        if (previewView == null) {
            return
        }
        // previewVisible records whether the view is attached, so a request for the current state
        // does nothing and the view is never added twice or removed while absent.
        if (previewVisible != show) {
            Logger.logChunked("edit_preview", "设置浮窗是否显示：$show")
            if (show) {
                windowManager.addView(previewView, layoutParams)
            }
            else {
                windowManager.removeViewImmediate(previewView)
            }
            previewVisible = show
        }
    }

    fun setNotificationActive(active: Boolean) {
        // A failed registration is swallowed, and the notification buttons then reach no receiver.
        if (active) {
            showNotification()
            try {
                val application: Application = AppUtils.getApplication()
                val intentFilter = IntentFilter()
                intentFilter.addAction("show")
                intentFilter.addAction("hide")
                intentFilter.addAction("dismiss")
                intentFilter.addAction("show_operation")
                ContextCompat.registerReceiver(application, this, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
            }
            catch (ignored: Exception) {
            }
        }
        else {
            // Cancels under the same id that showNotification posts under.
            val manager = AppUtils.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.cancel(12312312)
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException;
                // it is swallowed here, so a second call with false just returns.
                AppUtils.getApplication().unregisterReceiver(this)
            }
            catch (ignored: Exception) {
            }
        }
    }

    fun showNotification() {
        Logger.logChunked("edit_preview", "更新通知")
        // Each action has its own request code. FLAG_UPDATE_CURRENT reuses a matching
        // PendingIntent and updates its extras; Android 12+ also asks for the mutability flag.
        val show = PendingIntent.getBroadcast(AppUtils.getApplication(), 1234, Intent("show"), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val hide = PendingIntent.getBroadcast(AppUtils.getApplication(), 12345, Intent("hide"), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val dismiss = PendingIntent.getBroadcast(AppUtils.getApplication(), 123456, Intent("dismiss"), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val builder = NotificationCompat.Builder(
                AppUtils.getApplication(), "edit_preview")
                .setOngoing(true)
                .setContentTitle("编辑预览")
                .setSmallIcon(android.R.drawable.ic_menu_slideshow)
                .setOnlyAlertOnce(true)
                .addAction(android.R.drawable.checkbox_off_background, "隐藏浮窗", hide)
                .addAction(android.R.drawable.checkbox_on_background, "显示浮窗", show)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "关闭通知", dismiss)
        val style = NotificationCompat.InboxStyle(builder)
        // The expanded text gives the root component's layer count, then each layer's name and
        // element count, followed by one indented line per element.
        val context = ArtContext.instance.rootComponent
        style.addLine("       ArtCanvas   有 " + context.layerList.size + " 个Layer")
        for (entity in context.layerList) {
            style.addLine(entity.debugName() + "       有 " + entity.elementList.size + " 个" + "Element")
            for (element in entity.elementList) {
                style.addLine("   " + element.debugName())
            }
        }
        val notification = style.build()
        val manager = AppUtils.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // From Android 8 a notification needs a channel; this one is created once, with low
        // importance and no lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (manager.getNotificationChannel("edit_preview") == null) {
                val channel = NotificationChannel("edit_preview", "edit_preview", NotificationManager.IMPORTANCE_LOW)
                channel.enableLights(false)
                channel.enableVibration(false)
                manager.createNotificationChannel(channel)
            }
        }
        // The fixed id, together with setOnlyAlertOnce, makes each call quietly replace the
        // previous notification rather than add another.
        manager.notify(12312312, notification)
    }

    @SuppressLint("InflateParams")
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "show_operation" -> {
                val key = intent.getStringExtra("key")
                // A missing or empty key skips the lookup; otherwise the first history item whose
                // hashCode, written in decimal, equals the key is taken.
                if (key != null && key.isNotEmpty()) {
                    val history = ArtContext.instance.history
                    val item = history.history.find {
                        it.hashCode().toString() == key
                    }
                    if (item != null) {
                        val details = "查询操作历史的具体数据：$item\nstackContent=${item.trace}"
                    }
                }
            }
            "dismiss" -> {
                // Reuses the "hide" teardown through a synthetic intent before removing the
                // notification and the receiver.
                onReceive(context, Intent("hide"))
                setNotificationActive(false)
            }
            "hide" -> {
                val artContext = ArtContext.instance
                val gpuImage = artContext.gpuImage
                if (gpuImage != null) {
                    // Detaching the callback first stops new renders from posting updates for a
                    // window that is going away.
                    gpuImage.previewCallback = null
                }
                if (previewView != null) {
                    setPreviewVisible(false)
                    containerLayout?.removeAllViews()
                    // With these fields null, updatePreviewItem does nothing and setPreviewVisible
                    // returns early until the next "show".
                    containerLayout = null
                    previewView = null
                    layoutParams = null
                    Logger.logChunked("edit_preview", "隐藏悬浮窗")
                }
            }
            "show" -> {
                // Detaches any overlay left from an earlier "show" before its reference is
                // replaced; otherwise the old view would stay on screen with nothing left to
                // remove it.
                setPreviewVisible(false)
                previewView = LayoutInflater.from(AppUtils.getApplication()).inflate(R.layout.layout_editor_debug_window, null)
                containerLayout = previewView!!.findViewById(R.id.previewContainer)
                if (previewView != null) {
                    layoutParams = WindowManager.LayoutParams()
                    layoutParams!!.width = WindowManager.LayoutParams.MATCH_PARENT
                    layoutParams!!.height = WindowManager.LayoutParams.WRAP_CONTENT
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Both window types need the draw-over-other-apps permission, and from
                        // Android 8 apps must use TYPE_APPLICATION_OVERLAY.
                        layoutParams!!.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    }
                    else {
                        layoutParams!!.type = WindowManager.LayoutParams.TYPE_PHONE
                    }
                    layoutParams!!.gravity = Gravity.START or Gravity.TOP
                    layoutParams!!.alpha = 0.5f
                    layoutParams!!.format = PixelFormat.TRANSPARENT
                    layoutParams!!.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    layoutParams!!.x = 0
                    layoutParams!!.y = 200
                    // FLAG_NOT_TOUCH_MODAL lets touches outside the overlay reach the windows
                    // behind it, while FLAG_WATCH_OUTSIDE_TOUCH still reports them to the overlay
                    // as ACTION_OUTSIDE.
                    layoutParams!!.flags = (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                            )
                    setPreviewVisible(true)
                    val btn1 = previewView!!.findViewById<Button>(R.id.btnDebugOne)
                    val btn2 = previewView!!.findViewById<Button>(R.id.btnDebugTwo)
                    val btn3 = previewView!!.findViewById<Button>(R.id.btnDebugThree)
                    btn1.text = "打印当前ArtContext数据"
                    btn1.setOnClickListener(DebugActionClickListener.LOG_CONTEXT_ACTION)
                    btn2.text = "输出过程"
                    btn2.setOnClickListener(DebugActionClickListener.TOGGLE_FLAG_ACTION)
                    btn3.text = "打印一帧log"
                    btn3.setOnClickListener(DebugActionClickListener.SET_FLAG_ACTION)

                    previewView!!.setOnTouchListener(PreviewTouchListener)
                    // Rendered layers and filters come here while the window shows; "hide" unsets it.
                    ArtContext.instance.gpuImage?.previewCallback = this
                    Logger.logChunked("edit_preview", "展示悬浮窗")
                }
            }
        }
    }
}
