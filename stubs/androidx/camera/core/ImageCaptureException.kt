// Stand-in for CameraX (androidx.camera.core.ImageCaptureException), which no registry here serves.
package androidx.camera.core

class ImageCaptureException(val imageCaptureError: Int, message: String, cause: Throwable?) :
    Exception(message, cause)
