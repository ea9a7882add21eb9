/*
 * Checks, on Robolectric's GL shadows, that each listed GPU filter links its program and registers
 * the uniform handles named beside it, and that the blur group splits into three leaf passes. The
 * first test walks the filter map: it initializes each filter, sets a 64x64 output, draws one
 * frame from the shared quad buffer, looks up the program and matrix handles plus the filter's own
 * keys, then destroys the filter. The second test builds the group and sizes it, sets a blur
 * progress, and draws each flattened leaf in turn.
 */
package app.gpu.filter

import android.app.Application
import app.render.util.GlTextureUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import com.dordedex.snapcam.AppTestRunner
import org.robolectric.annotation.Config
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Every GPU filter builds its GLES2 program on Robolectric's GL shadows, registers the uniform
 * handles its setters use, and draws a frame.
 */
@RunWith(AppTestRunner::class)
@Config(application = Application::class)
class GpuFilterTest {
    /**
     * Direct, native-order buffer with room for 8 floats (8 * 4 bytes). The same buffer is passed
     * to onDraw as both the vertex buffer and the texture-coordinate buffer.
     */
    private val buffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        .put(GlTextureUtils.QUAD_VERTICES)

    /**
     * Each value lists the uniform names that filter must register on top of the program and
     * matrix handles every filter is checked for. An empty list checks only those two.
     */
    private val filters: Map<GpuFilter, List<String>> = mapOf(
        GpuFilter() to listOf(),
        AlphaFilter() to listOf("alpha"),
        BlendMixture() to listOf("mixtureType", "mixturePercent", "inputImageTexture2", "inputTextureCoordinate2"),
        GpuFilter2() to listOf("intensity", "inputImageTexture2"),
        BulgeDistortionFilter() to listOf("scale", "radius", "center", "aspectRatio"),
        CircleBlurFilter() to listOf("iResolution", "progress"),
        TexelOffsetFilter() to listOf("texelWidthOffset", "texelHeightOffset"),
        HorizontalBlurFilter() to listOf("texelWidthOffset", "texelHeightOffset"),
        Fake3dFilter2() to listOf("depthTexture", "fake3dOffsetX", "fake3dOffsetY", "offset_matrix"),
        Fake3dFilter() to listOf("depthTexture", "inputImageTexture2", "mixturePercent"),
        TextureSequenceFilter() to listOf(),
        MatrixFilter() to listOf(),
        GpuBrightnessFilter() to listOf("brightness"),
        GpuContrastFilter() to listOf("contrast"),
        GpuSaturationFilter() to listOf("saturation"),
        GpuSharpnessFilter() to listOf("sharpness", "imageWidthFactor", "imageHeightFactor"),
        GpuShadowsFilter() to listOf("shadows", "highlights"),
        GpuTemperatureFilter() to listOf("temperature", "tint"),
        GpuVignetteFilter() to listOf("vignetteStart", "vignetteEnd", "vignetteCenter", "vignetteColor"),
    )

    @Test
    fun everyFilterBuildsItsProgramAndDraws() {
        // Each filter instance is used for one pass only: built, drawn, checked and destroyed.
        filters.forEach { (filter, keys) ->
            filter.ensureInitialized()
            filter.onOutputSizeChanged(64, 64)
            // Texture id -1 with the shared quad buffer. Handles are read only after this draw, so
            // the draw must complete on the shadows.
            filter.onDraw(-1, buffer, buffer, 0)
            (listOf(GpuFilter.HANDLE_KEY_PROGRAM, GpuFilter.HANDLE_KEY_MATRIX) + keys).forEach {
                // The message names the filter class and the key, so a failure points at the exact
                // missing uniform.
                assertNotEquals("${filter.javaClass.simpleName} $it", GpuFilter.HANDLE_INVALID, filter.getHandle(it))
            }
            filter.destroy()
            // After destroy, the program handle must read HANDLE_INVALID again.
            assertEquals(GpuFilter.HANDLE_INVALID, filter.getHandle(GpuFilter.HANDLE_KEY_PROGRAM))
        }
    }

    @Test
    fun blurGroupDrawsItsThreePasses() {
        val group = BlurGroupFilter()
        group.ensureInitialized()
        group.onOutputSizeChanged(64, 64)
        // The group's leaves come back flattened, in the order the next assert fixes.
        val leaves = group.getFlatFilters()
        // The order is checked as well as the types: circle blur, then horizontal blur, then texel
        // offset.
        assertEquals(listOf(CircleBlurFilter::class.java, HorizontalBlurFilter::class.java, TexelOffsetFilter::class.java), leaves.map { it.javaClass })
        group.setBlurProgress(5f)
        leaves.forEach { it.onDraw(-1, buffer, buffer, 0) }
        // The middle leaf, the horizontal blur, carries the 64-pixel output width given to the
        // group.
        assertEquals(64, leaves[1].outputWidth)
    }
}
