/*
 * Finds one named entry in a zip archive and returns it, either as a screen-sized Bitmap or as an
 * in-memory stream. Both functions walk the entries with a ZipInputStream on the file but read the
 * matching entry through a separate ZipFile on the same file. A match needs a non-directory entry
 * whose full name equals the argument exactly. Each function closes both readers before returning
 * and returns null when nothing matches.
 */
package app.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.view.WindowManager
import app.crash.AppUtils
import app.crash.Logger
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

/**
 * The entry is decoded in two passes that share one Options object: the first reads only the size,
 * and the second decodes pixels with a power-of-two inSampleSize chosen against the screen size.
 */
fun getBitmapFromZip(file: File, picName: String): Bitmap? {
    val fii = FileInputStream(file)
    val fi = ZipFile(file)
    val zipInput = ZipInputStream(fii)
    zipInput.apply {
        var entry: ZipEntry? = nextEntry
        BitmapFactory.Options().apply {
            while (entry != null) {
                if (!entry.isDirectory && entry.name == picName) {
                    Logger.logChunked("ZipUtils", "Find Bitmap , $picName")
                    val imageStream = fi.getInputStream(entry)
                    // Bounds-only pass: this fills outWidth and outHeight without allocating
                    // pixels, so the entry has to be opened again for the real decode.
                    inJustDecodeBounds = true
                    BitmapFactory.decodeStream(imageStream, null, this)
                    imageStream.close()
                    inSampleSize = 1
                    // Width and height come from the default display, so the target is the whole
                    // screen size.
                    val width =
                        (AppUtils.getApplication().getSystemService(Context.WINDOW_SERVICE) as WindowManager).let {
                            Point().apply {
                                it.defaultDisplay.getSize(this)
                            }.x
                        }
                    val height =
                        (AppUtils.getApplication().getSystemService(Context.WINDOW_SERVICE) as WindowManager).let {
                            Point().apply {
                                it.defaultDisplay.getSize(this)
                            }.y
                        }
                    val realHeight = outHeight
                    val realWidth = outWidth
                    // Double the sample size while half the image still covers the screen
                    if (realHeight > height || realWidth > height) {
                        val halfHeight: Int = realHeight / 2
                        val halfWidth: Int = realWidth / 2
                        // Example with a 1080x1920 screen and an 8000x6000 image: halfHeight is
                        // 3000 and halfWidth is 4000. At 1 both halves still cover the screen, so
                        // the size goes to 2. At 2 the height is 1500, which is below 1920, so the
                        // final size is 2.
                        while (halfHeight / inSampleSize >= height && halfWidth / inSampleSize >= width) {
                            inSampleSize *= 2
                        }
                    }
                    Logger.logChunked("ZipUtils", "Bitmap sample size, $inSampleSize")

                    // This switches to a full decode, which now uses the sample size left in the
                    // same Options.
                    inJustDecodeBounds = false
                    fi.getInputStream(entry).use {
                        // Returning inside use closes the entry stream after decoding, and the
                        // also block closes both archive readers before the Bitmap goes out.
                        return BitmapFactory.decodeStream(it, null, this).also {
                            Logger.logChunked("ZipUtils", "Get Bitmap , $picName")
                            zipInput.close()
                            fi.close()
                        }
                    }
                }
                entry = nextEntry
            }
        }
    }
    // This is reached only after every entry was scanned without a match.
    Logger.logChunked("ZipUtils", "Not Find Bitmap , $picName")
    zipInput.closeEntry()
    zipInput.close()
    fi.close()
    return null
}

/**
 * Opening the archive can throw IOException, which goes straight to the caller. On a match the
 * caller gets a ByteArrayInputStream that holds no file handle.
 */
@Throws(IOException::class)
fun getXmlStreamFromZip(file: File, xmlName: String): InputStream? {
    val fii = FileInputStream(file)
    val fi = ZipFile(file)
    val zipInput = ZipInputStream(fii)
    zipInput.apply {
        var entry: ZipEntry? = nextEntry
        while (entry != null) {
            if (!entry.isDirectory && entry.name == xmlName) {
                Logger.logChunked("ZipUtils", "Find Xml , $xmlName")
                // The scanning stream is closed before the ZipFile read, so only the ZipFile is
                // still open during the copy.
                zipInput.close()
                // Read whole, so the zip file is closed here and not left to the caller.
                return fi.use { it.getInputStream(entry).readBytes().inputStream() }
            }
            entry = nextEntry
        }
    }
    Logger.logChunked("ZipUtils", "Not Find Xml , $xmlName")
    zipInput.closeEntry()
    zipInput.close()
    fi.close()
    return null
}
