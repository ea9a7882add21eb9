// Stand-in for the camera device behind CameraX (no device here): a sensor that draws colour bars
// with a bright line sweeping across them, 640x480 YUV_420_888 at about 30 frames a second, mounted
// like a phone's (back 90 degrees, front 270). Frames run while the bound lifecycle is started.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.media.Image
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class StandInCamera(val lensFacing: Int) : Camera, CameraControl, CameraInfo {

    override val cameraControl: CameraControl get() = this
    override val cameraInfo: CameraInfo get() = this
    override val torchState = MutableLiveData(TorchState.OFF)

    private val useCases = CopyOnWriteArrayList<UseCase>()
    private var owner: LifecycleOwner? = null
    private var timer: ScheduledExecutorService? = null
    @Volatile
    private var frameIndex = 0

    private val sensorRotation = if (lensFacing == CameraSelector.LENS_FACING_FRONT) 270 else 90

    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_START -> open()
            Lifecycle.Event.ON_STOP -> close()
            Lifecycle.Event.ON_DESTROY -> unbindAll()
            else -> {}
        }
    }

    /**
     * CameraX fails the returned future while the camera is inactive; this one resolves at once
     * and only posts the new torch state.
     */
    override fun enableTorch(torch: Boolean): ListenableFuture<Void?> {
        torchState.postValue(if (torch) TorchState.ON else TorchState.OFF)
        return ResolvableFuture.create<Void?>().apply { set(null) }
    }

    internal fun bind(lifecycleOwner: LifecycleOwner, cases: Array<out UseCase?>) {
        cases.filterNotNull().forEach {
            it.boundCamera = this
            useCases.add(it)
        }
        if (owner !== lifecycleOwner) {
            owner?.lifecycle?.removeObserver(lifecycleObserver)
            owner = lifecycleOwner
            // Adding the observer replays the events up to the current state, so a started owner
            // opens the camera at once.
            lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
        }
    }

    internal fun unbindAll() {
        close()
        useCases.forEach { it.boundCamera = null }
        useCases.clear()
        owner?.lifecycle?.removeObserver(lifecycleObserver)
        owner = null
    }

    private fun open() {
        if (timer != null) return
        timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "camera-stand-in").apply { isDaemon = true } }.also {
            it.scheduleAtFixedRate({ deliverFrame() }, 0, 33, TimeUnit.MILLISECONDS)
        }
    }

    private fun close() {
        timer?.shutdownNow()
        timer = null
    }

    private fun deliverFrame() {
        val index = frameIndex++
        for (useCase in useCases) {
            if (useCase is ImageAnalysis) {
                // rotationDegrees here is the sensor mounting alone (90 back, 270 front); in
                // CameraX it also takes the analysis use case's target rotation into account.
                useCase.offer { onClose -> FrameProxy(yuvFrame(index), sensorRotation, onClose) }
            }
        }
    }

    /** ARGB colour of the test pattern at sensor pixel (x, y) in frame [index]. */
    private fun pattern(x: Int, y: Int, index: Int): Int {
        if (Math.floorMod(y - index * 8, HEIGHT) < 6) return Color.WHITE
        return BARS[x * BARS.size / WIDTH]
    }

    private fun yuvFrame(index: Int): YuvImage {
        val y = ByteArray(WIDTH * HEIGHT)
        val u = ByteArray(WIDTH * HEIGHT / 4)
        val v = ByteArray(WIDTH * HEIGHT / 4)
        for (row in 0 until HEIGHT) {
            for (col in 0 until WIDTH) {
                val c = pattern(col, row, index)
                val r = Color.red(c)
                val g = Color.green(c)
                val b = Color.blue(c)
                // BT.601 limited range
                y[row * WIDTH + col] = ((66 * r + 129 * g + 25 * b + 128 shr 8) + 16).toByte()
                if (row % 2 == 0 && col % 2 == 0) {
                    val i = row / 2 * (WIDTH / 2) + col / 2
                    u[i] = ((-38 * r - 74 * g + 112 * b + 128 shr 8) + 128).toByte()
                    v[i] = ((112 * r - 94 * g - 18 * b + 128 shr 8) + 128).toByte()
                }
            }
        }
        return YuvImage(arrayOf(y, u, v))
    }

    /** Writes the current frame as an upright JPEG (turned by the sensor's mounting). */
    internal fun writeJpeg(file: File) {
        val index = frameIndex
        val pixels = IntArray(WIDTH * HEIGHT) { pattern(it % WIDTH, it / WIDTH, index) }
        val frame = Bitmap.createBitmap(pixels, WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        val upright = Bitmap.createBitmap(frame, 0, 0, WIDTH, HEIGHT,
            Matrix().apply { postRotate(sensorRotation.toFloat()) }, false)
        FileOutputStream(file).use { upright.compress(Bitmap.CompressFormat.JPEG, 95, it) }
    }

    private class YuvImage(private val data: Array<ByteArray>) : Image() {
        init {
            mIsImageValid = true
        }

        private val planes = Array<Plane>(3) { i ->
            object : Plane() {
                override fun getRowStride() = if (i == 0) WIDTH else WIDTH / 2
                override fun getPixelStride() = 1
                override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(data[i])
            }
        }

        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = WIDTH
        override fun getHeight() = HEIGHT
        /**
         * Always 0 here, whereas an Image from a camera carries its capture time in nanoseconds.
         */
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Plane> = planes
        override fun close() {
            mIsImageValid = false
        }
    }

    private class FrameProxy(override val image: Image, rotation: Int, private val onClose: () -> Unit) : ImageProxy {
        override val imageInfo = object : ImageInfo {
            override val rotationDegrees = rotation
        }

        override fun close() {
            image.close()
            onClose()
        }
    }

    companion object {
        const val WIDTH = 640
        const val HEIGHT = 480
        private val BARS = intArrayOf(Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN,
            Color.MAGENTA, Color.RED, Color.BLUE, Color.BLACK)
    }
}
