// Stand-in for CameraX (androidx.camera.core.ImageCapture), which no registry here serves: takes
// the picture from the bound stand-in camera and writes it as a JPEG file.
package androidx.camera.core

import android.net.Uri
import android.view.Surface
import androidx.camera.core.impl.utils.Exif
import java.io.File
import java.util.concurrent.Executor

class ImageCapture private constructor(val flashMode: Int, targetRotation: Int) : UseCase(targetRotation) {

    /**
     * Captures on the given executor and reports there. A mirrored capture (front lens) is
     * written as is and flagged mirrored in its EXIF orientation, as CameraX does.
     */
    fun takePicture(outputFileOptions: OutputFileOptions, executor: Executor, imageSavedCallback: OnImageSavedCallback) {
        val camera = boundCamera
        executor.execute {
            if (camera == null) {
                imageSavedCallback.onError(ImageCaptureException(ERROR_CAMERA_CLOSED, "Not bound to a valid Camera", null))
                return@execute
            }
            val file = outputFileOptions.file
            try {
                camera.writeJpeg(file)
                if (outputFileOptions.metadata.isReversedHorizontal) {
                    Exif.createFromFile(file).apply {
                        flipHorizontally()
                        save()
                    }
                }
            } catch (e: Exception) {
                imageSavedCallback.onError(ImageCaptureException(ERROR_FILE_IO, "Failed to write or close the file", e))
                return@execute
            }
            imageSavedCallback.onImageSaved(OutputFileResults(Uri.fromFile(file)))
        }
    }

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    class OutputFileResults(val savedUri: Uri?)

    class Metadata {
        var isReversedHorizontal = false
    }

    class OutputFileOptions private constructor(val file: File, val metadata: Metadata) {
        class Builder(private val file: File) {
            private var metadata = Metadata()

            fun setMetadata(metadata: Metadata): Builder = apply { this.metadata = metadata }

            fun build(): OutputFileOptions = OutputFileOptions(file, metadata)
        }
    }

    class Builder {
        private var flashMode = FLASH_MODE_OFF
        private var targetRotation = Surface.ROTATION_0

        /**
         * The mode is only stored: no flash fires when a picture is taken here, while CameraX uses
         * this mode when capturing.
         */
        fun setFlashMode(flashMode: Int): Builder = apply { this.flashMode = flashMode }

        /**
         * The ratio is ignored and the picture is always drawn at 640x480 before turning; CameraX
         * chooses the capture resolution by it.
         */
        fun setTargetAspectRatio(aspectRatio: Int): Builder = this

        fun setTargetRotation(rotation: Int): Builder = apply { targetRotation = rotation }

        fun build(): ImageCapture = ImageCapture(flashMode, targetRotation)
    }

    companion object {
        const val FLASH_MODE_AUTO = 0
        const val FLASH_MODE_ON = 1
        const val FLASH_MODE_OFF = 2
        const val ERROR_FILE_IO = 1
        const val ERROR_CAMERA_CLOSED = 3
    }
}
