package app.home.resource

import android.content.Context
import android.net.Uri
import app.download.DownloadEnvironment
import app.crash.AppUtils
import java.io.File

class ResourceRequest(
    val resourceId: Int,
    val downloadPath: String,
) : DownloadEnvironment {

    override fun getContext(): Context = AppUtils.appContext()

    override fun getFile(): File? {
        return null
    }

    override fun getUri(contentType: String): Uri? {
        return null
    }

    override fun getFileName(): String? {
        return null
    }

    /**
     * The name is downloadPath in folder "HomeResource/<id>" (for example HomeResource/42); the
     * file, URI and file-name hooks return null.
     */
    override fun getNameAndFolder(): Pair<String, String> {
        return Pair(
            first = downloadPath,
            second = "HomeResource/$resourceId",
        )
    }
}
