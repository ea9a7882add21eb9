package app.render

import app.gpu.filter.BlendMixture

/**
 * Hands the mixtures and the layer pairs they blend to the pipeline; run on the GL thread.
 */
class SetFiltersTask(
    private val pipeline: RenderPipeline,
    private val pairs: List<Pair<Pair<String?, String?>, BlendMixture>>
) : Runnable {
    override fun run() {
        pipeline.blendSteps = pairs
    }
}
