/*
 * Camera preview screen with a live filtered feed, filter pages, flash and lens controls, and
 * capture of a photo that is returned to the caller. onCreate asks for the camera permission and
 * wires the buttons and observers. onPermissionsGranted then starts the camera on the GL surface,
 * or takes the picture when storage access is granted. onImageSaved, a CameraListener callback,
 * gets the saved Uri, copies the scene into ArtContext and finishes with RESULT_OK. viewModel
 * (PreviewViewModel) holds the camera and scene, and previewViewModel (EditViewModel) holds the
 * filter selection state.
 */
package com.dordedex.snapcam.preview

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import androidx.camera.core.ImageCapture
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import app.base.clickWithTrigger
import app.base.getAppContext
import app.base.getDisplayOffset
import app.base.setStatusBarLightTheme
import app.crash.Logger
import app.edit.obteren.EditViewModel
import g.h.a.k.editor.EditFeature
import g.h.a.k.editor.EditorPagerAdapter
import app.preview.FilterModeObserver
import app.preview.ImageSaveCallback
import app.preview.PreviewClickListener
import app.preview.PreviewViewModel
import app.preview.UnlockObserver
import app.preview.VipCoverObserver
import app.unlock.UnlockRouter
import app.art.ArtContext
import app.art.ContentLayer
import app.art.edit.filter.BitmapFilter
import com.airbnb.lottie.LottieAnimationView
import com.dordedex.snapcam.R
import com.dordedex.snapcam.base.BaseViewModelActivity
import com.dordedex.snapcam.utils.bannerview.view.RatioVideoView
import java.io.File
import jp.co.cyberagent.android.gpuimage.GLXSurfaceView

class PreviewActivity : BaseViewModelActivity<PreviewViewModel>(), PreviewViewModel.CameraListener {

    override val layoutId: Int
        get() = R.layout.activity_preview

    /**
     * EditViewModel scoped to this activity. Its selectedTypeState drives the filter-mode observer
     * and the back-key handling below.
     */
    internal val previewViewModel by lazy {
        ViewModelProvider(this)[EditViewModel::class.java]
    }

    /**
     * Lazy, so viewModel.scene is read when the adapter is first set in onCreate, after
     * super.onCreate, not at construction.
     */
    internal val featureAdapterLazy = lazy { EditorPagerAdapter(this, viewModel.scene, featureFlag = true, EditFeature.FILTER) }

    override fun onCreate(savedInstanceState: Bundle?) {
        setStatusBarLightTheme()
        super.onCreate(savedInstanceState)
        val insets = getDisplayOffset()
        findViewById<MotionLayout>(R.id.layout_root).setPadding(0, insets, 0, 0)
        // Camera work waits for onPermissionsGranted, so nothing starts here if the permission is
        // refused.
        delegatePermissionRequest(arrayOf(Manifest.permission.CAMERA))

        findViewById<ViewPager2>(R.id.vp_feature).adapter = featureAdapterLazy.value
        // Swiping is disabled, so pages change only from code, and one page on each side of the
        // current one stays built.
        findViewById<ViewPager2>(R.id.vp_feature).offscreenPageLimit = 1
        findViewById<ViewPager2>(R.id.vp_feature).isUserInputEnabled = false

        val clickListener = PreviewClickListener(this)
        findViewById<ImageView>(R.id.iv_capture).clickWithTrigger(clickListener)
        findViewById<ImageView>(R.id.iv_effect).clickWithTrigger(clickListener)
        findViewById<ImageView>(R.id.iv_back).clickWithTrigger(clickListener)
        findViewById<ImageView>(R.id.iv_light_switch).clickWithTrigger(clickListener)
        findViewById<ImageView>(R.id.iv_camera_switch).clickWithTrigger(clickListener)
        findViewById<ConstraintLayout>(R.id.layout_vip).clickWithTrigger(clickListener)

        // Each observer is bound to this activity's lifecycle, so it stops getting updates once
        // the activity is destroyed.
        previewViewModel.selectedTypeState.observe(this, FilterModeObserver(this))
        previewViewModel.selectionState.observe(this, VipCoverObserver(this))
        UnlockRouter.resultEvent.observe(this, UnlockObserver(this))
    }

    override fun onTorchChanged(enable: Boolean) {
        findViewById<ImageView>(R.id.iv_light_switch).setImageResource(
            if (enable) {
                R.drawable.icon_flash_auto_normal
            } else {
                R.drawable.icon_flash_off_normal
            }
        )
    }

    override fun onImageSaved(path: Uri?) {
        // A null Uri leaves the activity open with no result set.
        path ?: return

        // 恢复编辑默认状态
        ArtContext.instance.run {
            // Copies the preview scene into the shared ArtContext, then removes the camera filter
            // element from the background layer. The removal happens only when both tags are
            // found.
            copyFrom(viewModel.scene)
            val element =
                rootComponent.findByTag<BitmapFilter>("element_camera")
            val background =
                rootComponent.findByTag<ContentLayer>("layer_background")
            if (element != null && background != null) {
                background.removeElement(element)
            }
        }

        Intent().run {
            data = path
            setResult(Activity.RESULT_OK, this)
        }
        finish()
    }

    override fun onPermissionsGranted(permissions: Array<String>) {
        // The same GLXSurfaceView goes to the resource loader and the camera. Setting listener
        // routes CameraListener callbacks such as onTorchChanged and onImageSaved here.
        if (permissions.contains(Manifest.permission.CAMERA)) {
            viewModel.resourceLoader.attachView(findViewById<GLXSurfaceView>(R.id.glx_surface_view))
            viewModel.startCamera(this, findViewById<GLXSurfaceView>(R.id.glx_surface_view))
            viewModel.listener = this
        }
        if (permissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            val model = viewModel
            Logger.logLongC("preview", "start take pic")
            // Each capture gets its own file in the app's external files directory, named by the
            // current time in milliseconds.
            val file = File(getAppContext().getExternalFilesDir(null), "IMG_${System.currentTimeMillis()}.jpg")
            // front camera pictures are stored mirrored
            val options = ImageCapture.OutputFileOptions.Builder(file)
                .setMetadata(ImageCapture.Metadata().apply {
                    isReversedHorizontal = model.lensFacing == 0
                })
                .build()
            // If imageCapture is null, no picture is taken. Otherwise ImageSaveCallback gets the
            // outcome on model.executor together with the target file.
            model.imageCapture?.takePicture(options, model.executor, ImageSaveCallback(model, file))
        }
    }

    override fun onFacingChanged(isFaceFront: Boolean) {

    }

    override fun onBackPressed() {
        val layoutRoot = findViewById<MotionLayout>(R.id.layout_root)
        // Progress 1 means the MotionLayout sits at its end state. Back then clears the selected
        // filter type instead of leaving, and any other progress releases the scene and closes the
        // screen.
        if (layoutRoot.progress == 1f) {
            previewViewModel.selectedTypeState.postValue(null)
        } else {
            viewModel.scene.release()
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // The cover video is released only when it has a player, while the Lottie cover animation
        // is cancelled either way.
        if (findViewById<RatioVideoView>(R.id.vv_cover)?.player != null) {
            findViewById<RatioVideoView>(R.id.vv_cover)?.release()
        }
        findViewById<LottieAnimationView>(R.id.lav_cover)?.cancelAnimation()
        super.onDestroy()
    }

    override fun onPause() {
        findViewById<LottieAnimationView>(R.id.lav_cover)?.pauseAnimation()
        // The animation is paused and rewound to 0, so onResume replays the cover animation from
        // its start.
        findViewById<LottieAnimationView>(R.id.lav_cover)?.progress = 0f
        if (findViewById<RatioVideoView>(R.id.vv_cover)?.player != null) {
            findViewById<RatioVideoView>(R.id.vv_cover)?.pause()
        }
        super.onPause()
    }

    override fun onResume() {
        findViewById<LottieAnimationView>(R.id.lav_cover)?.resumeAnimation()
        // The cover video continues from savedPosition rather than from the start, and only if a
        // player exists.
        findViewById<RatioVideoView>(R.id.vv_cover)?.run {
            if (player != null) {
                player?.seekTo(savedPosition)
                player?.start()
            }
        }
        super.onResume()
    }
}
