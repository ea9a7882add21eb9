/*
 * Parses inline XML strings with the resource pack analyzers and checks the info objects they
 * return. Each test passes a trimmed byte stream to one analyzer, for normal filters, stickers,
 * dynamic themes or templates, and reads back the fields. The checks cover attributes that fail to
 * parse and coordinates that are divided by the template size.
 */
package app.effects.xml

import android.app.Application
import app.resource.effect.model.FilterNormalResource
import app.resource.effect.model.LayerType
import app.resource.effect.model.StickerResource
import app.resource.effect.model.TranslationAnimationConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.dordedex.snapcam.AppTestRunner
import org.robolectric.annotation.Config

/**
 * The resource packs' XML files read into their info objects.
 */
@RunWith(AppTestRunner::class)
@Config(application = Application::class)
class XmlAnalyzerTest {

    /**
     * trimIndent removes the common indentation and the blank first and last lines of the raw
     * string, so each stream starts at its root element.
     */
    private fun stream(xml: String) = xml.trimIndent().byteInputStream()

    @Test
    fun filterXmlGivesLookupInfo() {
        val info = NormalFilterXmlAnalyzer().parse(stream("""
            <filter lightEffectsBlendType="2" lightEffectsUp="1" lookup="lut.png" lookupInstenity="60">
                <effects frameRate="15">
                    <frame image="a.png"/>
                    <frame image="b.png"/>
                </effects>
                <lightEffects frameRate="x">
                    <frame image="c.png"/>
                </lightEffects>
            </filter>
        """))
        assertEquals("lut.png", info.bitmapFileName)
        assertEquals(60, info.intensity)
        assertEquals(1, info.lightEffectsUp)
        assertEquals(2, info.lightEffectsBlendType)
        assertEquals(15, info.effects!!.frameRate)
        assertEquals(listOf("a.png", "b.png"), info.effects!!.bitmapFileNames)
        // The lightEffects block is marked as a light effect. Its frameRate of x isn't a number,
        // so the rate comes back null instead of the parse failing.
        assertTrue(info.lightEffectsInfo!!.isLightEffect)
        assertNull(info.lightEffectsInfo!!.frameRate)
        assertEquals(listOf("c.png"), info.lightEffectsInfo!!.bitmapFileNames)
    }

    @Test
    fun stickerXmlGivesOneInfoPerLayer() {
        val layers = StickerXmlAnalyzer().parseLayers(stream("""
            <sticker>
                <layer index="-1" frameRate="10" blendType="3">
                    <frame image="1.png"/>
                    <frame image="2.png"/>
                </layer>
                <layer index="1" frameRate="20" blendType="0">
                    <frame image="3.png"/>
                </layer>
                <frame image="outside.png"/>
            </sticker>
        """))
        // The frame outside any layer doesn't form a layer of its own, so only the two layer
        // elements count.
        assertEquals(2, layers.size)
        // A negative index is kept as written.
        assertEquals(-1, layers[0].index)
        assertEquals(10, layers[0].frameRate)
        assertEquals(3, layers[0].blendType)
        assertEquals(listOf("1.png", "2.png"), layers[0].bitmapFileNames)
        assertEquals(listOf("3.png"), layers[1].bitmapFileNames)
    }

    @Test
    fun templateXmlGivesNormalizedDynamicInfo() {
        val info = DynamicThemeXmlAnalyzer().parseDynamicData(stream("""
            <Template duration="3.5" repeat="true" speedType="2" width="1080" height="1920" cover="1">
                <layer index="0" type="sticker" image="s.png" width="540" height="960" x="108" y="192" anchorX="54" anchorY="96">
                    <opicity start="0" end="1" startTime="0" endTime="1"/>
                </layer>
                <layer index="1" type="person" width="1080" height="1920" x="0" y="0">
                    <translation startX="216" startY="384" endX="0" endY="0" startTime="0" endTime="2"/>
                </layer>
            </Template>
        """))
        assertEquals(3.5f, info.duration)
        assertTrue(info.repeat)
        assertEquals(1, info.cover)
        // Sizes are divided by the template's size: width 1080 over 1080 gives 1.
        assertEquals(1f, info.width)
        assertEquals(2, info.layerInfoList.size)
        val sticker = info.layerInfoList[0]
        assertEquals(LayerType.STICKER, sticker.type)
        assertEquals("s.png", sticker.bitmapFileName)
        // 540 over the template width of 1080 gives 0.5.
        assertEquals(0.5f, sticker.width)
        // x is 108 over 1080, which is 0.1.
        assertEquals(0.1f, sticker.x!!, 1e-6f)
        // The anchor is divided by the template width as well: 54 over 1080 gives 0.05, not 54
        // over the layer's 540.
        assertEquals(0.05f, sticker.anchorX!!, 1e-6f)
        // The opicity child gives the sticker its one animation config.
        assertEquals(1, sticker.animationConfigs.size)
        val person = info.layerInfoList[1]
        assertEquals(LayerType.PERSON, person.type)
        // The first translation's start point becomes the layer position.
        assertEquals(0.2f, person.x!!, 1e-6f)
        assertTrue(person.animationConfigs[0] is TranslationAnimationConfig)
    }

    @Test
    fun d3dTemplateXmlGivesD3DInfo() {
        val info = TemplateXmlAnalyzer().parseXmlStream(stream("""
            <Template filterId="12" stickerId="34" duration="2.5" cover="1" speed="1.5" direction="2" range="30" dropFrame="true"/>
        """))
        // filterId and stickerId each become a resource, filter first and sticker second, with the
        // ids kept as strings.
        assertEquals(2, info.elements.size)
        assertEquals("12", (info.elements[0] as FilterNormalResource).resourceId)
        assertEquals("34", (info.elements[1] as StickerResource).resourceId)
        assertEquals(2.5f, info.duration)
        assertEquals(1, info.cover)
        assertEquals(1.5f, info.speed)
        assertEquals(2, info.direction)
        assertEquals(30, info.range)
        // dropFrame is read as a boolean.
        assertEquals(true, info.dropFrame)
    }
}
