package app.download

import android.content.Context
import android.net.Uri
import java.io.File

/**
 * FileOpener tries these in order: file, uri, name and folder, then file name.
 */
interface DownloadEnvironment {
    fun getUri(format: String): Uri?   // Uri → content resolver stream
    fun getFile(): File?                    // File → FileOutputStream
    fun getContext(): Context
    fun getFileName(): String?
    fun getNameAndFolder():Pair<String,String>? // String->name String->folder

}
