// Stand-in for CameraX (androidx.camera.lifecycle.ProcessCameraProvider), which no registry here
// serves: hands out the stand-in cameras and binds use cases to them for a lifecycle.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.StandInCamera
import androidx.camera.core.UseCase
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {

    private val cameras = mutableMapOf<Int, StandInCamera>()

    /**
     * Unlike CameraX, this makes no main-thread check and does not reject use cases already bound
     * to another lifecycle, so binding never throws.
     */
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase?): Camera {
        val lensFacing = cameraSelector.lensFacing ?: CameraSelector.LENS_FACING_BACK
        val camera = cameras.getOrPut(lensFacing) { StandInCamera(lensFacing) }
        camera.bind(lifecycleOwner, useCases)
        return camera
    }

    fun unbindAll() {
        cameras.values.forEach { it.unbindAll() }
    }

    companion object {
        private val instance by lazy { ProcessCameraProvider() }

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            ResolvableFuture.create<ProcessCameraProvider>().apply { set(instance) }
    }
}
