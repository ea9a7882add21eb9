/*
 * Models a download's lifecycle as a closed set of states: idle, progress with byte counts,
 * completed with a Uri, or failed.
 */
package app.download

import android.net.Uri

sealed class DownloadState {
    class Idle : DownloadState()
    class Progress(val bytesDone: Long,
                   val bytesTotal: Long,
                   val percent: Float) : DownloadState()

    class Completed(val uri: Uri, size: Long) : DownloadState()
    class Failed(val error: Throwable, size: Long) : DownloadState()
}
