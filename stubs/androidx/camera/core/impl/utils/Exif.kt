// Stand-in for CameraX (androidx.camera.core.impl.utils.Exif), which no registry here serves: the
// members used, over the platform's ExifInterface.
package androidx.camera.core.impl.utils

import android.media.ExifInterface
import java.io.File
import java.io.InputStream

/**
 * Wraps the platform's ExifInterface. Its save() only writes the attributes back, whereas
 * CameraX's Exif.save() also stamps the last-modified date and time first.
 */
class Exif private constructor(private val exifInterface: ExifInterface) {

    fun getOrientation(): Int =
        exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)

    /** Adds a horizontal mirror to the orientation the image already has. */
    fun flipHorizontally() {
        val orientation = when (getOrientation()) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> ExifInterface.ORIENTATION_NORMAL
            ExifInterface.ORIENTATION_ROTATE_180 -> ExifInterface.ORIENTATION_FLIP_VERTICAL
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> ExifInterface.ORIENTATION_ROTATE_180
            ExifInterface.ORIENTATION_TRANSPOSE -> ExifInterface.ORIENTATION_ROTATE_270
            ExifInterface.ORIENTATION_ROTATE_90 -> ExifInterface.ORIENTATION_TRANSVERSE
            ExifInterface.ORIENTATION_TRANSVERSE -> ExifInterface.ORIENTATION_ROTATE_90
            ExifInterface.ORIENTATION_ROTATE_270 -> ExifInterface.ORIENTATION_TRANSPOSE
            else -> ExifInterface.ORIENTATION_FLIP_HORIZONTAL
        }
        exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString())
    }

    fun save() {
        exifInterface.saveAttributes()
    }

    companion object {
        @JvmStatic
        fun createFromInputStream(inputStream: InputStream): Exif = Exif(ExifInterface(inputStream))

        @JvmStatic
        fun createFromFile(file: File): Exif = Exif(ExifInterface(file.absolutePath))
    }
}
