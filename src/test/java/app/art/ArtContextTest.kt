package app.art

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import org.robolectric.RuntimeEnvironment
import app.art.edit.filter.BitmapLayerFilter
import app.art.edit.filter.BitmapLayerFilter.Companion.setBitmap
import app.art.edit.filter.BlurFilter
import app.art.edit.filter.BrightnessFilter
import app.art.edit.filter.ContrastFilter
import app.art.edit.filter.LookupIntensityFilter
import app.art.edit.filter.SaturationFilter
import app.gpu.filter.BlendMixture
import app.gpu.filter.GpuBrightnessFilter
import app.render.FilterLayer as RenderFilterLayer
import app.render.GpuContextManager
import app.render.PreviewLayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.dordedex.snapcam.AppTestRunner
import android.opengl.GLES20
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowGLES20
import java.lang.reflect.Proxy
import javax.microedition.khronos.opengles.GL10

/**
 * The editor scene: default layers, elements and mixtures by class and tag, the undo history,
 * copying, and rendering through the pipeline on Robolectric's GL shadows.
 */
@RunWith(AppTestRunner::class)
@Config(application = Application::class)
class ArtContextTest {

    private val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10

    private fun scene() = ArtContext().apply { initDefaultLayers() }

    private fun mixture(scene: ArtContext, tag: String) = scene.rootComponent.findMixtureByTag(tag)!!

    @Test
    fun defaultLayersAndMixtures() {
        val scene = scene()
        val stack = scene.rootComponent
        assertEquals(
            listOf("layer_background", "layer_mask", "layer_filter", "layer_blur"),
            stack.layerList.map { it.tag }
        )
        assertTrue(stack.layerList[0] is ContentLayer)
        assertTrue(stack.layerList[2] is FilterLayer)
        assertEquals(listOf("mixture_background", "mixture_max"), stack.mixtureList.map { it.tag })
        assertEquals(Pair(null, "layer_mask"), mixture(scene, "mixture_max").getParam<Pair<String?, String?>>("layer_pair"))
        assertEquals(100, mixture(scene, "mixture_max").getParam<Int>("intensity"))
        assertTrue(stack.merging)
        assertEquals(Color.parseColor("#16191E"), stack.backgroundColor)
        assertSame(stack.layerList[1], stack.findByTag<ContentLayer>("layer_mask"))
    }

    @Test
    fun createsAndFindsElementsByClassAndTag() {
        val scene = scene()
        val layer = scene.rootComponent.findByTag<FilterLayer>("layer_filter")!!
        val element = scene.createElement(BrightnessFilter::class.java, "Adjust_1")
        layer.addElement(element)
        element.setIntensity(50)
        assertSame(element, scene.rootComponent.findByTag<BrightnessFilter>("Adjust_1"))
        assertEquals("layer_filter", element.parentTag)
        assertEquals(50, element.getParam<Int>("intensity"))
        // A filter layer takes no image elements.
        val image = scene.createElement(BitmapLayerFilter::class.java, "element_bg")
        assertTrue(runCatching { layer.addElement(image) }.isFailure)
    }

    @Test
    fun topBlurIsAddedOnceAndRemoved() {
        val scene = scene()
        scene.addTopBlur()
        scene.addTopBlur()
        val blurLayer = scene.rootComponent.findByTag<FilterLayer>("layer_blur")!!
        assertEquals(1, blurLayer.elementList.size)
        val blur = blurLayer.elementList[0] as BlurFilter
        assertEquals(100, blur.getParam<Int>("intensity"))
        scene.detachTopBlur()
        assertTrue(blurLayer.elementList.isEmpty())
        assertNull(scene.rootComponent.findByTag<BlurFilter>("element_top_blur"))
    }

    @Test
    fun rollbackUndoesOnlyWhatCameAfterTheMark() {
        val scene = scene()
        val layer = scene.rootComponent.findByTag<FilterLayer>("layer_filter")!!
        val brightness = scene.createElement(BrightnessFilter::class.java, "Adjust_1")
        val contrast = scene.createElement(ContrastFilter::class.java, "Adjust_2")
        scene.resetToDefault()
        layer.addElement(brightness)
        brightness.setIntensity(20)
        scene.saveSnapshot("adjust_operation")
        layer.addElement(contrast)
        contrast.setIntensity(60)
        mixture(scene, "mixture_max").saveParam("intensity", 40, true)
        scene.rollback("adjust_operation")
        // What came before the mark stays; what came after it is undone.
        assertSame(brightness, layer.findElement<BrightnessFilter>("Adjust_1"))
        assertEquals(20, brightness.getParam<Int>("intensity"))
        assertNull(layer.findElement<ContrastFilter>("Adjust_2"))
        assertEquals(100, mixture(scene, "mixture_max").getParam<Int>("intensity"))
        // The mark is used up: a second rollback undoes the rest.
        scene.rollback("adjust_operation")
        assertNull(layer.findElement<BrightnessFilter>("Adjust_1"))
        scene.clearAll()
        assertTrue(scene.history.history.isEmpty())
    }

    @Test
    fun undoingAMixtureChangeRestoresThatKey() {
        val scene = scene()
        val max = mixture(scene, "mixture_max")
        max.setMixtureType(MixtureElement.MixtureType.Screen)
        scene.resetToDefault()
        scene.saveSnapshot("adjust_operation")
        max.setMixtureType(MixtureElement.MixtureType.Multiply)
        scene.rollback("adjust_operation")
        assertEquals(MixtureElement.MixtureType.Screen, max.getParam<MixtureElement.MixtureType>("mixture_type"))
        assertEquals(100, max.getParam<Int>("intensity"))
        assertEquals(MixtureElement.MixtureType.HardLight, 6.toMixtureType())
        assertEquals(MixtureElement.MixtureType.Default, null.toMixtureType())
    }

    @Test
    fun historyIsRecordedOnlyAfterResetToDefault() {
        val scene = scene()
        mixture(scene, "mixture_max").saveParam("intensity", 10, true)
        assertTrue(scene.history.history.isEmpty())
        scene.resetToDefault()
        mixture(scene, "mixture_max").saveParam("intensity", 20, true)
        mixture(scene, "mixture_max").saveParam("intensity", 30, true)
        // Consecutive changes of one key merge into one entry: 10 -> 30.
        assertEquals(1, scene.history.history.size)
        assertEquals(10, scene.history.history[0].from)
        assertEquals(30, scene.history.history[0].to)
    }

    @Test
    fun copyFromRebuildsLayersElementsAndMixtures() {
        val scene = scene()
        val brightness = scene.createElement(BrightnessFilter::class.java, "Adjust_1")
        scene.rootComponent.findByTag<FilterLayer>("layer_filter")!!.addElement(brightness)
        brightness.setIntensity(-40)
        mixture(scene, "mixture_max").saveParam("intensity", 70, true)
        val copy = ArtContext()
        copy.copyFrom(scene)
        assertEquals(scene.rootComponent.layerList.map { it.tag }, copy.rootComponent.layerList.map { it.tag })
        val copied = copy.rootComponent.findByTag<BrightnessFilter>("Adjust_1")!!
        assertEquals(-40, copied.getParam<Int>("intensity"))
        assertEquals(70, mixture(copy, "mixture_max").getParam<Int>("intensity"))
        assertTrue(copy.rootComponent.merging)
        val dump = copy.dump()
        assertTrue(dump, dump.contains("layer_filter") && dump.contains("Adjust_1") && dump.contains("intensity=-40"))
    }

    @Test
    @Config(shadows = [ShadowUniforms::class])
    fun copiedValuesSurviveTheFiltersInit() {
        // the export copies the scene into a context of its own: every value reaches its filter before the filter's init
        val scene = scene()
        val layer = scene.rootComponent.findByTag<FilterLayer>("layer_filter")!!
        scene.createElement(ContrastFilter::class.java, "Adjust_2").also { layer.addElement(it) }.setIntensity(50)
        scene.createElement(LookupIntensityFilter::class.java, "Filter_1").also { layer.addElement(it) }.setIntensity(80)
        scene.createElement(SaturationFilter::class.java, "Adjust_3").also { layer.addElement(it) }
        val manager = GpuContextManager(RuntimeEnvironment.getApplication())
        val copy = ArtContext().apply { attach(manager) }
        copy.copyFrom(scene)
        manager.renderer.onSurfaceChanged(null, 16, 16)
        manager.renderer.onDrawFrame(gl)
        val uniform = { tag: String, name: String -> ShadowUniforms.floats[copy.rootComponent.findByTag<AnimatedElement<*>>(tag)!!.target!!.getHandle(name)] }
        assertEquals(1.5f, uniform("Adjust_2", "contrast"))
        assertEquals(0.8f, uniform("Filter_1", "intensity"))
        // where no value was set, the shader's neutral one stands
        assertEquals(1f, uniform("Adjust_3", "saturation"))
    }

    @Test
    fun pipelineReceivesLayersBlendPairsAndRendersAFrame() {
        val scene = scene()
        val manager = GpuContextManager(RuntimeEnvironment.getApplication())
        scene.attach(manager)
        val background = scene.createElement(BitmapLayerFilter::class.java, "element_bg")
        background.setBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        scene.rootComponent.findByTag<ContentLayer>("layer_background")!!.addElement(background, 0)
        val brightness = scene.createElement(BrightnessFilter::class.java, "Adjust_1")
        scene.rootComponent.findByTag<FilterLayer>("layer_filter")!!.addElement(brightness)
        brightness.setIntensity(50)

        val pipeline = manager.pipeline
        manager.renderer.onSurfaceChanged(null, 32, 32)
        manager.renderer.onDrawFrame(gl)

        assertEquals(listOf("layer_background", "layer_mask"), pipeline.filterLayers.map { it.tag })
        assertTrue(pipeline.filterLayers.all { it is RenderFilterLayer })
        assertEquals(listOf("layer_filter", "layer_blur"), pipeline.overlayLayers.map { it.tag })
        assertTrue(pipeline.overlayLayers.all { it is PreviewLayer })
        assertEquals(
            listOf(Pair(null, "layer_background"), Pair(null, "layer_mask")),
            pipeline.blendSteps.map { it.first }
        )
        assertTrue(pipeline.blendSteps.all { it.second is BlendMixture })
        assertEquals("layer_background", pipeline.overlayTag)
        assertEquals(32, pipeline.width)
        // The background layer drew its image; the filter layer drew its brightness filter.
        assertTrue(pipeline.filterLayers[0].filtersApplied)
        assertFalse(pipeline.filterLayers[1].filtersApplied)
        assertTrue(pipeline.overlayLayers[0].filtersApplied)
        assertTrue(brightness.target is GpuBrightnessFilter)
        assertSame(brightness.target, pipeline.overlayLayers[0].filterList.filters.single())

        // Removing the element takes its filter out of the layer on the next frames.
        scene.rootComponent.findByTag<FilterLayer>("layer_filter")!!.removeElement(brightness)
        manager.renderer.onDrawFrame(gl)
        manager.renderer.onDrawFrame(gl)
        assertTrue(pipeline.overlayLayers[0].filterList.filters.isEmpty())
    }

    @Test
    fun mixturesAddedLaterAreSyncedAndReleaseDetachesTheManager() {
        val scene = scene()
        val manager = GpuContextManager(RuntimeEnvironment.getApplication())
        scene.attach(manager)
        val layer = scene.createLayer(ContentLayer::class.java, "Layer_Filter_Effect")
        scene.rootComponent.addLayer(layer)
        scene.rootComponent.insertMixture(scene.createMixture(MixtureElement::class.java, "Mixture_Filter_Effect", Pair(null, "Layer_Filter_Effect")))
        manager.renderer.onSurfaceChanged(null, 16, 16)
        manager.renderer.onDrawFrame(gl)
        assertEquals(3, manager.pipeline.blendSteps.size)
        assertEquals(Pair(null, "Layer_Filter_Effect"), manager.pipeline.blendSteps[2].first)
        assertNotNull(layer.target)

        scene.release()
        assertNull(scene.gpuImage)
        assertNull(layer.target)
        assertTrue(scene.rootComponent.layerList.isEmpty())
    }

    @Test
    fun sceneAttachedBeforeItsLayersHandsEachLayerOverOnce() {
        // The editor's loading job attaches the manager first, then builds the default layers.
        val scene = ArtContext()
        val manager = GpuContextManager(RuntimeEnvironment.getApplication())
        scene.attach(manager)
        scene.initDefaultLayers()
        manager.renderer.onSurfaceChanged(null, 16, 16)
        manager.renderer.onDrawFrame(gl)
        assertEquals(listOf("layer_background", "layer_mask"), manager.pipeline.filterLayers.map { it.tag })
        assertEquals(listOf("layer_filter", "layer_blur"), manager.pipeline.overlayLayers.map { it.tag })
        assertEquals(2, manager.pipeline.blendSteps.size)
    }
}

/** Robolectric's GLES20 giving each program's uniform a location of its own, and keeping the float each location was last set to. */
@Implements(GLES20::class)
class ShadowUniforms : ShadowGLES20() {
    companion object {
        private val names = mutableListOf<String>()
        val floats = mutableMapOf<Int, Float>()

        @JvmStatic
        @Implementation
        fun glGetUniformLocation(program: Int, name: String): Int =
            names.indexOf("$program $name").takeIf { it >= 0 } ?: names.size.also { names.add("$program $name") }

        @JvmStatic
        @Implementation
        fun glUniform1f(location: Int, x: Float) {
            floats[location] = x
        }
    }
}
