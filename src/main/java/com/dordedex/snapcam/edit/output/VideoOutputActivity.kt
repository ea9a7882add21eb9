/*
 * Runs a video export on a background thread as soon as the screen opens, shows its progress, then
 * plays the result and lets the user save a copy into the public DCIM album. onCreate builds a
 * VideoExporter that writes into the view model's cache path and gives it a rendering context
 * copied from the shared ArtContext. It routes the exporter's events through ExportCallback into
 * three lambdas: first frame, success and error. The view model's progress LiveData drives the
 * border view and percentage text. composeDone blocks back navigation until success, and
 * outputFile, set by onSuccess, is what the save button copies out.
 */
package com.dordedex.snapcam.edit.output

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView

import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.lifecycle.Observer

import com.dordedex.snapcam.R
import com.dordedex.snapcam.base.BaseViewModelActivity
import com.dordedex.snapcam.common.CommonTextView

import app.output.cache.CacheViewModel
import app.output.cache.ExportCallback
import app.output.cache.ToastFadeListener
import app.output.cache.ToastScaleListener
import app.statistics2.StatisticsBean
import app.crash.Logger
import app.art.ArtContext
import media.export.VideoExporter

import app.crash.AppUtils

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.OutputStream

/**
 * viewModel is a CacheViewModel that holds the export task, the cache directory and the progress
 * stream used in onCreate.
 */
class VideoOutputActivity : BaseViewModelActivity<CacheViewModel>(), View.OnClickListener {
    override val layoutId: Int = R.layout.activity_video_output

    /**
     * Set to the exported file by onSuccess and cleared by onError; while it is null the save
     * button does nothing.
     */
    private var outputFile: File? = null
    /**
     * Becomes true only inside onSuccess; until then both the system back press and iv_back are
     * ignored.
     */
    private var composeDone: Boolean = false

    override fun onBackPressed() {
        if (composeDone) {
            super.onBackPressed()
        }
    }

    /**
     * All three buttons share this listener, so the clicked view is matched against each one in
     * turn.
     */
    override fun onClick(v: View?) {
        if (v == findViewById<ImageView>(R.id.iv_back)) {
            if (composeDone) {
                finish()
            }
        } else if (v == findViewById<ImageView>(R.id.iv_home)) {
            // The home button skips the composeDone check and closes with result code 32 even
            // while the export is still running.
            setResult(32)
            finish()
        } else if (v == findViewById<CommonTextView>(R.id.tv_btn)) {
            val targetFile = outputFile
            if (targetFile != null) {
                // The name is the current time in milliseconds plus .mp4, so each tap saves a
                // separate copy.
                val uri = insertVideo(
                    srcFile = targetFile,
                    targetFileName = "${System.currentTimeMillis()}.mp4"
                )

                if (uri != null) {

                    // A one-second 0→1 animator drives ToastScaleListener while scale_fade plays
                    // on the video view; the same animator is handed to ToastFadeListener.
                    val anim = ValueAnimator.ofFloat(0f, 1f)
                    anim.duration = 1000
                    anim.addUpdateListener(ToastScaleListener(this))
                    anim.start()

                    val animation =
                        AnimationUtils.loadAnimation(this, R.anim.scale_fade)
                    // fillAfter keeps the video view in the animation's final state once it ends.
                    animation.fillAfter = true

                    animation.setAnimationListener(ToastFadeListener(this, anim))
                    findViewById<OutputVideoView>(R.id.vv_output).startAnimation(animation)
                }
            }
        }
    }

    // Copies the video into the public DCIM album and returns its uri, or null on failure.
    private fun insertVideo(srcFile: File, targetFileName: String): Uri? {
        // API 29 and up insert a MediaStore row with relative_path and stream into it, so no file
        // path is needed; older versions copy into DCIM/<app_name> on disk and register the file
        // afterwards.
        if (Build.VERSION.SDK_INT >= 29) {
            val values = ContentValues()
            values.put("_display_name", targetFileName)
            values.put("description", targetFileName)
            values.put("mime_type", "video/mp4")
            val appName = AppUtils.application.getString(R.string.app_name)
            values.put("relative_path", "DCIM/$appName")
            // insert may return null; uri!! then throws inside the try, and the catch turns that
            // into a null result with nothing to delete.
            val uri = AppUtils.application.contentResolver
                .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
            var outputStream: OutputStream? = null
            var inputStream: FileInputStream? = null
            try {
                outputStream = AppUtils.application.contentResolver.openOutputStream(uri!!)
                inputStream = FileInputStream(srcFile)
                // Copies in 4096-byte chunks; a read of 0 or -1 ends the loop.
                val buffer = ByteArray(4096)
                while (true) {
                    val read = inputStream.read(buffer)
                    if (read <= 0) {
                        break
                    }
                    outputStream?.write(buffer, 0, read)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Logger.logChunked("MediaStoreVideoUtils", "保存失败")
                // Deletes the partly written row so a broken entry is not left in MediaStore.
                uri?.let { AppUtils.application.contentResolver.delete(it, null, null) }
                return null
            } finally {
                inputStream?.close()
                outputStream?.flush()
                outputStream?.close()
            }
            // The scan request names the source file, while the value returned is the MediaStore
            // content uri.
            val intent = Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE")
            intent.data = Uri.fromFile(srcFile)
            AppUtils.application.sendBroadcast(intent)
            Logger.logChunked("MediaStoreVideoUtils", "保存成功")
            return uri
        }
        val appName = AppUtils.application.getString(R.string.app_name)
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), appName)
        // A plain file holding the album name is removed so a directory can take its place; mkdir
        // creates only this last level.
        if (dir.exists() && dir.isFile) {
            dir.delete()
        }
        if (!dir.exists()) {
            dir.mkdir()
        }
        val targetFile = File(dir, targetFileName)
        // A leftover file with the same name is deleted so the copy starts from empty.
        if (targetFile.exists()) {
            targetFile.delete()
        }
        var outputStream: FileOutputStream? = null
        var inputStream: FileInputStream? = null
        try {
            outputStream = FileOutputStream(targetFile)
            inputStream = FileInputStream(srcFile)
            val buffer = ByteArray(4096)
            while (true) {
                val read = inputStream.read(buffer)
                if (read <= 0) {
                    break
                }
                outputStream.write(buffer, 0, read)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.logChunked("MediaStoreVideoUtils", "保存失败")
            return null
        } finally {
            inputStream?.close()
            outputStream?.flush()
            outputStream?.close()
        }
        // Registers the copied file by its absolute path in _data; only FileNotFoundException is
        // caught here.
        try {
            val values = ContentValues()
            values.put("_display_name", targetFileName)
            values.put("description", targetFileName)
            values.put("_data", targetFile.absolutePath)
            values.put("mime_type", "video/mp4")
            AppUtils.application.contentResolver
                .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            Logger.logChunked("MediaStoreVideoUtils", "保存失败")
            return null
        }
        val intent = Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE")
        intent.data = Uri.fromFile(targetFile)
        AppUtils.application.sendBroadcast(intent)
        Logger.logChunked("MediaStoreVideoUtils", "保存成功")
        return Uri.fromFile(targetFile)
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        AppUtils.setupWindow(this)
        super.onCreate(savedInstanceState)
        AppUtils.bindClick(findViewById<ImageView>(R.id.iv_back), this)
        AppUtils.bindClick(findViewById<ImageView>(R.id.iv_home), this)
        AppUtils.bindClick(findViewById<CommonTextView>(R.id.tv_btn), this)
        // Reset when the first frame arrives, so the f000_composing_show tab counts whole seconds
        // from first frame to the end, e.g. 12500 ms gives 12 by integer division.
        var startTimeMillis = System.currentTimeMillis()
        val onFirstFrame: (Bitmap) -> Unit = { bitmap ->
            findViewById<ImageView>(R.id.iv_output).setImageBitmap(bitmap)
            findViewById<VideoOutputProgressView>(R.id.iv_progress).setState(VideoOutputProgressView.ProgressState.PROGRESS)
            startTimeMillis = System.currentTimeMillis()
        }
        // Swaps the preview image for playback of the exported file, turns the button into save,
        // and sets composeDone last.
        val onSuccess: (File) -> Unit = { file ->
            outputFile = file
            findViewById<OutputVideoView>(R.id.vv_output).visibility = View.VISIBLE
            findViewById<OutputVideoView>(R.id.vv_output).setVideoURI(Uri.fromFile(file))
            findViewById<OutputVideoView>(R.id.vv_output).start()
            findViewById<CommonTextView>(R.id.tv_btn).text = getString(R.string.output_save)
            findViewById<CommonTextView>(R.id.tv_tips).text = getString(R.string.output_complete)
            findViewById<ImageView>(R.id.iv_fail).setImageResource(R.drawable.ic_compose_success)
            findViewById<MotionLayout>(R.id.motionLayout).transitionToEnd()
            findViewById<VideoOutputProgressView>(R.id.iv_progress).setBackgroundResource(R.mipmap.camera_output_done_frame)
            findViewById<ImageView>(R.id.iv_output).visibility = View.GONE
            findViewById<CommonTextView>(R.id.tv_title).visibility = View.GONE
            StatisticsBean(
                name = "f000_composing_show",
                tab = "${(System.currentTimeMillis() - startTimeMillis) / 1000}"
            ).run(AppUtils::trackEvent)
            StatisticsBean(name = "a000_composing_suc").run(AppUtils::trackEvent)
            composeDone = true
        }
        // On failure only the transition and analytics run; composeDone stays false and outputFile
        // is null, so back and save stay inert.
        val onError: (String) -> Unit = { err ->
            outputFile = null
            findViewById<MotionLayout>(R.id.motionLayout).transitionToEnd()
            StatisticsBean(
                name = "f000_composing_show",
                tab = "${(System.currentTimeMillis() - startTimeMillis) / 1000}"
            ).run(AppUtils::trackEvent)
            StatisticsBean(name = "u000_composing_fail").run(AppUtils::trackEvent)
        }
        // The export target is a new timestamped file under the view model's cache path.
        val exportTask = VideoExporter(File(viewModel.cachePath, "${System.currentTimeMillis()}.mp4"))
        viewModel.exportTask = exportTask
        val copyContext = ArtContext.instance
        Logger.logChunked("VideoGenerate", "编辑页ArtContext：${copyContext.dump()}")
        // A fresh ArtContext is attached to the exporter's GPU manager first and only then takes
        // its state from the shared instance through copyFrom.
        val context = ArtContext()
        context.attach(exportTask.gpuManager)
        context.copyFrom(copyContext)
        Logger.logChunked("VideoGenerate", "复制ArtContext：${context.dump()}")
        context.dump()
        exportTask.renderer = context
        // The callback is assigned before the thread starts, so every event from the run reaches
        // the lambdas.
        viewModel.exportTask?.callback = ExportCallback(viewModel, onFirstFrame, onError, onSuccess)
        // The exporter runs as a Runnable on its own thread named VideoGenerate, so onCreate
        // returns at once.
        viewModel.exportTask?.run { Thread(this, "VideoGenerate").start() }
        // As LiveData, progress is delivered on the main thread and only while this activity's
        // lifecycle is active.
        viewModel.progress.observe(this, Observer { progress ->
            findViewById<VideoOutputProgressView>(R.id.iv_progress).setCurrentProgress(progress)
            findViewById<CommonTextView>(R.id.tv_progress).text = "${progress}%"
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops any save animation still attached to the video view.
        findViewById<OutputVideoView>(R.id.vv_output).clearAnimation()
    }
}
