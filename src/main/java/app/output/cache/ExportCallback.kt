/*
 * Forwards exporter events to the UI on the main thread through TaskExecutor: progress goes into
 * the view model's live data, and previews, the result file and error messages go to the lambdas
 * given at construction.
 */
package app.output.cache

import android.graphics.Bitmap
import app.task.TaskExecutor
import media.export.VideoExportCallback
import java.io.File

internal class ExportCallback(
    private val viewModel: CacheViewModel,
    private val onPreviewReady: (Bitmap) -> Unit,
    private val onFailure: (String) -> Unit,
    private val onResult: (File) -> Unit
) : VideoExportCallback {

    override fun onProgress(progress: Int) {
        TaskExecutor.postOnMain {
            viewModel.progress.setValueWithTrace(progress)
        }
    }

    override fun onThumbnail(preview: Bitmap) {
        TaskExecutor.postOnMain {
            onPreviewReady(preview)
        }
    }

    override fun onComplete(result: Any) {
        // The cast runs on the calling thread before posting, so a result that is not a File
        // throws there.
        val file = result as File
        TaskExecutor.postOnMain {
            onResult(file)
        }
    }

    override fun onError(msg: String) {
        TaskExecutor.postOnMain {
            onFailure(msg)
        }
    }
}
