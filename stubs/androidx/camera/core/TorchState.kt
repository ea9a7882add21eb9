// Stand-in for CameraX (androidx.camera.core.TorchState), which no registry here serves.
package androidx.camera.core

object TorchState {
    const val OFF = 0
    const val ON = 1
}
