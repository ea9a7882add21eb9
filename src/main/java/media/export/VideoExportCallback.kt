package media.export

import android.graphics.Bitmap

/**
 * Events of one export, reported on the exporter's thread.
 */
interface VideoExportCallback {
    /** Percent of the frames written, 0 to 100. */
    fun onProgress(progress: Int)

    /** The first rendered frame. */
    fun onThumbnail(preview: Bitmap)

    /** The finished video file. */
    fun onComplete(result: Any)

    fun onError(msg: String)
}
