/*
 * Downloads a URL into a sink from FileOpener and reports each stage as DownloadState values on
 * the collecting flow. Bytes are copied in 8 KiB chunks, with a Progress after each chunk. The
 * sink's Uri, or else a file Uri, is reported in Completed. A null body or any exception becomes
 * Failed, and Idle ends every run.
 */
package app.download

import android.net.Uri
import app.download.DownloadState.Completed
import app.download.DownloadState.Failed
import app.download.DownloadState.Idle
import app.download.DownloadState.Progress
import kotlinx.coroutines.flow.FlowCollector
import java.io.BufferedInputStream

suspend fun FlowCollector<DownloadState>.downloadFlowBlock(url: String, build: DownloadEnvironment) {
    val startTime = System.currentTimeMillis()
    try {
        val response = DownloadApiProvider.api.requestDownload(url)
        response.body()?.run {
            val fileSize = contentLength()
            val mimeType = contentType().toString()
            val ips = byteStream()
            val res = FileOpener.openSink(build, mimeType)
            val out = res.stream ?: throw RuntimeException("ops is null")
            val bufferSize = 8 * 1024
            val bytes = ByteArray(bufferSize)
            val bufferedIns = ips.buffered(bufferSize)
            var totalRead = 0L
            var len: Int
            try {
                while (bufferedIns.read(bytes, 0, bufferSize).also { len = it } != -1) {
                    out.write(bytes, 0, len)
                    totalRead += len
                    val progress = totalRead.toFloat() / fileSize
                    emit(Progress(totalRead, fileSize, if (progress <= 0) 0f else progress))
                }
            } finally {
                bufferedIns.close()
                out.close()
                ips.close()
                close()
            }
            res.uri?.let {
                emit(Completed(it, System.currentTimeMillis() - startTime))
            } ?: run {
                emit(Completed(Uri.fromFile(res.file), System.currentTimeMillis() - startTime))
            }
        } ?: throw RuntimeException("download response body is null")
    } catch (e: Exception) {
        emit(Failed(e, System.currentTimeMillis() - startTime))
    } finally {
        // Sent after both Completed and Failed, so collectors always see a final resting state.
        emit(Idle())
    }
}
