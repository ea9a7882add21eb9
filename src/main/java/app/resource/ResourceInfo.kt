/*
 * Describes one downloadable resource to the download layer: a name plus a per-id folder and the
 * app context, while the URI, file and file name are all null.
 */
package app.resource

import android.content.Context
import android.net.Uri
import app.download.DownloadEnvironment
import app.crash.AppUtils
import java.io.File

class ResourceInfo(val resourceId: Int, val resourcePath: String) : DownloadEnvironment {
	override fun getNameAndFolder(): Pair<String, String> {
		// First is the name resourcePath, second the folder "resources/<id>"; id 7 gives "resources/7".
		return Pair(resourcePath, "resources/${resourceId}")
	}

	override fun getUri(contentType: String): Uri? {
		return null
	}

	override fun getContext(): Context {
		return AppUtils.appContext()
	}

	override fun getFile(): File? {
		return null
	}

	override fun getFileName(): String? {
		return null
	}

}
