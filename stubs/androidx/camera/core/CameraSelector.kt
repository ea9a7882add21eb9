// Stand-in for CameraX (androidx.camera.core.CameraSelector), which no registry here serves.
package androidx.camera.core

/**
 * Keeps only the last lens facing given; CameraX's builder adds a lens filter on each call.
 */
class CameraSelector private constructor(val lensFacing: Int?) {

    class Builder {
        private var lensFacing: Int? = null

        fun requireLensFacing(lensFacing: Int): Builder = apply { this.lensFacing = lensFacing }

        fun build(): CameraSelector = CameraSelector(lensFacing)
    }

    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1
    }
}
