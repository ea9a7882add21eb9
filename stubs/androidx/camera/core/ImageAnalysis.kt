// Stand-in for CameraX (androidx.camera.core.ImageAnalysis), which no registry here serves.
package androidx.camera.core

import android.view.Surface
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

class ImageAnalysis private constructor(targetRotation: Int, val backpressureStrategy: Int) :
    UseCase(targetRotation) {

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    @Volatile
    private var executor: Executor? = null
    @Volatile
    private var analyzer: Analyzer? = null
    /** True while the analyzer holds a frame it has not closed yet. */
    private val busy = AtomicBoolean(false)

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    /**
     * Called by the camera for each frame. Only one frame is out at a time: frames that arrive
     * while the analyzer still holds one are dropped (both strategies behave so here).
     */
    internal fun offer(frame: (onClose: () -> Unit) -> ImageProxy) {
        val executor = executor ?: return
        val analyzer = analyzer ?: return
        if (!busy.compareAndSet(false, true)) return
        val proxy = frame { busy.set(false) }
        try {
            executor.execute { analyzer.analyze(proxy) }
        } catch (e: RejectedExecutionException) {
            busy.set(false)
        }
    }

    class Builder {
        private var targetRotation = Surface.ROTATION_0
        private var strategy = STRATEGY_KEEP_ONLY_LATEST

        fun setTargetRotation(rotation: Int): Builder = apply { targetRotation = rotation }

        fun setTargetAspectRatio(aspectRatio: Int): Builder = this

        fun setBackpressureStrategy(strategy: Int): Builder = apply { this.strategy = strategy }

        fun build(): ImageAnalysis = ImageAnalysis(targetRotation, strategy)
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
        const val STRATEGY_BLOCK_PRODUCER = 1
    }
}
