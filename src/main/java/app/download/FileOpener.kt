/*
 * Chooses where downloaded bytes are written, taking the first destination the environment offers:
 * a direct File, a content Uri, a name inside a downloads subfolder, or a generated name in the
 * app's downloads folder. The opened stream comes back wrapped together with the File or Uri it
 * writes to, so the caller also learns the location.
 */
package app.download

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

object FileOpener {

    fun openSink(
        env: DownloadEnvironment, format: String
    ): OutputTarget {

        // The Uri and the name/folder pair are requested up front, even when a direct File wins
        // below.
        val context: Context = env.getContext()
        val uri = env.getUri(format)
        val nameFolder= env.getNameAndFolder()

        return when {
            /* 1️⃣ Direct File path */
            env.getFile() != null -> {
                val file = env.getFile()
                OutputTarget(
                    stream = FileOutputStream(file),
                    file = file
                )
            }

            /* 2️⃣ Content Uri */
            uri != null -> {
                // The content resolver may return null here, which is why OutputTarget.stream is
                // nullable.
                OutputTarget(
                    stream = context.contentResolver.openOutputStream(uri),
                    uri = uri
                )
            }

            /* 3️⃣ Named file in a subfolder of the downloads folder */
            nameFolder !=null ->{
                val name = nameFolder.first
                val folder = nameFolder.second
                val folderPath ="${context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)}/$folder"
                val folderDir = File(folderPath)

                // mkdirs returns false when the folder already exists, so an error is thrown only
                // if the folder still does not exist afterwards.
                val mkdirs = folderDir.mkdirs()

                if (!mkdirs && !folderDir.exists()) {
                    throw Exception("no folder exist")
                }

                val file = File(folderPath,name)
                OutputTarget(
                    stream = FileOutputStream(file),
                    file = file
                )

            }

            /* 4️⃣ Default downloads folder fallback */
            else -> {
                val fileName = env.getFileName()
                // With no name and format image/png, the file is named with the current epoch
                // millis plus .png.
                val finalName = if (fileName.isNullOrEmpty()) {
                    "${System.currentTimeMillis()}.${
                        MimeTypeMap.getSingleton().getExtensionFromMimeType(format)
                    }"
                } else fileName

                val file = File(
                    context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString(),
                    finalName
                )
                OutputTarget(stream = FileOutputStream(file), file = file)
            }
        }
    }

    class OutputTarget(
        val stream: OutputStream?,
        val file: File? = null,
        val uri: Uri? = null
    )
}
