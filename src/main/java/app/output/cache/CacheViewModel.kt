/*
 * Keeps export state shared with the screen: a cache directory under the app's external files dir,
 * the current exporter and its progress as live data. The directory is made when the view model is
 * built; on clearing, its entries are deleted and any exporter is cancelled and released.
 */
package app.output.cache

import androidx.lifecycle.ViewModel
import app.livedata.TracedLiveData
import app.crash.AppUtils
import media.export.VideoExporter
import java.io.File

class CacheViewModel : ViewModel() {
    val cacheDirName = "caches"
    val externalDir = AppUtils.getAppContext().getExternalFilesDir(null)?.path
    var cachePath = "$externalDir${File.separator}caches"
    var exportTask: VideoExporter? = null
    val progress = TracedLiveData<Int>()

    init {
        val file = File(cachePath)
        if (!file.exists() || !file.isDirectory) {
            file.mkdir()
        }
    }

    override fun onCleared() {
        super.onCleared()

        // Clear caches
        val normalizedCachePath = cachePath.let {
            // Adds a trailing separator when absent, so ".../caches" becomes ".../caches/".
            when (it.endsWith(File.separator)) {
                false -> it + File.separator
                true -> it
            }
        }

        val cacheDir = File(normalizedCachePath)
        if (cacheDir.exists() && cacheDir.isDirectory) {
            val files = cacheDir.listFiles()
            // Deletion stops at the first entry that fails to delete, leaving later entries in
            // place.
            for (i in files.indices) {
                if (files[i].isFile) {
                    if (!AppUtils.deleteFile(files[i].absolutePath)) {
                        break
                    }
                } else {
                    if (!AppUtils.deleteDirectory(files[i].absolutePath)) {
                        break
                    }
                }
            }
        }

        exportTask?.run {
            cancelled = true
            release()
            renderer?.release()
            renderer = null
        }
    }

}
