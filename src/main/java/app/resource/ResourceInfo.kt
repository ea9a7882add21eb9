package app.resource

import android.content.Context
import android.net.Uri
import app.download.DownloadEnvironment
import app.crash.AppUtils
import java.io.File

class ResourceInfo(val resourceId: Int, val resourcePath: String) : DownloadEnvironment {
	override fun getNameAndFolder(): Pair<String, String> {
		// First is "resources/<id>", second is resourcePath; id 7 gives "resources/7".
		return Pair("resources/${resourceId}", resourcePath)
	}

	/**
	 * Uri, file and file name are always null here.
	 */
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
