/*
 * Tests the animation pieces in order, from interpolator to element. The interpolators are checked
 * alone first, then AnimParams turning a start and end into a typed keyframe, then an AlphaFilter
 * playing a keyframe group over time, and last an AlphaElement whose AnimParams reach its filter.
 * On the filter side times are in nanoseconds, and onDraw takes the current time as its last
 * argument and updates each keyframe's animated value, which the tests read back. Every draw
 * passes texture -1 and the same quad buffer, and only the timeline values are checked.
 */
package app.gpu.filter

import android.app.Application
import org.robolectric.RuntimeEnvironment
import app.art.ArtContext
import app.art.edit.filter.AlphaFilter as AlphaElement
import app.gpu.filter.anim.interpolator.InterpolatorBounce
import app.gpu.filter.anim.interpolator.InterpolatorCubic
import app.gpu.filter.anim.interpolator.InterpolatorEaseIn
import app.gpu.filter.anim.interpolator.InterpolatorEaseInOut
import app.gpu.filter.anim.interpolator.InterpolatorEaseOut
import app.gpu.filter.anim.interpolator.InterpolatorOvershoot
import app.gpu.filter.anim.keyframe.KeyFrameGroup
import app.gpu.filter.anim.keyframe.KeyFrameProperty
import app.gpu.filter.anim.property.FloatKeyFrameProperty
import app.gpu.filter.anim.property.IntKeyFrameProperty
import app.render.GpuContextManager
import app.render.util.GlTextureUtils
import effects.filter.anim.AnimParams
import effects.filter.anim.AnimProperty
import effects.filter.anim.Interpolator
import effects.filter.anim.RepeatMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.dordedex.snapcam.AppTestRunner
import org.robolectric.annotation.Config
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Keyframes and interpolators, the filter timeline, and an element's AnimParams reaching its
 * filter.
 */
@RunWith(AppTestRunner::class)
@Config(application = Application::class)
class AnimationTest {
    /**
     * A direct buffer of 32 bytes, holding 8 floats in native byte order. It is filled from
     * QUAD_VERTICES and passed to onDraw for both buffer arguments.
     */
    private val buffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        .put(GlTextureUtils.QUAD_VERTICES)

    /**
     * One second in nanoseconds, the unit of keyframe times and of the draw time passed to onDraw.
     */
    private val second = 1_000_000_000L

    @Test
    fun interpolatorsKeepTheirEndsAndShapes() {
        val all = listOf(InterpolatorCubic(), InterpolatorEaseIn(), InterpolatorEaseOut(), InterpolatorEaseInOut(), InterpolatorOvershoot(), InterpolatorBounce())
        all.forEach {
            // Every interpolator maps 0 to 0 and 1 to 1, within 0.001.
            assertEquals(it.javaClass.simpleName, 0f, it.interpolate(0f), 1e-3f)
            assertEquals(it.javaClass.simpleName, 1f, it.interpolate(1f), 1e-3f)
        }
        // Cubic returns its input at 0.25, so the timeline test below can read values straight off
        // the time fraction.
        assertEquals(0.25f, InterpolatorCubic().interpolate(0.25f), 1e-3f)
        assertTrue(InterpolatorEaseIn().interpolate(0.3f) < 0.3f)
        assertTrue(InterpolatorEaseOut().interpolate(0.3f) > 0.3f)
        assertEquals(0.5f, InterpolatorEaseInOut().interpolate(0.5f), 1e-3f)
        // Overshoot goes above 1 at one of the tenths from 0.1 to 0.9.
        assertTrue((1..9).any { InterpolatorOvershoot().interpolate(it / 10f) > 1f })
        // Bounce touches the end value before it finishes.
        assertEquals(1f, InterpolatorBounce().interpolate(0.3535f / 1.1226f), 1e-2f)
    }

    @Test
    fun animParamsCreateTypedKeyframesInNanoseconds() {
        val params = AnimParams()
        // A start of 0.5 s and an end of 1.5 s become half a second and one and a half seconds in
        // nanoseconds. The Interpolator_2 flag selects the ease-out interpolator.
        val p = params.createProperty(0f, 1f, 0.5f, 1.5f, Interpolator.Interpolator_2.flag)
        assertTrue(p is FloatKeyFrameProperty)
        assertEquals(second / 2, p.startTime)
        assertEquals(3 * second / 2, p.rawEndTime)
        assertTrue(p.interpolator is InterpolatorEaseOut)
        val i = params.createProperty(10, 20, 0f, 1f, Interpolator.Linear.flag)
        assertTrue(i is IntKeyFrameProperty)
        assertEquals(15, i.evaluator.evaluate(0.5f, 10, 20))
        // An Int start with a Float end can't make a typed keyframe, so the call fails.
        assertTrue(runCatching { params.createProperty(1, 2f, 0f, 1f, 0) }.isFailure)
    }

    @Test
    fun filterTimelineInterpolatesAndRepeats() {
        val filter = AlphaFilter()
        // One keyframe from 0 to 1 over the first second, using the cubic curve that returned its
        // input above.
        val property: KeyFrameProperty<*, *> = FloatKeyFrameProperty(0, second, 0f, 1f, InterpolatorCubic())
        filter.setKeyFrameGroups(listOf(KeyFrameGroup("alpha").apply { keyFrames.add(property) }))
        filter.setDuration(second)
        // A repeat count of -1 with Reverse makes the cycles run forward and backward in turn,
        // with no end.
        filter.setRepeatCount(-1)
        filter.setRepeatMode(RepeatMode.Reverse.flag)
        filter.onDraw(-1, buffer, buffer, second / 4)
        assertEquals(0.25f, property.getAnimValue() as Float, 1e-3f)
        filter.onDraw(-1, buffer, buffer, 3 * second / 4)
        assertEquals(0.75f, property.getAnimValue() as Float, 1e-3f)
        // The cycle wraps: its end value is reached, then the reverse pass plays backwards.
        filter.onDraw(-1, buffer, buffer, second + second / 10)
        assertEquals(1f, property.getAnimValue() as Float, 1e-3f)
        // 1.25 s is a quarter of the way into the reverse pass, so the value is 1 minus 0.25,
        // which is 0.75.
        filter.onDraw(-1, buffer, buffer, second + second / 4)
        assertEquals(0.75f, property.getAnimValue() as Float, 1e-3f)
        // At speed 2 a cycle lasts half as long, so the keyframe is rescaled.
        filter.setSpeed(2f)
        filter.onDraw(-1, buffer, buffer, 2 * second + second / 8)
        assertEquals(second / 2, property.endTime)
        // A keyframe in the second half of a 1 s loop is found at speed 2 too: 3/8 s is halfway through 1/4..1/2 s.
        val late: KeyFrameProperty<*, *> = FloatKeyFrameProperty(second / 2, second, 0f, 1f, InterpolatorCubic())
        // A keyframe over the second half of the 1 s cycle, played at speed 2 with no repeat set.
        val fast = AlphaFilter().apply {
            setKeyFrameGroups(listOf(KeyFrameGroup("alpha").apply { keyFrames.add(late) }))
            setDuration(second)
            setSpeed(2f)
        }
        fast.onDraw(-1, buffer, buffer, 3 * second / 8)
        assertEquals(0.5f, late.getAnimValue() as Float, 1e-3f)
    }

    @Test
    fun elementAnimationReachesItsFilter() {
        // A fresh ArtContext attached to a GPU context manager for the application, kept apart
        // from the shared instance.
        val scene = ArtContext()
        scene.attach(GpuContextManager(RuntimeEnvironment.getApplication()))
        val element = scene.createElement(AlphaElement::class.java, "Alpha_1")
        val params = AnimParams().apply {
            setDuration(1f)
            // One linear alpha property going from 0 to 100 between 0 s and 1 s.
            setPropertyList(listOf(AnimProperty("alpha", 0, 100, 0f, 1f, Interpolator.Linear)))
        }
        element.applyAnimation(params)
        // The element stores the duration among its params.
        assertEquals(1f, element.getParam<Float>("duration"))
        val filter = element.target!!
        // A draw at half a second puts the linear keyframe halfway through: 50 percent, which is
        // alpha 0.5.
        filter.onDraw(-1, buffer, buffer, second / 2)
        // The keyFrameGroups field is private in AnimatedFilter, so reflection reads it. Renaming
        // the field breaks this test.
        val groups = AnimatedFilter::class.java.getDeclaredField("keyFrameGroups").apply { isAccessible = true }
            .get(filter) as List<*>
        val group = groups.single() as KeyFrameGroup
        assertEquals("alpha", group.getTarget())
        // The element maps percent 0..100 to alpha 0..1 before the keyframes are made.
        assertEquals(0.5f, group.getProperties().single().getAnimValue() as Float, 1e-3f)
        // An element without a duration can't animate.
        val still = scene.createElement(AlphaElement::class.java, "Alpha_2")
        // Applying AnimParams that have no duration set throws.
        assertTrue(runCatching { still.applyAnimation(AnimParams()) }.isFailure)
    }
}
