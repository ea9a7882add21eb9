/*
 * Reads a filter configuration XML with a namespace-aware SAX parser into one LookupInfo that
 * lives as long as the analyzer. parse sends the stream through NormalFilterHandler. The handler
 * copies the filter element's attributes into that LookupInfo. Each effects or lightEffects
 * element opens a new EffectsInfo in currentEffects, frame elements append image names to it, and
 * endElement stores it into the filter when its element closes. Every call shares the parser,
 * handler, filter and currentEffects and returns the same LookupInfo.
 */
package app.effects.xml

import app.crash.Logger
import app.resource.effect.model.EffectsInfo
import app.resource.effect.model.LookupInfo
import java.io.InputStream
import javax.xml.parsers.SAXParser
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/**
 * 普通滤镜配置信息解析
 * 普通滤镜 xml格式：
 * <filter
 *      lightEffectsBlendType="1"
 *      lightEffectsUp="1"
 *      lookup="stitch3x3.bmp"
 *      lookupInstenity="50">
 *      <effects frameRate="15">
 *          <frame image="a.jpg"/>
 *          <frame image="a.jpg"/>
 *          <frame image="a.jpg"/>
 *      </effects>
 * </filter>
 */

class NormalFilterXmlAnalyzer {

    /**
     * 使用SAX方式解析xml
     */
    val parser: SAXParser = SAXParserFactory.newInstance().apply { isNamespaceAware = true }.newSAXParser()
    /**
     * 普通滤镜配置
     */
    val filter = LookupInfo()
    /**
     * 负责接收SAXParser的回调
     */
    val handler = NormalFilterHandler()
    /**
     * 当前正在解析的effects
     */
    var currentEffects: EffectsInfo? = null
    /**
     * Locked on the analyzer because the parser, the handler and the filter it fills are single
     * instances. A failure is logged and then rethrown, so callers still receive the original
     * exception.
     */
    @Synchronized
    fun parse(stream: InputStream): LookupInfo{
        try {
            // Blocks until the whole document is read, calling the handler for each element in
            // document order; filter holds the result only after this returns.
            parser.parse(stream, handler)
            return filter
        } catch (e: Exception) {
            Logger.logChunked("NormalFilterXmlAnalyzer", "解析失败")
            throw e
        }
    }

    inner class NormalFilterHandler: DefaultHandler() {
        override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
            Logger.logChunked("NormalFilterXmlAnalyzer", "解析$localName")

            // The cases below compare localName, which relies on the namespace-aware factory set
            // up in parser.
            if(attributes != null) {
                when (localName) {
                    "filter" -> {
                        // 读取标签属性
                        for(i in 0 until attributes.length){
                            Logger.logChunked("NormalFilterXmlAnalyzer",
                                    "解析$localName -- attr ${attributes.getQName(i)} = ${attributes.getValue(i)}")
                            val value = attributes.getValue(i)
                            // Attributes are matched by qualified name. Numeric values that fail
                            // to parse become 0, e.g. lookupInstenity="50" gives 50 and "abc"
                            // gives 0.
                            when(attributes.getQName(i)) {
                                "lookup" -> filter.bitmapFileName = value
                                "lookupInstenity" -> filter.intensity = try{ value.toInt()} catch (e: Exception) {0}
                                "lightEffectsUp" -> filter.lightEffectsUp = try{ value.toInt()} catch (e: Exception) {0}
                                "lightEffectsBlendType" -> filter.lightEffectsBlendType = try{ value.toInt()} catch (e: Exception) {0}
                            }
                        }
                    }
                    "effects" ->  {
                        // Each effects element starts a fresh EffectsInfo, replacing whatever
                        // currentEffects held before.
                        currentEffects = EffectsInfo(false)
                        // 读取标签属性
                        for(i in 0 until attributes.length){
                            Logger.logChunked("NormalFilterXmlAnalyzer",
                                    "解析$localName -- attr ${attributes.getQName(i)} = ${attributes.getValue(i)}")
                            val value = attributes.getValue(i)
                            // frameRate uses toIntOrNull, so an unparsable value leaves null
                            // instead of the 0 used on the filter element.
                            when(attributes.getQName(i)) {
                                "frameRate" -> currentEffects?.frameRate = value.toIntOrNull()
                            }
                        }
                    }
                    "lightEffects" ->  {
                        // Collects frames the same way as effects, but is built with true and
                        // later stored in lightEffectsInfo.
                        currentEffects = EffectsInfo(true)
                        // 读取标签属性
                        for(i in 0 until attributes.length){
                            Logger.logChunked("NormalFilterXmlAnalyzer",
                                    "解析$localName -- attr ${attributes.getQName(i)} = ${attributes.getValue(i)}")
                            val value = attributes.getValue(i)
                            when(attributes.getQName(i)) {
                                "frameRate" -> currentEffects?.frameRate = value.toIntOrNull()
                            }
                        }
                    }
                    "frame" ->
                        // 读取标签属性
                        for(i in 0 until attributes.length){
                            Logger.logChunked("NormalFilterXmlAnalyzer",
                                    "解析$localName -- attr ${attributes.getQName(i)} = ${attributes.getValue(i)}")
                            val value = attributes.getValue(i)
                            // A frame seen before any effects or lightEffects element finds
                            // currentEffects null and is dropped by the safe call.
                            when(attributes.getQName(i)) {
                                "image" -> currentEffects?.bitmapFileNames?.add(value)
                            }
                        }
                    else -> {}
                }
            }

            super.startElement(uri, localName, qName, attributes)
        }

        /**
         * Text content is ignored; every value comes from attributes.
         */
        override fun characters(ch: CharArray?, start: Int, length: Int) {
            super.characters(ch, start, length)
        }

        /**
         * Publishes the collected EffectsInfo when its element closes. For example, effects with
         * frameRate="15" and three frame children ends with frameRate 15 and three image names in
         * filter.effects.
         */
        override fun endElement(uri: String?, localName: String?, qName: String?) {
            when(localName) {
                "effects" -> filter.effects = currentEffects
                "lightEffects" -> filter.lightEffectsInfo = currentEffects
            }
            super.endElement(uri, localName, qName)
        }
    }
}
