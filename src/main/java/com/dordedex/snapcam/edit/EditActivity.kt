/*
 * Hosts the photo editor screen: onCreate pads the layout below the status bar, asks for overlay
 * permission only when logging is on, requests storage permission, then posts InitRunnable to the
 * GL surface view. InitRunnable shows a loading dialog and loads the image into the GPU pipeline
 * on a background dispatcher. On success, LoadCallback stores the original bitmap and segmentation
 * mask in the art and cutout view models, then runs InitView on the main thread to build the
 * pager, size the cutout fragment, wire clicks and observers, and pick the first tool. The view
 * models share the ArtContext.instance singleton, which onDestroy releases; onStart and onStop
 * pause and resume its renderer.
 */
package com.dordedex.snapcam.edit

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.opengl.GLSurfaceView
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.viewpager2.widget.ViewPager2
import com.airbnb.lottie.LottieAnimationView
import app.crash.AppUtils
import app.crash.Logger
import com.dordedex.snapcam.R
import com.dordedex.snapcam.base.BaseViewModelActivity
import com.dordedex.snapcam.common.CommonTextView
import app.ui.loading.LoadingDialog
import g.h.a.k.editor.EditFeature
import g.h.a.k.editor.EditorPagerAdapter
import g.h.a.k.editor.toEditorPage
import app.adjust.AdjustViewModel
import app.obteren.ArtViewModel
import app.cutout.CutoutFragment
import app.cutout.CutoutViewModel
import app.sticker.StickerViewModel
import app.dynamic.ui.ElementAnimator
import app.filter.FilterEffectController
import app.edit.obteren.*
import com.dordedex.snapcam.edit.output.OutputVideoView
import com.dordedex.snapcam.rating.RatingActivity
import rating.RatingHelper
import app.themestore.ItemType
import app.unlock.UnlockRouter
import app.art.ArtContext
import java.io.Serializable
import app.art.edit.filter.IntensityFilter
import jp.co.cyberagent.android.gpuimage.GLXSurfaceView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EditActivity : BaseViewModelActivity<EditViewModel>() {
    /**
     * Attached to the shared ArtContext; in this class it is read only by buildPositionTag, to
     * find adjust layers.
     */
    private val effectViewModel by lazy { ViewModelProvider(this)[AdjustViewModel::class.java].apply { this.attachContext(ArtContext.instance) } }
    val artViewModel by lazy {
        ViewModelProvider(this)[ArtViewModel::class.java].apply {
            val context = ArtContext.instance
            // keep an already attached context
            if (this.artContext == null) {
                this.artContext = context
            }
        }
    }
    val filterViewModel by lazy {
        ViewModelProvider(this)[FilterEffectController::class.java].apply {
            this.attachContext(
                ArtContext.instance
            )
        }
    }
    private val elementAnimator by lazy {
        ViewModelProvider(this)[ElementAnimator::class.java].apply {
            this.attachContext(
                ArtContext.instance
            )
        }
    }
    val dynamicViewModel by lazy { ViewModelProvider(this)[StickerViewModel::class.java].apply { this.attachContext(ArtContext.instance) } }
    val cutoutViewModel by lazy { ViewModelProvider(this)[CutoutViewModel::class.java] }

    /**
     * Assigned only in InitView, after the image has loaded; onBackPressed reads it without a
     * check.
     */
    lateinit var cutoutFragment: CutoutFragment

    /**
     * Built during construction, before onCreate, but attached to the pager only in InitView;
     * getPosition later maps an EditFeature to its page index in this adapter.
     */
    val pagerAdapter = EditorPagerAdapter(
        this, ArtContext.instance, false,
        EditFeature.DYNAMIC,
        EditFeature.STICKER,
        EditFeature.ART,
        EditFeature.FILTER,
        EditFeature.ADJUST
    )
    /**
     * Created lazily on first show in InitRunnable and dismissed at the start of InitView.
     */
    private val loadingDialog by lazy {
        LoadingDialog(this, FinishActivityAction(this))
    }
    /**
     * onPermissionsDenied compares a denied array against this one with contentEquals, so only a
     * denial of exactly this set closes the screen.
     */
    val storagePermissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    companion object {
        fun start(
            context: Activity,
            uri: Uri,
            resource: Pair<Int, Serializable>? = null,
            fromCamera: Boolean = false
        ) {
            // The id and the type are put only as a pair when resource is non-null. InitView
            // checks for "resource_id" and then casts "resource_type" to ItemType, so the
            // Serializable passed here has to be an ItemType.
            val intent = Intent(context, EditActivity::class.java).apply {
                putExtra("from_camera", fromCamera)
                resource?.let {
                    putExtra("resource_id", it.first)
                    putExtra("resource_type", it.second)
                }
                setData(uri)
            }
            // The editor is opened for a result with request code 1280.
            context.startActivityForResult(intent, 1280)
        }
    }

    /**
     * Each shown fragment replaces the container's content and is pushed on the back stack under
     * "adjust"; onBackPressed treats a non-empty back stack as a tool panel being open.
     */
    fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.anim_fragment_enter, R.anim.anim_fragment_exit, R.anim.anim_fragment_enter, R.anim.anim_fragment_exit)
            .replace(R.id.fl_fragment_container, fragment).addToBackStack("adjust")
            .commit()
    }

    /**
     * Posted to the surface view in onCreate, so it runs on the main thread after onCreate has
     * returned, not inside it.
     */
    class InitRunnable(private val activity: EditActivity) : Runnable {
        override fun run() {
            activity.loadingDialog.show()
            val fromCamera = activity.intent.getBooleanExtra("from_camera", false)
            val editViewModel = activity.viewModel
            val surfaceView = activity.findViewById<GLXSurfaceView>(R.id.glx_surface_view)
            val uri = activity.intent.data
            val callback = LoadCallback()
            // The image load runs on Dispatchers.Default. It reports back through LoadCallback
            // rather than a return value, so the UI is built only after loading succeeds.
            editViewModel.viewModelScope.launch(context = Dispatchers.Default) {
                editViewModel.initGpuImage(uri, callback, surfaceView, !fromCamera)
            }
        }

        inner class LoadCallback : EditViewModel.ObterenResultListener {
            /**
             * viewModelScope launches on the main dispatcher. The explicit withContext(Main) still
             * makes sure InitView touches views on the main thread. resultBitmap is not used here,
             * and segMaskBitmap may be null.
             */
            override fun onSuccess(originalBitmap: Bitmap, segMaskBitmap: Bitmap?, resultBitmap: Bitmap?) {
                activity.viewModel.viewModelScope.launch {
                    activity.artViewModel.originalBitmap = originalBitmap
                    activity.cutoutViewModel.initCutOutParameter(originalBitmap, segMaskBitmap)
                    withContext(Dispatchers.Main) { activity.InitView(activity, originalBitmap) }
                }
            }

            /**
             * A cancelled load closes the editor, so InitView never runs and cutoutFragment stays
             * unassigned.
             */
            override fun onCancel() = activity.finish()
        }
    }

    override val layoutId: Int? = R.layout.avt_edit

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate, so the transparent status bar is in place before the
        // layout is set. The MotionLayout is then padded by the status bar height.
        AppUtils.setTransparentStatusBar(this)
        super.onCreate(savedInstanceState)
        findViewById<MotionLayout>(R.id.ml).setPadding(0, AppUtils.getStatusBarHeight(this),0,0)

        // The overlay permission is requested only when Logger is enabled. On API 23+ without the
        // permission, a result handler is registered and the settings screen is opened with
        // request 111. Otherwise, including below API 23, the preview notification is enabled
        // directly.
        if (Logger.enabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this))
                    lifecycleHelper.callbacks.add(EditActivityResultHandler(this)).also {
                        startActivityForResult(Intent(
                            "android.settings.action.MANAGE_OVERLAY_PERMISSION",
                            Uri.parse("package:$packageName")
                        ), 111)
                    }
                else
                    EditorPreviewWindowManager.setNotificationActive(true)
            } else EditorPreviewWindowManager.setNotificationActive(true)
        }

        // The outcome of this request arrives in onPermissionsDenied when it is refused.
        delegatePermissionRequest(storagePermissions)
        findViewById<GLXSurfaceView>(R.id.glx_surface_view).post(InitRunnable(this))
    }

    override fun onPermissionsDenied(permissions: Array<String>) {
        super.onPermissionsDenied(permissions)
        if (permissions.contentEquals(storagePermissions))
            finish()
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Whatever the request code, a child activity that returns result code 32 also closes the
        // editor.
        if (resultCode == 32) {
            finish()
        }
    }


    /**
     * Back is handled in priority order: hide a visible cutout panel, then close an open tool
     * panel, then offer the rating screen, and otherwise open the MotionLayout back dialog.
     */
    override fun onBackPressed() {
        if (!cutoutFragment.isHidden) {
            supportFragmentManager.beginTransaction().setCustomAnimations(
                R.anim.anim_fragment_enter, R.anim.anim_fragment_exit,
                R.anim.anim_fragment_enter, R.anim.anim_fragment_exit
            ).hide(cutoutFragment).commit()
            // posted so that cutout observers reset their state after the panel is hidden.
            cutoutViewModel.resetLiveData.postValue(true)
        } else {
            if (supportFragmentManager.backStackEntryCount != 0)
                // Setting layersState to null notifies ToolbarObserver. This branch does not pop
                // the back stack itself.
                viewModel.layersState.setValueWithTrace(null)
            else if (RatingHelper.shouldShowRating()) {
                // For example, text plus adjust layers give the tag "1#3", which is sent as
                // KEY_POSITION.
                val tag = buildPositionTag()
                Intent(this, RatingActivity::class.java).apply {
                    putExtra("KEY_ENTRANCE", "3")
                    putExtra("KEY_POSITION", tag)
                }.also {
                    startActivityForResult(
                        it,
                        RatingActivity.REQUEST_RATING
                    )
                }
            } else
                findViewById<MotionLayout>(R.id.ml).transitionToEnd()
        }
    }

    override fun onStart() {
        super.onStart()
        // gpuImage can be null before loading finishes, so the safe calls make these toggles
        // no-ops then.
        ArtContext.instance.gpuImage?.renderer?.paused = false
    }

    override fun onStop() {
        super.onStop()
        ArtContext.instance.gpuImage?.renderer?.paused = true
    }

    override fun onDestroy() {
        // The shared ArtContext is released before super.onDestroy, once per destroyed editor.
        ArtContext.instance.release()
        findViewById<LottieAnimationView>(R.id.lav_cover)?.cancelAnimation()
        super.onDestroy()
    }

    override fun onPause() {
        findViewById<LottieAnimationView>(R.id.lav_cover)?.pauseAnimation()
        // Progress is reset to 0 so the cover animation restarts from its first frame in onResume.
        findViewById<LottieAnimationView>(R.id.lav_cover)?.progress = 0f
        findViewById<OutputVideoView>(R.id.vv_cover)?.pause()
        super.onPause()
    }

    override fun onResume() {
        findViewById<LottieAnimationView>(R.id.lav_cover)?.resumeAnimation()
        findViewById<OutputVideoView>(R.id.vv_cover)?.resume()
        super.onResume()
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        val motion = findViewById<MotionLayout>(R.id.ml)
        // This only reacts to ACTION_UP while the back dialog is in the spread state.
        if (motion.currentState == R.id.spread && ev?.action == MotionEvent.ACTION_UP) {
            Rect().also {
                findViewById<LinearLayout>(R.id.ll_back_dialog).getGlobalVisibleRect(it)
                // The comparisons are strict, so a release exactly on the dialog's edge counts as
                // outside. Returning true consumes the event, so child views never see that
                // ACTION_UP.
                if (ev.x <= it.left || ev.x >= it.right || ev.y <= it.top || ev.y >= it.bottom) {
                    findViewById<MotionLayout>(R.id.ml).transitionToStart()
                    return true
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Each marker is appended with a leading '#', and then leading '#' characters are trimmed.
     * Text and adjust give "#1#3", which becomes "1#3". With no layers the result is "".
     */
    fun buildPositionTag(): String {
        return with(StringBuilder()) {
            if (artViewModel.hasLayerText()) append("#1")
            if (filterViewModel.getFilterLayers().isNotEmpty()) append("#2")
            // Only elements whose tag contains "Adjust" count toward marker 3.
            if (effectViewModel.getLayerFilter().elementList.filter { it.tag.contains("Adjust") }.map { it as IntensityFilter<*> }.isNotEmpty()) append("#3")
            toString().trimStart('#')
        }
    }

    private fun InitView(activity: EditActivity, originalBitmap: Bitmap) {
        activity.loadingDialog.dismiss()
        Logger.log("EditActivity", "InitView")
        activity.findViewById<ViewPager2>(R.id.vp_feature).apply {
            this.adapter = activity.pagerAdapter
            // Four pages either side keeps all five editor pages alive while the pager is shown.
            offscreenPageLimit = 4
            isUserInputEnabled = false // disable swipe
        }
        activity.findViewById<LottieAnimationView>(R.id.lottie_loading).addAnimatorUpdateListener(LoadingTextUpdater(activity))

        // This fits the bitmap inside the surface. For a 4000x3000 bitmap (ratio 1.33) on a
        // 1080x1920 surface (ratio 0.5625), the bitmap is wider, so the size is 1080 x
        // 3000*1080/4000 = 810. For a 1000x4000 bitmap (ratio 0.25), the height is used: 1920,
        // with width 1000*1920/4000 = 480. The Boolean third value is discarded.
        val (expectWidth, expectHeight, _) = with(
            Pair(
                originalBitmap.width.toFloat(),
                originalBitmap.height.toFloat()
            )
        ) {
            if (first / second >= (activity.findViewById<GLXSurfaceView>(R.id.glx_surface_view).width.toFloat() / activity.findViewById<GLSurfaceView>(
                    R.id.glx_surface_view
                ).height.toFloat())
            ) {
                activity.findViewById<GLXSurfaceView>(R.id.glx_surface_view).width
                    .let { expectWidth ->
                        Triple(
                            expectWidth,
                            (second * expectWidth / first).toInt(),
                            true
                        )
                    }
            } else {
                activity.findViewById<GLXSurfaceView>(R.id.glx_surface_view).height
                    .let { expectHeight ->
                        Triple(
                            (first * expectHeight / second).toInt(),
                            expectHeight,
                            false
                        )
                    }
            }
        }

        // The cutout fragment gets the fitted size through its arguments, so it matches the
        // preview's on-screen size.
        activity.cutoutFragment = CutoutFragment().apply {
            arguments = Bundle().apply {
                putInt("intent_expect_width", expectWidth)
                putInt("intent_expect_height", expectHeight)
            }
        }
        // The fragment is added and hidden in one transaction, and onBackPressed relies on its
        // isHidden flag. commitAllowingStateLoss lets the commit proceed even if the activity
        // state was already saved while the image loaded.
        activity.supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.anim_fragment_enter, R.anim.anim_fragment_exit)
            .add(R.id.fl_cutout_container, activity.cutoutFragment)
            .hide(activity.cutoutFragment).commitAllowingStateLoss()
        activity.elementAnimator.listener = ObterenResourceListener(activity)

        Logger.log("EditActivity", "initEvent")

        with(activity) {
            // Every button goes through AppUtils' single-click wrapper, and each action gets this
            // activity.
            AppUtils.setOnSingleClickListener(findViewById<ImageView>(R.id.iv_back), ProClickAction(this))
            AppUtils.setOnSingleClickListener(findViewById<CommonTextView>(R.id.tv_save), SaveClickAction(this))
            AppUtils.setOnSingleClickListener(findViewById<CommonTextView>(R.id.tv_discard), CloseClickAction(this))
            AppUtils.setOnSingleClickListener(findViewById<CommonTextView>(R.id.tv_cancel), CollapseClickAction(this))
            AppUtils.setOnSingleClickListener(findViewById<AppCompatImageView>(R.id.iv_adjust_bottom), AdjustClickAction(this))
            AppUtils.setOnSingleClickListener(findViewById<AppCompatImageView>(R.id.iv_art), ArtClickAction(this))
            AppUtils.setOnSingleClickListener(findViewById<AppCompatImageView>(R.id.iv_filter), FilterClickAction(this))
            AppUtils.setOnSingleClickListener(findViewById<AppCompatImageView>(R.id.iv_dynamic), DynamicClickAction(this))
            AppUtils.setOnSingleClickListener(findViewById<AppCompatImageView>(R.id.iv_sticker), StickerClickAction(this))
            AppUtils.setOnSingleClickListener(findViewById<AppCompatImageView>(R.id.iv_cutout), CutoutClickAction(this))
            AppUtils.setOnSingleClickListener(findViewById<ConstraintLayout>(R.id.layout_vip), EditModeClickAction(this))
        }

        Logger.log("EditActivity", "initObserver")

        with(activity) {
            // All observers use the activity as lifecycle owner, so they stop with it and start
            // only after the view exists.
            cutoutViewModel.history.observe(this, CutoutBitmapObserver(this))
            viewModel.selectedTypeState.observe(this, ToolSelectionObserver(this))
            viewModel.loadingState.observe(this, LoadingObserver(this))
            viewModel.selectionState.observe(this, CoverObserver(this))
            viewModel.layersState.observe(this, ToolbarObserver(this))
            UnlockRouter.resultEvent.observe(this, SubscribeObserver(this))
        }

        Logger.log("EditActivity", "initData")

        // The tool page is selected before its fragment is looked up. If the fragment is already
        // added, the list scrolls to the resource at once. If not, a callback is stored so the
        // fragment scrolls when it is ready.
        if (activity.intent.hasExtra("resource_id")) {
            val resourceId = activity.intent.getIntExtra("resource_id", -1)
            val resourceType = activity.intent.getSerializableExtra("resource_type") as ItemType

            activity.viewModel.selectedTypeState.setValueWithTrace(AppUtils.toEditorPage(resourceType))
            val position = activity.pagerAdapter.getPosition(AppUtils.toEditorPage(resourceType))
            if (activity.pagerAdapter.fragments[position].isAdded) {
                val fragment = activity.pagerAdapter.getFragment(activity.pagerAdapter.getPosition(AppUtils.toEditorPage(resourceType)))
                fragment?.getOverlay()?.scrollToItem(resourceId)
            } else {
                activity.pagerAdapter.getFragment(activity.pagerAdapter.getPosition(AppUtils.toEditorPage(resourceType)))?.let {
                    it.setCallback(HelperResourceAction(it, resourceId))
                }
            }
        } else {
            // With no resource in the intent, the editor opens on the DYNAMIC page.
            activity.viewModel.selectedTypeState.setValueWithTrace(EditFeature.DYNAMIC)
        }
    }

}
