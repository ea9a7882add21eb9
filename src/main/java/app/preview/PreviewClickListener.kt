/*
 * Routes clicks on the preview screen by comparing the clicked view with views the activity finds
 * by id, so only those views react. Actions go to the activity's camera view model (scene release,
 * torch, lens), to the preview view model's selected feature, or to UnlockRouter with a
 * subscription unlock. A click on any other view does nothing.
 */
package app.preview

import android.Manifest
import android.view.View
import android.widget.ImageView
import androidx.camera.core.CameraSelector
import androidx.camera.core.TorchState
import androidx.constraintlayout.widget.ConstraintLayout
import app.common.EnterTracker
import app.crash.Logger
import g.h.a.k.editor.EditFeature
import app.unlock.UnlockRouter
import app.unlock.model.UnlockParam
import app.unlock.model.UnlockType
import com.dordedex.snapcam.R
import com.dordedex.snapcam.preview.PreviewActivity
import jp.co.cyberagent.android.gpuimage.GLXSurfaceView

class PreviewClickListener(val activity: PreviewActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Both unlock entries below, capture and the VIP banner, use the subscription unlock type.
        val unlockType = UnlockType.Unlock_Subscribe
        when (v) {
            activity.findViewById<ImageView>(R.id.iv_back) -> {
                // 释放ArtContext中的所有引用，
                activity.viewModel.scene.release()
                activity.finish()
            }

            activity.findViewById<ImageView>(R.id.iv_effect) -> {
                activity.previewViewModel.selectedTypeState.postValue(EditFeature.FILTER)
            }

            activity.findViewById<ImageView>(R.id.iv_light_switch) -> {
                with(activity.viewModel) {
                    // If the torch state is not known yet, the else branch asks to turn the torch
                    // on; while cameraControl is null, both calls do nothing.
                    if (cameraInfo?.torchState?.value == TorchState.ON) {
                        cameraControl?.enableTorch(false)
                        Logger.log("preview", "change light: false")
                    } else {
                        cameraControl?.enableTorch(true)
                        Logger.log("preview", "change light: true")
                    }
                }
            }

            activity.findViewById<ImageView>(R.id.iv_camera_switch) -> {
                with(activity) {
                    // Only back and front toggle into each other; any other stored value throws
                    // rather than guessing a lens.
                    viewModel.lensFacing = when (viewModel.lensFacing) {
                        CameraSelector.LENS_FACING_BACK -> CameraSelector.LENS_FACING_FRONT
                        CameraSelector.LENS_FACING_FRONT -> CameraSelector.LENS_FACING_BACK
                        else -> error("Back and front camera are unavailable")
                    }
                    // The camera is restarted so the flipped lens is bound, and only then is the
                    // listener told whether the lens is now the front one.
                    viewModel.startCamera(activity, findViewById<GLXSurfaceView>(R.id.glx_surface_view))
                    viewModel.listener?.onFacingChanged(viewModel.lensFacing == CameraSelector.LENS_FACING_FRONT)
                    Logger.log("preview", "change camera: isFront = ${viewModel.lensFacing == CameraSelector.LENS_FACING_FRONT}")
                }
            }

            activity.findViewById<ImageView>(R.id.iv_capture) -> {
                // While any selection exists, the capture button opens the unlock flow and returns
                // early; an empty or null selection falls through to the storage permission
                // request.
                if (activity.previewViewModel.selectionState.value?.isNotEmpty() == true) {
                    UnlockRouter.unlock(activity, UnlockParam(unlockType, EnterTracker.EnterType.Capture))
                    return
                }
                activity.delegatePermissionRequest(
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            }

            activity.findViewById<ConstraintLayout>(R.id.layout_vip) -> {
                UnlockRouter.unlock(activity, UnlockParam(unlockType, EnterTracker.EnterType.PreviewNormal))
            }
        }
    }
}
