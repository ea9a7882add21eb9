// Stand-in for CameraX (androidx.camera.core.ImageProxy, ImageInfo), which no registry here serves.
package androidx.camera.core

import android.media.Image

interface ImageProxy : AutoCloseable {
    val image: Image?
    val imageInfo: ImageInfo
    override fun close()
}

interface ImageInfo {
    val rotationDegrees: Int
}
