/*
 * Reads a template XML into a single D3DInfo with a namespace-aware SAX parser. Only the Template
 * element is examined. Its numeric and boolean attributes set fields on config, and each filterId
 * or stickerId attribute appends a resource to config.elements. Every call fills and returns the
 * same D3DInfo, so elements accumulate across parses while scalar fields keep their last parsed
 * value.
 */
package app.effects.xml

import app.crash.Logger
import app.resource.effect.model.D3DInfo
import app.resource.effect.model.FilterNormalResource
import app.resource.effect.model.StickerResource
import java.io.InputStream
import javax.xml.parsers.SAXParser
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

class TemplateXmlAnalyzer {

    /**
     * 使用SAX方式解析xml
     */
    val parser: SAXParser = SAXParserFactory.newInstance().apply { isNamespaceAware = true }.newSAXParser()
    /**
     * 模板的D3D渲染配置
     */
    val config = D3DInfo()
    /**
     * 负责接收SAXParser的回调
     */
    val handler = TemplateHandler()

    /**
     * Parses a D3D template.xml into config and returns it. Synchronized because config is shared
     * by every call.
     */
    @Synchronized
    fun parseXmlStream(stream: InputStream): D3DInfo {
        // There is no catch here, so parse errors reach the caller without logging; config holds
        // the result once this returns.
        parser.parse(stream, handler)
        return config
    }

    inner class TemplateHandler: DefaultHandler() {
        override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
            Logger.logChunked("D3DXmlAnalyzer", "解析$localName")

            // Every other element, including any child of Template, falls to the empty branch.
            when (localName) {
                "Template" ->
                    // 读取标签属性
                    if(attributes != null) {
                        for(i in 0 until attributes.length){
                            Logger.logChunked("D3DXmlAnalyzer",
                                    "解析$localName -- attr ${attributes.getQName(i)} = ${attributes.getValue(i)}")
                            val value = attributes.getValue(i)
                            // Each filterId and stickerId attribute adds one entry, so a Template
                            // carrying both gets two elements.
                            if (attributes.getQName(i) == "filterId") {
                                config.elements.add(FilterNormalResource(value))
                            }
                            if (attributes.getQName(i) == "stickerId") {
                                config.elements.add(StickerResource(value))
                            }
                            if (attributes.getQName(i) == "duration") {
                                // Numeric attributes fall back to 0 on bad input, e.g.
                                // duration="2.5" gives 2.5f and "abc" gives 0f.
                                config.duration = try{ value.toFloat()} catch (e: Exception) {0f}
                            }
                            if (attributes.getQName(i) == "cover") {
                                config.cover = try{ value.toInt() } catch (e: Exception) {0}
                            }
                            if (attributes.getQName(i) == "speed") {
                                config.speed = try{ value.toFloat() } catch (e: Exception) {0f}
                            }
                            if (attributes.getQName(i) == "direction") {
                                config.direction = try{ value.toInt() } catch (e: Exception) {0}
                            }
                            if (attributes.getQName(i) == "range") {
                                config.range = try{ value.toInt() } catch (e: Exception) {0}
                            }
                            if (attributes.getQName(i) == "dropFrame") {
                                // toBoolean is true only for "true" in any letter case, so "1" or
                                // "yes" give false.
                                config.dropFrame = try{ value.toBoolean() } catch (e: Exception) {false}
                            }
                        }
                    }
                else -> {}
            }
            super.startElement(uri, localName, qName, attributes)
        }

        override fun characters(ch: CharArray?, start: Int, length: Int) {
            super.characters(ch, start, length)
        }

        /**
         * Nothing is finalized at end tags; config is complete once the Template start tag has
         * been handled.
         */
        override fun endElement(uri: String?, localName: String?, qName: String?) {
            super.endElement(uri, localName, qName)
        }
    }
}
