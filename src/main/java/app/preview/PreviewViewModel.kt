/*
 * Runs the live camera preview for the editor. It builds a scene with default layers, binds
 * CameraX image capture and image analysis to an activity's lifecycle, and turns each analysis
 * frame into a bitmap for a camera filter element in the scene's background layer. Each frame
 * passes on the single-thread executor through a YUV copy in NV21 order, a native YUV-to-ARGB
 * conversion, and a matrix that centres, rotates, mirrors and scales the frame onto a view-sized
 * overlay. Set lensFacing before startCamera; each call rebinds all use cases, and cameraControl
 * and cameraInfo stay null until a bind succeeds.
 */
package app.preview

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.opengl.GLSurfaceView
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import app.art.ArtContext
import app.art.ContentLayer
import app.art.edit.filter.BitmapFilter
import app.base.appContext
import app.crash.Logger
import app.render.GpuContextManager
import jp.co.cyberagent.android.gpuimage.stub.GPUImageNativeLibrary
import java.nio.IntBuffer
import java.util.concurrent.Executors

class PreviewViewModel : ViewModel() {

    internal val resourceLoader = GpuContextManager(appContext)

    internal val scene = ArtContext()
    internal var imageCapture: ImageCapture? = null
    internal var cameraControl: CameraControl? = null
    internal var cameraInfo: CameraInfo? = null
    /**
     * Starts on the front lens; read when the camera is bound and in every frame to decide
     * mirroring.
     */
    internal var lensFacing = CameraSelector.LENS_FACING_FRONT

    /**
     * Receives torch changes from the bound camera; while it is unset, events are dropped.
     */
    internal var listener: CameraListener? = null

    /**
     * Frame-sized bitmap and pixel buffer, plus a view-sized overlay and its canvas, are reused
     * across frames and touched from the analyzer callback.
     */
    private var frameBitmap: Bitmap? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val matrix = Matrix()
    private var pixelBuffer: IntBuffer? = null
    private var overlayBitmap: Bitmap? = null
    private var overlayCanvas: Canvas? = null

    /**
     * One thread runs the analyzer, so frames are processed one at a time and in order, which the
     * reused buffers depend on.
     */
    internal val executor = Executors.newSingleThreadExecutor()

    /**
     * Default layers must exist before startCamera looks up the background layer by tag.
     */
    init {
        scene.initDefaultLayers()
        scene.attach(resourceLoader)
    }

    override fun onCleared() {
        // Stops accepting new frames; a frame already submitted is still processed.
        executor.shutdown()
        super.onCleared()
    }

    /** The camera always targets 16:9, whatever the view size. */
    private fun aspectRatio(width: Int, height: Int): Int = AspectRatio.RATIO_16_9

    @SuppressLint("UnsafeOptInUsageError")
    fun startCamera(context: AppCompatActivity, glSurfaceView: GLSurfaceView) {
        // An existing camera element is reused. Otherwise one is created and inserted at index 0
        // of the background layer; if that layer is missing, the element is created but not added.
        val backgroundLayer = scene.rootComponent.findByTag<ContentLayer>("layer_background")
        val cameraElement = backgroundLayer?.findElement<BitmapFilter>("element_camera")
                ?: (scene.createElement(BitmapFilter::class.java, "element_camera").also {
                    backgroundLayer?.addElement(it, 0)
                })

        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        // Provider setup and binding run on the main thread once the future completes; any
        // exception in them is printed and swallowed.
        cameraProviderFuture.addListener(Runnable {
            // Used to bind the lifecycle of cameras to the lifecycle owner
            try {
                val cameraProvider = cameraProviderFuture.get()

                val screenAspectRatio = aspectRatio(glSurfaceView.width, glSurfaceView.height)
                Logger.log("preview", "screenAspectRatio = $screenAspectRatio")
                // Capture and analysis use the display rotation read at bind time, so their output
                // matches the screen orientation at that moment.
                val rotation = glSurfaceView.display.rotation
                imageCapture = ImageCapture.Builder()
                        .setFlashMode(ImageCapture.FLASH_MODE_AUTO)
                        .setTargetAspectRatio(screenAspectRatio)
                        .setTargetRotation(rotation)
                        .build()


                val cameraSelector = CameraSelector.Builder()
                        .requireLensFacing(lensFacing)
                        .build()

                // Keep-only-latest drops frames that arrive while the analyzer is busy, so slow
                // conversion lowers the frame rate instead of queueing frames.
                val imageAnalyzer = ImageAnalysis.Builder()
                        .setTargetRotation(rotation)
                        .setTargetAspectRatio(screenAspectRatio)
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build()
                        .apply {
                            setAnalyzer(executor) { image ->
                                val src = image.image!!

                                val width = src.cropRect.width()
                                val height = src.cropRect.height()
                                val viewWidth = glSurfaceView.width
                                val viewHeight = glSurfaceView.height

                                // YUV_420_888 reports 12 bits per pixel, so the array holds 1.5
                                // bytes per pixel. For 640x480 that is 307200 luma bytes plus
                                // 153600 interleaved chroma bytes, 460800 in all.
                                val yuvBytes = ByteArray(width * height * ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888) / 8).also { data ->
                                    if (Logger.assertionsEnabled && src.format != ImageFormat.YUV_420_888) {
                                        error("Assertion failed")
                                    }
                                    val imageCrop = src.cropRect
                                    val planes = src.planes
                                    var outputStride: Int
                                    var offset = 0
                                    // Builds an NV21 layout. Plane 0 (Y) is copied densely from
                                    // offset 0; V bytes then go to even offsets and U bytes to odd
                                    // offsets after the Y block, each with an output stride of 2.
                                    // Planes past index 2 are skipped.
                                    for ((planeIndex, plane) in planes.withIndex()) {
                                        when (planeIndex) {
                                            0 -> {
                                                outputStride = 1
                                                offset = 0
                                            }
                                            1 -> {
                                                outputStride = 2
                                                offset = width * height + 1
                                            }
                                            2 -> {
                                                outputStride = 2
                                                offset = width * height
                                            }
                                            else -> continue
                                        }
                                        val buffer = plane.buffer
                                        val rowStride = plane.rowStride
                                        val pixelStride = plane.pixelStride
                                        val planeCrop = if (planeIndex == 0) {
                                            imageCrop
                                        } else {
                                            // Chroma is subsampled by two in both directions, so
                                            // the crop is halved; a crop of (0,0,640,480) becomes
                                            // (0,0,320,240).
                                            Rect(imageCrop.left / 2, imageCrop.top / 2, imageCrop.right / 2, imageCrop.bottom / 2)
                                        }
                                        val planeWidth = planeCrop.width()
                                        val planeHeight = planeCrop.height()
                                        val rowBuffer = ByteArray(plane.rowStride)
                                        // Intermediate buffer used to store the bytes of each row.
                                        // Size of the row based on its crop
                                        val rowLength = when (pixelStride == 1 && outputStride == 1) {
                                            true -> {
                                                // When there is a single stride value for pixel and output,
                                                // we can just copy the entire row in a single step.
                                                planeWidth
                                            }
                                            // The strided length ends at the last pixel's byte
                                            // rather than a full stride. For example, 320 pixels
                                            // at pixel stride 2 read 319*2+1 = 639 bytes, which
                                            // avoids reading past the end of the last row.
                                            false -> {
                                                // When either pixel or output have a stride > 1 we must
                                                // copy pixel by pixel.
                                                (planeWidth - 1) * pixelStride + 1
                                            }
                                        }
                                        for (row in 0 until planeHeight) {
                                            // Each row starts at the crop's left edge inside the
                                            // plane (row index times rowStride, plus left times
                                            // pixelStride), so padding at the end of each row is
                                            // skipped.
                                            buffer.position((planeCrop.top + row) * rowStride + planeCrop.left * pixelStride)
                                            when (pixelStride == 1 && outputStride == 1) {
                                                true -> {
                                                    // When there is a single stride value for pixel and output, we can just copy
                                                    // the entire row in a single step
                                                    buffer.get(data, offset, rowLength)
                                                    offset += rowLength
                                                }
                                                false -> {
                                                    // When either pixel or output have a stride > 1 we must copy pixel by pixel
                                                    buffer.get(rowBuffer, 0, rowLength)
                                                    for (col in 0 until planeWidth) {
                                                        // Takes every pixelStride-th byte and writes it
                                                        // outputStride apart, which interleaves V and U into
                                                        // the shared chroma block.
                                                        data[offset] = rowBuffer[col * pixelStride]
                                                        offset += outputStride
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // Closing the proxy right after the copy lets the analyzer deliver
                                // the next frame while this one is converted.
                                image.close()
                                // The pixel buffer, frame bitmap and overlay are sized from the
                                // frame and view size, then reused until either size changes.
                                if (pixelBuffer?.capacity() != width * height) {
                                    pixelBuffer = IntBuffer.allocate(width * height)
                                }
                                // The native call fills the int buffer's backing array with
                                // width*height ARGB pixels, which setPixels then copies row by
                                // row.
                                GPUImageNativeLibrary.YUVtoARBG(yuvBytes, width, height, pixelBuffer?.array())

                                if (frameBitmap?.width != width || frameBitmap?.height != height) {
                                    frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                                }
                                val bitmap = frameBitmap!!
                                bitmap.setPixels(pixelBuffer?.array(), 0, width, 0, 0, width, height)
                                // The overlay follows the view size, so it and its canvas are
                                // recreated whenever the surface view is resized.
                                if (overlayBitmap?.width != viewWidth || overlayBitmap?.height != viewHeight) {
                                    overlayBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888)
                                    overlayCanvas = Canvas(overlayBitmap!!)
                                }
                                val matrix = this@PreviewViewModel.matrix
                                // The shared matrix is rebuilt each frame in this order: centre
                                // the frame in the view, rotate about the view centre, mirror for
                                // the front lens, then stretch to fill the view.
                                matrix.reset()
                                matrix.postTranslate(viewWidth / 2.0f - width / 2.0f, viewHeight / 2.0f - height / 2.0f)
                                matrix.postRotate(image.imageInfo.rotationDegrees.toFloat(), viewWidth / 2.0f, viewHeight / 2.0f)
                                if (lensFacing == CameraSelector.LENS_FACING_FRONT) {
                                    // Scaling x by -1 about the origin and then shifting by
                                    // viewWidth mirrors across the view's vertical centre line.
                                    matrix.postScale(-1.0f, 1.0f)
                                    matrix.postTranslate(viewWidth.toFloat(), 0.0f)
                                }
                                // At 90 or 270 degrees the rotated frame's sides swap, so the
                                // scale factors swap too. A 640x480 frame in a 1080x1920 view at
                                // 90 degrees scales by 1080/480 = 2.25 and 1920/640 = 3.
                                when (image.imageInfo.rotationDegrees) {
                                    90, 270 -> matrix.postScale(viewWidth.toFloat() / height.toFloat(),
                                            viewHeight.toFloat() / width.toFloat(), viewWidth / 2.0f, viewHeight / 2.0f)
                                    else -> matrix.postScale(viewWidth.toFloat() / width.toFloat(),
                                            viewHeight.toFloat() / height.toFloat(), viewWidth / 2.0f, viewHeight / 2.0f)
                                }
                                // TODO: 不要每一帧都写入预览
                                overlayCanvas?.apply {
                                    setMatrix(this@PreviewViewModel.matrix)
                                    drawBitmap(bitmap, 0f, 0f, paint)
                                }
                                // The composed overlay becomes the camera element's filter bitmap,
                                // giving the background layer the latest frame.
                                cameraElement.applyToFilter("bitmap", overlayBitmap!!)
                            }
                        }

                // Unbinding first lets every call, such as after a lens flip, bind the new
                // selector in place of the previous use cases.
                cameraProvider.unbindAll()
                val camera = cameraProvider.bindToLifecycle(context, cameraSelector,
                        imageAnalyzer, imageCapture)
                cameraControl = camera.cameraControl
                cameraInfo = camera.cameraInfo
                // The torch observer follows the activity's lifecycle; any state other than ON is
                // reported as off.
                cameraInfo?.torchState?.observe(context) { torchState ->
                    when (torchState) {
                        TorchState.ON -> listener?.onTorchChanged(true)
                        else -> listener?.onTorchChanged(false)
                    }
                }

            } catch (exc: Exception) {
                exc.printStackTrace()
            }

        }, ContextCompat.getMainExecutor(context))
    }


    /**
     * onTorchChanged is called from the torch observer here, and onFacingChanged from the click
     * handler after a lens flip.
     */
    interface CameraListener {
        fun onImageSaved(uri: Uri?)
        fun onTorchChanged(isOn: Boolean)
        fun onFacingChanged(isFront: Boolean)
    }
}
