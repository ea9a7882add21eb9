/*
 * Receives the outcome of a CameraX capture to a file. Failures are only logged, and a success is
 * passed as a Uri to the view model's listener, if one is set.
 */
package app.preview

import android.net.Uri
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import app.crash.Logger
import java.io.File

class ImageSaveCallback(private val host: PreviewViewModel, private val file: File) :
    ImageCapture.OnImageSavedCallback {

    override fun onError(e: ImageCaptureException) {
        Logger.logChunked("preview", "take pic error: $e")
    }

    override fun onImageSaved(result: ImageCapture.OutputFileResults) {
        // When CameraX reports no savedUri, the Uri is built from the target file instead.
        val saveFile = result.savedUri ?: Uri.fromFile(file)
        Logger.logChunked("preview", "take pic: " + "saveFile exist?: ${saveFile != null}")
        host.listener?.onImageSaved(saveFile)
    }
}
