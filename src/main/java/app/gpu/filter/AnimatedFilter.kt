/*
 * Drives shader uniforms from keyframe animations timed by the render clock. Setters store the
 * timing options and queue a replacement list of keyframe groups through runOnDraw. On each frame,
 * onPresentTimeUpdate maps the present time into the current cycle, updates the cycle count and
 * direction, and evaluates every property whose scaled time range covers that point. It then hands
 * each result to the subclass's onAnimValueUpdate, which writes the GL uniform.
 */
package app.gpu.filter

import app.crash.Logger
import app.gpu.filter.anim.interpolator.Interpolator
import app.gpu.filter.anim.keyframe.KeyFrameGroup
import app.gpu.filter.anim.keyframe.KeyFrameProperty
import java.util.ArrayList

abstract class AnimatedFilter(
    vertexShader: String = """
            precision mediump float;
            uniform mat4 u_Matrix;
            attribute vec4 position;
            attribute vec4 inputTextureCoordinate;
            varying vec2 textureCoordinate;
            
            void main()
            {
                gl_Position = u_Matrix * position;
                textureCoordinate = inputTextureCoordinate.xy;
            }
        """,
    fragmentShader: String = """
            precision mediump float;
            varying highp vec2 textureCoordinate;
            uniform sampler2D inputImageTexture;
            
            void main()
            {
                gl_FragColor = texture2D(inputImageTexture, textureCoordinate);
            }
        """
) : GpuFilter(vertexShader, fragmentShader) {
    /**
     * 动画重复次数，为-1时无限次播放
     */
    private var repeatCount = 1

    /**
     * 动画重复模式：0从前至后循环播放，1正反播放
     */
    private var repeatMode: Int = 0

    /**
     * 动画播放速度
     */
    private var speed = 1f

    /**
     * 动画总时长
     */
    private var duration: Long = 0

    /**
     * 上一帧渲染时间戳
     */
    private var lastPresentTime: Long = 0
    private var cycleCount = 0
    private var goingForward = true
    private var interpolator: Interpolator? = null
    /**
     * Cleared and refilled only inside the runOnDraw task of setKeyFrameGroups. Elements are
     * copied in when that task runs.
     */
    private val keyFrameGroups: MutableList<KeyFrameGroup> = ArrayList()

    open fun setRepeatMode(m: Int) {
        // Any value other than 0 or 1 is ignored and the previous mode stays.
        if (m == 0 || m == 1) this.repeatMode = m
    }

    open fun setDuration(duration: Long) {
        this.duration = duration
    }

    open fun setInterpolator(interpolator: Interpolator?) {
        this.interpolator = interpolator
    }

    open fun setSpeed(speed: Float) {
        this.speed = speed
    }

    open fun setKeyFrameGroups(list: List<KeyFrameGroup>) {
        runOnDraw(object : Runnable {
            override fun run() {
                keyFrameGroups.clear()
                keyFrameGroups.addAll(list)
            }
        })
    }

    open fun setAnimationActive(active: Boolean) {}

    abstract fun onAnimValueUpdate(target: String, keyFrameAnimProperty: KeyFrameProperty<*, *>)

    open fun setRepeatCount(count: Int) {
        this.repeatCount = count
    }

    /**
     * 按当前帧时间更新动画值
     *
     * @param presentTime 当前渲染帧时间戳
     */
    override fun onPresentTimeUpdate(presentTime: Long) {
        if (duration <= 0) return
        // A repeatCount of -1 never stops. Otherwise updates cease once cycleCount reaches it, so
        // the default of 1 plays a single cycle and the last values stay on the uniforms.
        if (repeatCount != -1 && cycleCount >= repeatCount) return
        val isGoAhead = goingForward
        val oneCycleDuration = (duration / speed).toLong()
        var cyclePresentTime = presentTime % oneCycleDuration
        // A wrap is detected when the position in the cycle moved backwards since the last frame.
        // With duration 2000 and speed 2 the cycle is 1000; going from 1980 to 2050 gives 50 <
        // 980, so the cycle is done and the position is pinned to 1000 to render the end values.
        val isOneCycleDone = (cyclePresentTime < (lastPresentTime % oneCycleDuration))
        if (isOneCycleDone) cyclePresentTime = oneCycleDuration
        // In a reverse pass the position is mirrored, so 250 into a 1000 cycle is evaluated as
        // 750.
        if (!isGoAhead) cyclePresentTime = oneCycleDuration - cyclePresentTime
        Logger.logChunked(
            "herbib", "oneCycleDuration=" + oneCycleDuration
                    + ",cyclePresentTime=" + cyclePresentTime
                    + ",isGoAhead=" + isGoAhead
                    + ",isOneCycleDone=" + isOneCycleDone
        )
        // The direction flips after this frame's direction was captured in isGoAhead. The
        // finishing frame therefore still uses the old direction, and the next frame starts the
        // opposite pass.
        if (isOneCycleDone) {
            cycleCount++
            goingForward = if (repeatMode != 1) {
                true
            } else {
                !goingForward
            }
        }
        for (group in keyFrameGroups) {
            val target = group.getTarget()
            for (property in group.getProperties()) {
                // Every property is rescaled to the current speed before the range test.
                property.startTime = (property.rawStartTime / speed).toLong()
                property.endTime = (property.rawEndTime / speed).toLong()
                val startTime = property.startTime
                val endTime = property.endTime
                // A property with raw range 0..1000 at speed 2 becomes 0..500. A position of 250
                // passes this test and gives a percent of 0.5 below.
                if (startTime > cyclePresentTime || endTime < cyclePresentTime) continue

                // 实际播放时间占该关键帧时长百分比（0-1）
                var percent = ((cyclePresentTime - property.startTime).toFloat()
                        / (property.endTime - property.startTime))
                // When a filter-wide interpolator is set, it replaces each property's own
                // interpolator.
                val interpolator: Interpolator =
                    if (interpolator != null) interpolator!! else property.interpolator
                percent = interpolator.interpolate(percent)
                property.value = property.evaluator
                    .evaluate(percent, property.startValue, property.endValue)
                onAnimValueUpdate(target, property)
            }
        }
        lastPresentTime = presentTime
    }
}
