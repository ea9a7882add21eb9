package app.sticker

import android.graphics.Bitmap
import app.art.ArtContext
import app.resource.effect.model.StickerResource
import app.themestore.loadCatalog
import app.themestore.request
import com.dordedex.snapcam.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StickerViewModelTest {

    @Test
    fun downloadedStickerBecomesALayerOfTheScene() {
        assertNull(loadCatalog())
        val sticker = request(300101).value as StickerResource
        // the editor's scene, as EditActivity sets it up
        val context = ArtContext.instance
        if (context.rootComponent.findMixtureByTag("mixture_max") == null) context.initDefaultLayers()
        val model = StickerViewModel().apply { attachContext(context) }

        val elements = model.buildStickerElements(sticker)

        // the pack's one layer has index 1: the top sticker layer, its mixture and one element
        assertEquals(1, elements.size)
        assertEquals("Sticker_Layer_1", model.getStickerLayers().single().tag)
        assertNotNull(model.findStickerMixture("1"))
        assertEquals("Sticker_Element_300101", elements[0].getParam<String>("gif_tag"))
        assertEquals(2, elements[0].getParam<List<Bitmap>>("frame_list")!!.size)
        assertEquals(elements, model.collectStickerElements())
    }
}
