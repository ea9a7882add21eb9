/*
 * Decodes a downloaded zip, located by a file Uri, into in-memory data for the given effect
 * element. Stickers parse sticker.xml into layer infos, and normal filters parse filter.xml into a
 * lookup info. Each then loads the named bitmaps from the same zip concurrently, one child
 * coroutine per name, waits for all of them and appends the found bitmaps in listed order. The
 * parsed result is stored back onto the element. Music needs no work, art filters return the
 * element itself, and unknown element types throw.
 */
package app.resource

import android.graphics.Bitmap
import android.net.Uri
import app.effects.xml.NormalFilterXmlAnalyzer
import app.effects.xml.StickerXmlAnalyzer
import app.image.getBitmapFromZip
import app.image.getXmlStreamFromZip
import app.resource.effect.Element2
import app.resource.effect.model.FilterArtResource
import app.resource.effect.model.FilterNormalResource
import app.resource.effect.model.MusicResource
import app.resource.effect.model.StickerResource
import java.io.File
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

class UriElementDecoder(private val resource: Element2, private val uri: Uri) {

    suspend fun decode(): Any {
        // The frame loads run as children of this scope, so decode returns only after all of them
        // finish, and a failure in one cancels the rest and is rethrown.
        return coroutineScope {
            when (resource) {
                is StickerResource -> {
                    // The Uri string must be an absolute file: URI, because File(URI) rejects any
                    // other form.
                    val file = File(URI(uri.toString()))
                    val stream = getXmlStreamFromZip(file, "sticker.xml")
                    // A null stream fails here with a NullPointerException.
                    val infoList = StickerXmlAnalyzer().parseLayers(stream!!)

                    infoList.forEach { info ->
                        val hashMap = ConcurrentHashMap<String, Bitmap?>()
                        // A name whose bitmap cannot be read is never put in the map, so it is
                        // skipped below and the list gets shorter instead of failing.
                        info.bitmapFileNames.map { frameName ->
                            launch {
                                getBitmapFromZip(file, frameName)
                                    ?.let { hashMap[frameName] = it }
                            }
                        }.joinAll()
                        // Bitmaps are added in the order the frames are listed
                        info.bitmaps.addAll(info.bitmapFileNames.mapNotNull { hashMap[it] })
                    }

                    // Assigned only after every layer's bitmaps are attached.
                    resource.stickerInfoList = infoList
                }

                is MusicResource -> {
                }

                is FilterNormalResource -> {
                    val file = File(URI(uri.toString()))
                    val stream = getXmlStreamFromZip(file, "filter.xml")
                    val readFilterInfo = NormalFilterXmlAnalyzer().parse(stream!!)
                    readFilterInfo.apply {
                        bitmap = getBitmapFromZip(file, bitmapFileName ?: "")
                        // Both effects and lightEffectsInfo are optional, and each block that is
                        // present runs the same load-then-order step, one after the other.
                        effects?.run {
                            val hashMap = ConcurrentHashMap<String, Bitmap?>()
                            bitmapFileNames.map { name ->
                                launch {
                                    getBitmapFromZip(file, name)
                                        ?.let { hashMap[name] = it }
                                }
                            }.joinAll()
                            // The order follows the XML order of the names.
                            // Repeated names share one bitmap.
                            this.bitmaps.addAll(bitmapFileNames.mapNotNull { hashMap[it] })
                        }

                        lightEffectsInfo?.run {
                            val hashMap = ConcurrentHashMap<String, Bitmap?>()
                            bitmapFileNames.map { name ->
                                launch {
                                    getBitmapFromZip(file, name)
                                        ?.let { hashMap[name] = it }
                                }
                            }.joinAll()
                            this.bitmaps.addAll(bitmapFileNames.mapNotNull { hashMap[it] })
                        }
                    }

                    // Set only once all bitmaps are in place, so the element never holds a
                    // half-loaded lookup info.
                    resource.lookupInfo = readFilterInfo
                }

                is FilterArtResource -> {
                    resource
                }

                else -> {
                    // Any other element type makes decode fail with a generic Exception.
                    throw Exception("Unknown downloaded resource element")
                }
            }
        }
    }
}
