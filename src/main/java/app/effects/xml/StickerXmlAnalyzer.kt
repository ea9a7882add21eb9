/*
 * Reads a sticker XML into a list of StickerInfo layers with a namespace-aware SAX parser. Each
 * layer element creates a StickerInfo in currentLayer, and its frame children add image names to
 * it. The closing tag appends the layer to layers and clears currentLayer. parseLayers runs under
 * the analyzer's lock and returns the same layers list each time, so layers from earlier calls
 * stay in it.
 */
package app.effects.xml

import app.crash.Logger
import app.resource.effect.model.StickerInfo
import java.io.InputStream
import java.util.ArrayList
import javax.xml.parsers.SAXParser
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/**
 * 贴纸配置信息解析
 */

class StickerXmlAnalyzer {
    /**
     * 使用SAX方式解析xml
     */
    val parser: SAXParser = SAXParserFactory.newInstance().apply { isNamespaceAware = true }.newSAXParser()
    /**
     * 图层缓存
     */
    val layers = ArrayList<StickerInfo>()
    /**
     * Layer being built between a layer start tag and its end tag; it is null otherwise, so frames
     * outside a layer are skipped.
     */
    var currentLayer: StickerInfo? = null
    /**
     * 负责接收SAXParser的回调
     */
    val handler = StickerHandler()
    /**
     * Synchronized because layers and currentLayer are shared across calls; errors are logged and
     * rethrown.
     */
    @Synchronized
    fun parseLayers(stream: InputStream): ArrayList<StickerInfo> {
        try {
            parser.parse(stream, handler)
            Logger.logChunked("StickerXmlAnalyzer", "解析成功 " + layers)
            return layers
        } catch (e: Exception) {
            Logger.logChunked("StickerXmlAnalyzer", "解析失败")
            throw e
        }
    }

    inner class StickerHandler: DefaultHandler() {
        override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
            Logger.logChunked("StickerXmlAnalyzer", "解析$localName")

            // Elements without a local name or attributes are skipped.
            if(attributes != null && localName != null) {
                when (localName) {
                    "layer" ->  {
                        currentLayer = StickerInfo()
                        // 读取标签属性
                        for(i in 0 until attributes.length){
                            Logger.logChunked("StickerXmlAnalyzer",
                                    "解析$localName -- attr ${attributes.getQName(i)} = ${attributes.getValue(i)}")
                            val value = attributes.getValue(i)
                            // index, frameRate and blendType fall back to 0 when not integers,
                            // e.g. frameRate="12" gives 12 and "x" gives 0.
                            when(attributes.getQName(i)) {
                                "index" -> currentLayer?.index = try{ value.toInt()} catch (e: Exception) {0}
                                "frameRate" -> currentLayer?.frameRate = try{ value.toInt()} catch (e: Exception) {0}
                                "blendType" -> currentLayer?.blendType = try{ value.toInt()} catch (e: Exception) {0}
                            }
                        }
                    }
                    "frame" ->
                        // 读取标签属性
                        for(i in 0 until attributes.length){
                            Logger.logChunked("StickerXmlAnalyzer",
                                    "解析$localName -- attr ${attributes.getQName(i)} = ${attributes.getValue(i)}")
                            val value = attributes.getValue(i)
                            when(attributes.getQName(i)) {
                                "image" -> currentLayer?.bitmapFileNames?.add(value)
                            }
                        }
                }
            }

            super.startElement(uri, localName, qName, attributes)
        }

        override fun characters(ch: CharArray?, start: Int, length: Int) {
            super.characters(ch, start, length)
        }

        override fun endElement(uri: String?, localName: String?, qName: String?) {
            when(localName) {
                "layer" -> {
                    // Only a closed layer is added, so two layer elements yield two entries in
                    // document order.
                    currentLayer?.let {layers.add(it)}
                    currentLayer = null
                }
            }
            super.endElement(uri, localName, qName)
        }
    }

}
