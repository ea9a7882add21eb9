// Stand-in for CameraX (androidx.camera.core.Camera, CameraControl, CameraInfo), which no registry
// here serves: the camera that ProcessCameraProvider binds.
package androidx.camera.core

import androidx.lifecycle.LiveData
import com.google.common.util.concurrent.ListenableFuture

interface Camera {
    val cameraControl: CameraControl
    val cameraInfo: CameraInfo
}

interface CameraControl {
    fun enableTorch(torch: Boolean): ListenableFuture<Void?>
}

interface CameraInfo {
    val torchState: LiveData<Int>
}
