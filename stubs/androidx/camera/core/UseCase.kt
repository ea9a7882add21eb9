// Stand-in for CameraX (androidx.camera.core.UseCase), which no registry here serves.
package androidx.camera.core

import android.view.Surface

abstract class UseCase(val targetRotation: Int = Surface.ROTATION_0) {
    /** The camera this use case is bound to, set by ProcessCameraProvider.bindToLifecycle. */
    @Volatile
    var boundCamera: StandInCamera? = null
        internal set
}
