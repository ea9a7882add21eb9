/*
 * Reads a dynamic theme template from XML with a SAX parser and builds a DynamicInfo whose sizes
 * are fractions of the template size. parseDynamicData feeds the stream to the inner XmlHandler,
 * which fills the shared template field. Template attributes set template-wide values and add
 * filter and music elements. Each layer element builds a LayerInfo that is held in currentLayer
 * until its end tag, and animation elements read while it is open attach configs to it. After
 * parsing, normalize divides layer sizes, positions and anchors by the template width and height
 * and sets the template itself to 1 x 1, while bad attribute values fall back to zero, false or
 * TYPE_0 instead of stopping the parse.
 */
package app.effects.xml

import app.crash.Logger
import app.resource.effect.model.BlurAnimationConfig
import app.resource.effect.model.DistortionAnimationConfig
import app.resource.effect.model.DynamicInfo
import app.resource.effect.model.FilterArtResource
import app.resource.effect.model.FilterNormalResource
import app.resource.effect.model.LayerInfo
import app.resource.effect.model.LayerType
import app.resource.effect.model.MusicResource
import app.resource.effect.model.OpacityAnimationConfig
import app.resource.effect.model.RotateAnimationConfig
import app.resource.effect.model.ScaleAnimationConfig
import app.resource.effect.model.SpeedType
import app.resource.effect.model.TranslationAnimationConfig
import app.themestore.ThemeStoreHelper
import java.io.InputStream
import javax.xml.parsers.SAXParser
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/**
 * One instance owns one parser, one handler and one DynamicInfo, and all three keep state between
 * calls; parseDynamicData is synchronized so two threads never drive that shared state at once.
 */
internal class DynamicThemeXmlAnalyzer {
    /**
     * Created once per analyzer and returned by reference from parseDynamicData, so each parse
     * writes into this same object and its element and layer lists rather than into a fresh one.
     */
    val template: DynamicInfo = DynamicInfo()
    /**
     * Holds the layer whose start tag has been seen but not its end tag; animation elements attach
     * to it, and endElement moves it into template.layerInfoList and clears it. It is null outside
     * any layer, so animation elements found there are parsed and then dropped.
     */
    private var currentLayer: LayerInfo? = null
    /**
     * Namespace awareness makes SAX report each element's local name, which the handler matches,
     * so a tag written with a bound prefix still matches by its local part.
     */
    private val parser: SAXParser = SAXParserFactory.newInstance().apply { isNamespaceAware = true }.newSAXParser().apply {
        // Do not resolve external entities; parsers that lack these features keep their defaults
        try {
            // Any exception from either call is swallowed, and if the first call throws, the
            // second is never attempted.
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false)
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        } catch (e: Exception) {
        }
    }
    /**
     * Inner class instance, so its callbacks write straight into this analyzer's template and
     * currentLayer.
     */
    private val handler = XmlHandler()

    /**
     * Parses a dynamic template.xml into template, normalizes it to a 1 x 1 size and returns it.
     */
    @Synchronized
    fun parseDynamicData(stream: InputStream): DynamicInfo {
        // SAX calls the handler's startElement and endElement in document order. A malformed
        // document makes parse throw, which leaves template with whatever was added before the
        // error and skips normalize.
        parser.parse(stream, handler)
        // Runs only after the whole document is read, because it needs the template's own width
        // and height plus every layer together with its animation configs.
        normalize(template)
        return template
    }

    // 1..5 map to TYPE_1..TYPE_5, anything else to TYPE_0
    private fun speedTypeOf(type: Int): SpeedType = when (type) {
        1 -> SpeedType.TYPE_1
        2 -> SpeedType.TYPE_2
        3 -> SpeedType.TYPE_3
        4 -> SpeedType.TYPE_4
        5 -> SpeedType.TYPE_5
        else -> SpeedType.TYPE_0
    }

    /**
     * Only startElement and endElement hold logic. The handler relies on SAX reporting each
     * animation element after the start tag of the layer it belongs to.
     */
    inner class XmlHandler : DefaultHandler() {
        override fun startElement(
            uri: String?,
            localName: String?,
            qName: String?,
            attributes: Attributes?
        ) {
            // Logs every element, including elements that the when below ignores.
            Logger.log("DynamicThemeXmlAnalyzer", "解析" + localName)
            // Without attributes or a local name there is nothing to match, so the element only
            // reaches the default handler.
            if (attributes == null || localName == null) {
                super.startElement(uri, localName, qName, attributes)
                return
            }
            // Element names are matched exactly and case-sensitively, spelled as written here; any
            // other element falls through with no effect.
            when (localName) {
                "Template" -> {
                    // Attributes are applied in the order the parser reports them, and attribute
                    // names not listed in the when are ignored.
                    for (i in 0 until attributes.length) {
                        Logger.log(
                            "DynamicThemeXmlAnalyzer",
                            "解析" + localName + " -- attr " + attributes.getQName(i) + " = " + attributes.getValue(
                                i
                            )
                        )
                        val value = attributes.getValue(i)
                        // Matched by qualified name rather than local name, so an attribute
                        // written with a prefix does not match any branch.
                        when (attributes.getQName(i)) {
                            "filterId" -> {
                                // continue moves on to the next attribute, so a non-numeric
                                // filterId or an id missing from ThemeStoreHelper.itemById adds
                                // nothing and does not stop the remaining Template attributes.
                                val resourceId = value.toIntOrNull() ?: continue
                                val item = ThemeStoreHelper.itemById[resourceId] ?: continue
                                // The resource added depends on the ordinal of the item's type
                                when (item.itemType.ordinal) {
                                    // The resource stores the attribute's original text, not the
                                    // parsed resourceId: the value 007 is looked up as 7 but
                                    // stored as 007.
                                    3 -> {
                                        template.elements.add(
                                            FilterNormalResource(
                                                value
                                            )
                                        )
                                    }
                                    4 -> {
                                        template.elements.add(
                                            FilterArtResource(
                                                value
                                            )
                                        )
                                    }
                                    // Uses the same resource class as ordinal 4 and differs only
                                    // by isCartoon; ordinals other than 3, 4 and 5 add nothing.
                                    5 -> {
                                        template.elements.add(
                                            FilterArtResource(
                                                value,
                                                isCartoon = true
                                            )
                                        )
                                    }
                                    else -> {}
                                }
                            }
                            "musicId" -> template.elements.add(MusicResource(value))
                            "duration" -> template.duration = try {
                                // toFloat throws NumberFormatException on text such as 2s, so
                                // duration falls back to 0f; every float attribute in this handler
                                // follows the same pattern.
                                value.toFloat()
                            } catch (e: Exception) {
                                0f
                            }
                            "repeat" -> template.repeat = try {
                                // Kotlin's toBoolean returns true only for the text true in any
                                // letter case and does not throw on other text, so 1 or yes gives
                                // false.
                                value.toBoolean()
                            } catch (e: Exception) {
                                false
                            }
                            "speedType" -> template.speedType = try {
                                // A number outside 1..5 and a non-numeric value both end as
                                // TYPE_0, the first through speedTypeOf and the second through the
                                // catch.
                                speedTypeOf(value.toInt())
                            } catch (e: Exception) {
                                SpeedType.TYPE_0
                            }
                            "width" -> template.width = try {
                                // A bad width becomes 0f instead of staying null, so normalize
                                // still runs; float division by zero then yields Infinity for
                                // nonzero layer values and NaN for zero ones.
                                value.toFloat()
                            } catch (e: Exception) {
                                0f
                            }
                            "height" -> template.height = try {
                                value.toFloat()
                            } catch (e: Exception) {
                                0f
                            }
                            "cover" -> template.cover = try {
                                // Parsed as Int, so a decimal such as 1.5 fails and gives 0.
                                value.toInt()
                            } catch (e: Exception) {
                                0
                            }
                        }
                    }
                }
                "layer" -> {
                    // A new LayerInfo is built for each layer start tag; it reaches
                    // template.layerInfoList only when endElement sees a layer end tag.
                    currentLayer =
                        LayerInfo().also { layer ->
                            for (i in 0 until attributes.length) {
                                Logger.log(
                                    "DynamicThemeXmlAnalyzer",
                                    "解析" + localName + " -- attr " + attributes.getQName(i) + " = " + attributes.getValue(
                                        i
                                    )
                                )
                                val value = attributes.getValue(i)
                                // Unlisted attribute names are skipped. A type text other than
                                // template, person or sticker sets type to null, and image is kept
                                // as the raw file name.
                                when (attributes.getQName(i)) {
                                    "index" -> layer.index = value
                                    "width" -> layer.width = try {
                                        value.toFloat()
                                    } catch (e: Exception) {
                                        0f
                                    }
                                    "height" -> layer.height = try {
                                        value.toFloat()
                                    } catch (e: Exception) {
                                        0f
                                    }
                                    "x" -> layer.x = try {
                                        // The x and y read here are replaced in normalize whenever
                                        // the layer has a translation config, whose startX and
                                        // startY supply the position instead.
                                        value.toFloat()
                                    } catch (e: Exception) {
                                        0f
                                    }
                                    "y" -> layer.y = try {
                                        value.toFloat()
                                    } catch (e: Exception) {
                                        0f
                                    }
                                    "anchorX" -> layer.anchorX = try {
                                        value.toFloat()
                                    } catch (e: Exception) {
                                        0f
                                    }
                                    "anchorY" -> layer.anchorY = try {
                                        value.toFloat()
                                    } catch (e: Exception) {
                                        0f
                                    }
                                    "image" -> layer.bitmapFileName = value
                                    "type" -> layer.type = when (value) {
                                        "template" -> LayerType.TEMPLATE
                                        "person" -> LayerType.PERSON
                                        "sticker" -> LayerType.STICKER
                                        else -> null
                                    }
                                }
                            }
                        }
                }
                "opicity" -> {
                    // Attributes missing from the element leave the config's own defaults
                    // untouched; only speedType, the two times and the start and end values are
                    // read.
                    OpacityAnimationConfig().also { config ->
                        for (i in 0 until attributes.length) {
                            Logger.log(
                                "DynamicThemeXmlAnalyzer",
                                "解析" + localName + " -- attr " + attributes.getQName(i) + " = " + attributes.getValue(
                                    i
                                )
                            )
                            val value = attributes.getValue(i)
                            when (attributes.getQName(i)) {
                                "speedType" -> config.speedType = try {
                                    speedTypeOf(value.toInt())
                                } catch (e: Exception) {
                                    SpeedType.TYPE_0
                                }
                                "startTime" -> config.startTime = try {
                                    value.toFloat()
                                } catch (e: Exception) {
                                    0f
                                }
                                "start" -> config.start = try {
                                    value.toFloat()
                                } catch (e: Exception) {
                                    0f
                                }
                                "endTime" -> config.endTime = try {
                                    value.toFloat()
                                } catch (e: Exception) {
                                    0f
                                }
                                "end" -> config.end = try {
                                    value.toFloat()
                                } catch (e: Exception) {
                                    0f
                                }
                            }
                        }
                    }.also {
                        // Configs are added in document order, and normalize later uses the first
                        // TranslationAnimationConfig in this list for the layer position.
                        currentLayer?.animationConfigs?.add(it)
                    }
                }
                "rotate" -> {
                    // Reads the same attribute set as the opicity element.
                    RotateAnimationConfig().also { config ->
                        for (i in 0 until attributes.length) {
                            Logger.log(
                                "DynamicThemeXmlAnalyzer",
                                "解析" + localName + " -- attr " + attributes.getQName(i) + " = " + attributes.getValue(
                                    i
                                )
                            )
                            val value = attributes.getValue(i)
                            when (attributes.getQName(i)) {
                                "speedType" -> config.speedType = try {
                                    speedTypeOf(value.toInt())
                                } catch (e: Exception) {
                                    SpeedType.TYPE_0
                                }
                                "startTime" -> config.startTime = try {
                                    value.toFloat()
                                } catch (e: Exception) {
                                    0f
                                }
                                "start" -> config.start = try {
                                    value.toFloat()
                                } catch (e: Exception) {
                                    0f
                                }
                                "endTime" -> config.endTime = try {
                                    value.toFloat()
                                } catch (e: Exception) {
                                    0f
                                }
                                "end" -> config.end = try {
                                    value.toFloat()
                                } catch (e: Exception) {
                                    0f
                                }
                            }
                        }
                    }.also {
                        currentLayer?.animationConfigs?.add(it)
                    }
                }
                "translation" -> {
                    // Translation takes separate X and Y start and end values; its startX and
                    // startY later become the layer position in normalize.
                    TranslationAnimationConfig().also { config ->
                        for (i in 0 until attributes.length) {
                            Logger.log(
                                "DynamicThemeXmlAnalyzer",
                                "解析" + localName + " -- attr " + attributes.getQName(i) + " = " + attributes.getValue(
                                    i
                                )
                            )
                            val value = attributes.getValue(i)
                            when (attributes.getQName(i)) {
                                "speedType" -> config.speedType = try {
                                    speedTypeOf(value.toInt())
                                } catch (e: Exception) {
                                    SpeedType.TYPE_0
                                }
                                "startTime" -> config.startTime = try {
                                    value.toFloat()
                                } catch (e: Exception) {
                                    0f
                                }
                                "startX" -> config.startX = try {
                                    value.toFloat()
                                } catch (e: Exception) {
                                    0f
                                }
                                "startY" -> config.startY = try {
                                    value.toFloat()
                                } catch (e: Exception) {
                                    0f
                                }
                                "endTime" -> config.endTime = try {
                                    value.toFloat()
                                } catch (e: Exception) {
                                    0f
                                }
                                "endX" -> config.endX = try {
                                    value.toFloat()
                                } catch (e: Exception) {
                                    0f
                                }
                                "endY" -> config.endY = try {
                                    value.toFloat()
                                } catch (e: Exception) {
                                    0f
                                }
                            }
                        }
                    }.also {
                        currentLayer?.animationConfigs?.add(it)
                    }
                }
                "scale" -> {
                    // Reads the same attribute names as translation, with X and Y start and end
                    // values.
                    ScaleAnimationConfig().also { config ->
                        for (i in 0 until attributes.length) {
                            Logger.log(
                                "DynamicThemeXmlAnalyzer",
                                "解析" + localName + " -- attr " + attributes.getQName(i) + " = " + attributes.getValue(
                                    i
                                )
                            )
                            val value = attributes.getValue(i)
                            when (attributes.getQName(i)) {
                                "speedType" -> config.speedType = try {
                                    speedTypeOf(value.toInt())
                                } catch (e: Exception) {
                                    SpeedType.TYPE_0
                                }
                                "startTime" -> config.startTime = try {
                                    value.toFloat()
                                } catch (e: Exception) {
                                    0f
                                }
                                "startX" -> config.startX = try {
                                    value.toFloat()
                                } catch (e: Exception) {
                                    0f
                                }
                                "startY" -> config.startY = try {
                                    value.toFloat()
                                } catch (e: Exception) {
                                    0f
                                }
                                "endTime" -> config.endTime = try {
                                    value.toFloat()
                                } catch (e: Exception) {
                                    0f
                                }
                                "endX" -> config.endX = try {
                                    value.toFloat()
                                } catch (e: Exception) {
                                    0f
                                }
                                "endY" -> config.endY = try {
                                    value.toFloat()
                                } catch (e: Exception) {
                                    0f
                                }
                            }
                        }
                    }.also {
                        currentLayer?.animationConfigs?.add(it)
                    }
                }
                "blure" -> {
                    // Reads the same attribute set as opicity: speedType, startTime, start,
                    // endTime and end.
                    BlurAnimationConfig().also { config ->
                        for (i in 0 until attributes.length) {
                            Logger.log(
                                "DynamicThemeXmlAnalyzer",
                                "解析" + localName + " -- attr " + attributes.getQName(i) + " = " + attributes.getValue(
                                    i
                                )
                            )
                            val value = attributes.getValue(i)
                            when (attributes.getQName(i)) {
                                "speedType" -> config.speedType = try {
                                    speedTypeOf(value.toInt())
                                } catch (e: Exception) {
                                    SpeedType.TYPE_0
                                }
                                "startTime" -> config.startTime = try {
                                    value.toFloat()
                                } catch (e: Exception) {
                                    0f
                                }
                                "start" -> config.start = try {
                                    value.toFloat()
                                } catch (e: Exception) {
                                    0f
                                }
                                "endTime" -> config.endTime = try {
                                    value.toFloat()
                                } catch (e: Exception) {
                                    0f
                                }
                                "end" -> config.end = try {
                                    value.toFloat()
                                } catch (e: Exception) {
                                    0f
                                }
                            }
                        }
                    }.also {
                        currentLayer?.animationConfigs?.add(it)
                    }
                }
                "distortion" -> {
                    // Reads the same single start and end values as the other non-positional
                    // animation elements.
                    DistortionAnimationConfig().also { config ->
                        for (i in 0 until attributes.length) {
                            Logger.log(
                                "DynamicThemeXmlAnalyzer",
                                "解析" + localName + " -- attr " + attributes.getQName(i) + " = " + attributes.getValue(
                                    i
                                )
                            )
                            val value = attributes.getValue(i)
                            when (attributes.getQName(i)) {
                                "speedType" -> config.speedType = try {
                                    speedTypeOf(value.toInt())
                                } catch (e: Exception) {
                                    SpeedType.TYPE_0
                                }
                                "startTime" -> config.startTime = try {
                                    value.toFloat()
                                } catch (e: Exception) {
                                    0f
                                }
                                "start" -> config.start = try {
                                    value.toFloat()
                                } catch (e: Exception) {
                                    0f
                                }
                                "endTime" -> config.endTime = try {
                                    value.toFloat()
                                } catch (e: Exception) {
                                    0f
                                }
                                "end" -> config.end = try {
                                    value.toFloat()
                                } catch (e: Exception) {
                                    0f
                                }
                            }
                        }
                    }.also {
                        currentLayer?.animationConfigs?.add(it)
                    }
                }
            }
            // Reached for matched and unmatched elements alike; DefaultHandler's version does
            // nothing.
            super.startElement(uri, localName, qName, attributes)
        }

        /**
         * Only delegates, so text between tags is ignored and all data comes from attributes.
         */
        override fun characters(ch: CharArray?, start: Int, length: Int) {
            super.characters(ch, start, length)
        }

        /**
         * endElement receives no attributes, so only the layer tag needs handling here.
         */
        override fun endElement(uri: String?, localName: String?, qName: String?) {
            when (localName) {
                "layer" -> {
                    // Adds a layer only when one is open; the stored object is the same one the
                    // animation configs were added to.
                    currentLayer?.let(template.layerInfoList::add)
                    // Cleared so that animation elements between this layer and the next are not
                    // attached to it.
                    currentLayer = null
                }
            }
            super.endElement(uri, localName, qName)
        }
    }

    /**
     * Public, and changes the given DynamicInfo in place. If either the template width or height
     * is null, nothing changes at all. Example: a 720 x 1280 template with a 360 x 640 layer at x
     * 180 gives a layer of 0.5 x 0.5 at x 0.25.
     */
    fun normalize(template: DynamicInfo) {
        val tw = template.width ?: return
        val th = template.height ?: return
        // Set after tw and th are captured, so the original size is still used for every division
        // below.
        template.width = 1.0f
        template.height = 1.0f
        template.layerInfoList.forEach { layer ->
            layer.width = layer.width?.div(tw)
            // Null sizes stay null through ?.div; widths, x values and anchorX are scaled by tw,
            // and heights, y values and anchorY by th.
            layer.height = layer.height?.div(th)
            // Only the first translation config counts; configs of other types are skipped by the
            // type check.
            val translation =
                layer.animationConfigs.firstOrNull { it is TranslationAnimationConfig } as? TranslationAnimationConfig
            if (translation != null) {
                // Uses startX and startY as parsed, because the configs are normalized only
                // afterwards; a null startX makes x null even if the layer had its own x. Example:
                // startX 144 with tw 720 gives x 0.2.
                layer.x = translation.startX?.div(tw)
                layer.y = translation.startY?.div(th)
            } else {
                // Without a translation, the layer's own parsed position is scaled the same way: x
                // 180 with tw 720 gives 0.25.
                layer.x = layer.x?.div(tw)
                layer.y = layer.y?.div(th)
            }
            // Anchors are divided by the template size, not the layer size, so they end as
            // fractions of the template. Example: anchorX 360 with tw 720 gives 0.5.
            layer.anchorX = layer.anchorX?.div(tw)
            layer.anchorY = layer.anchorY?.div(th)

            layer.animationConfigs.forEach {
                // Each config receives the original template size; which of its values are scaled
                // is decided by its own normalize.
                it.normalize(tw, th)
            }
        }
    }
}
