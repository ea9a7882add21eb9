package app.image

import android.net.Uri
import android.provider.MediaStore
import app.crash.AppUtils

object MediaPathUtils {

    /**
     * The file path (_data column) of the first row that uri and selection match, or null.
     */
    fun queryDataPath(uri: Uri, selection: String?): String? {
        AppUtils.getContext().contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), selection, null, null)?.use {
            if (it.moveToFirst()) {
                return it.getString(it.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))
            }
        }
        return null
    }
}
