/*
 * Drives the editor activity under Robolectric the way a user would. Each test writes a small PNG
 * with picture() and opens the activity on it with open(), which waits until the pager has its
 * adapter and the mask layer holds an element. The test then taps views through click() and checks
 * what it caused: the scene held by the shared ArtContext instance, searched by tag or through its
 * dump() text, the view models' state, and the activities started next. Because the scene and the
 * logging flag are process-wide, close() runs after every test, destroys the activity, clears the
 * scene and turns logging off. Several tests first wait for the catalog or the remote config that
 * the application loads at start.
 */
package app.edit

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.adjust.AdjustFragment
import app.art.ArtContext
import app.art.ContentLayer
import app.art.ElementContainer
import app.art.edit.filter.ImageFilter
import app.art.edit.filter.IntensityFilter
import app.art.edit.filter.LookupIntensityFilter
import app.crash.Logger
import app.dynamic.ui.ElementAnimator
import app.edit.obteren.MixtureTask
import app.speed.IntensityFragment
import app.speed.InterpolatorFragment
import app.speed.SpeedFragment
import app.themestore.ItemType
import app.themestore.ThemeStoreHelper
import app.themestore.list.ThemeStoreAdapter
import app.unlock.UnlockRouter
import app.unlock.model.UnlockFunType
import app.unlock.model.UnlockResult
import app.unlock.model.UnlockType
import app.zip.config.ConfigUtils
import com.dordedex.snapcam.AppTestRunner
import com.dordedex.snapcam.R
import com.dordedex.snapcam.edit.EditActivity
import com.dordedex.snapcam.edit.EditorPreviewWindowManager
import com.dordedex.snapcam.edit.output.VideoOutputActivity
import com.dordedex.snapcam.rating.RatingActivity
import effects.filter.anim.AnimParams
import effects.filter.anim.AnimProperty
import effects.filter.anim.Interpolator
import effects.filter.anim.RepeatMode
import g.h.a.k.editor.EditFeature
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The editor opened the way a user opens it, on a picture made here: the scene it builds, its
 * pages, the panels' change and roll back, cutout, exit and the save / VIP rules.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class EditActivityTest {

    /**
     * A getter rather than a stored value, so each access returns the application of the test that
     * is running.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Each call rewrites the same cache file with an 80 x 60 bitmap of one colour and returns its
     * file Uri. Later tests rely on this size: the fallback bitmap is checked for width 80, and
     * the art result for 80 x 60.
     */
    private fun picture(): Uri {
        val file = File(context.cacheDir, "picture.png")
        FileOutputStream(file).use {
            // The 100 passed to compress is only a quality hint, which PNG compression ignores.
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 120, 40)) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        return Uri.fromFile(file)
    }

    /**
     * Every scene check goes through this root of the shared ArtContext instance, which close()
     * empties after each test.
     */
    private fun scene() = ArtContext.instance.rootComponent

    /**
     * Returns null when the mask layer or its element list is missing or empty. An element of
     * another type throws ClassCastException because of the cast. open() takes a non-null result
     * to mean the scene is built.
     */
    private fun maskElement() = scene().findByTag<ContentLayer>("layer_mask")?.elementList?.firstOrNull() as ImageFilter?

    /** Runs the main looper, 50 ms of clock at a time, until [done] holds (at most 20 s of real time). */
    private fun waitFor(what: String, done: () -> Boolean) {
        // The deadline uses wall-clock time because idleFor only moves the shadow clock. The 20 s
        // bound stops a condition that never holds from hanging the run.
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // This short real sleep gives threads outside the main looper time to finish and post
            // their results before the next idle.
            Thread.sleep(5)
        }
        // done() is checked again here, so a timeout fails with the reason named, rather than the
        // method returning as if the condition held.
        assertTrue("timed out waiting for $what", done())
    }

    /** A user's tap: later than the last one by more than the single-click guard. */
    private fun click(view: View) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        view.performClick()
        // Runs whatever the click posted to the main looper, so the caller can assert on its
        // effects straight away.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Null until a test calls open(). The safe calls in close() skip teardown for a test that
     * never opened the editor.
     */
    private var controller: ActivityController<EditActivity>? = null

    /** Closing the editor releases the scene, so the next test starts from an empty one. */
    @After
    fun close() {
        // The activity is stepped down through pause, stop and destroy in lifecycle order, so its
        // own teardown code runs before the scene is cleared.
        controller?.pause()?.stop()?.destroy()
        ArtContext.instance.clearAll()
        // Undoes any open(logging = true), so the flag doesn't carry into the next test.
        Logger.enabled = false
    }

    /**
     * Logging is set before the activity is built, so the activity sees the flag from creation.
     * extras runs after the picture Uri is set, letting a test add resource extras on top.
     */
    private fun open(logging: Boolean = false, extras: Intent.() -> Unit = {}): EditActivity {
        Logger.enabled = logging
        val intent = Intent(context, EditActivity::class.java).setData(picture()).apply(extras)
        // setup() takes the activity through create, start, post-create, resume and visible.
        controller = Robolectric.buildActivity(EditActivity::class.java, intent).setup()
        val activity = controller!!.get()
        // Drops anything started while the activity was being created. Tests that read the next
        // started activity then see only what their own taps launched.
        shadowOf(activity).clearNextStartedActivities()
        // The editor is ready once the pager has its adapter and the mask layer holds its first
        // element.
        waitFor("the scene") { activity.findViewById<ViewPager2>(R.id.vp_feature).adapter != null && maskElement() != null }
        return activity
    }

    @Test
    fun openingAPictureBuildsTheScene() {
        val activity = open()
        // Layers are looked up by tag, and dump() gives a text form of the whole scene that later
        // tests search for element tags.
        val background = scene().findByTag<ContentLayer>("layer_background")!!.elementList
        assertEquals(listOf("element_bg"), background.map { it.tag })
        assertTrue(ArtContext.instance.dump().contains("element_mask"))
        // 80 is the width that picture() wrote, so the fallback bitmap keeps the size of the
        // opened picture.
        assertEquals(80, activity.viewModel.fallbackBitmap!!.width)
        // the pager holds the five editor pages, the dynamic page first and shown
        assertEquals(5, activity.pagerAdapter.itemCount)
        // getPosition maps a feature to its page index, and fragments is indexed by that same
        // position.
        assertTrue(activity.pagerAdapter.fragments[activity.pagerAdapter.getPosition(EditFeature.ADJUST)] is AdjustFragment)
        assertEquals(EditFeature.DYNAMIC, activity.viewModel.selectedTypeState.value)
    }

    /** Shows [feature]'s page from its tab and taps the row of item [id] in [listId]. */
    private fun pick(activity: EditActivity, tab: Int, feature: EditFeature, listId: Int, id: Int): RecyclerView {
        // the catalog the Application asks for at start
        waitFor("catalog") { ThemeStoreHelper.itemById.containsKey(id) }
        // requireView() below throws if the page's view doesn't exist yet. Tapping the tab first
        // is what brings the page up.
        click(activity.findViewById(tab))
        val list = activity.pagerAdapter.fragments[activity.pagerAdapter.getPosition(feature)].requireView()
            .findViewById<RecyclerView>(listId)
        // positionById maps a catalog id to its row. The !! fails the test when the list doesn't
        // hold the id.
        val position = (list.adapter as ThemeStoreAdapter).positionById[id]!!
        // The row may not be laid out yet, so the test waits until a view holder exists for it.
        waitFor("row $id") { list.findViewHolderForAdapterPosition(position) != null }
        click(list.findViewHolderForAdapterPosition(position)!!.itemView)
        return list
    }

    @Test
    fun filterPageAppliesADownloadedFilter() {
        val activity = open()
        // Picks catalog item 300201 on the filter page. The dump shows an applied element's tag
        // inside parentheses, which is what the wait below looks for.
        val list = pick(activity, R.id.iv_filter, EditFeature.FILTER, R.id.item_list, 300201)
        waitFor("filter applied") { ArtContext.instance.dump().contains("(Filter_300201)") }
        // the lookup in layer_filter, and the pack's animated effect on its own layer and mixture
        assertEquals(80, scene().findByTag<ElementContainer<*>>("layer_filter")!!.findElement<LookupIntensityFilter>("Filter_300201")!!.getParam<Int>("look_up_intensity"))
        // Beside the lookup element, the filter pack adds a mixture tagged Mixture_Filter_Effect
        // for its animated effect.
        assertNotNull(scene().findMixtureByTag("Mixture_Filter_Effect"))
        // The effect layer holds a single element whose frame_list has two bitmaps.
        assertEquals(2, scene().findByTag<ContentLayer>("Layer_Filter_Effect")!!.elementList.single().getParam<List<Bitmap>>("frame_list")!!.size)
        // the list's first cell clears it
        click(list.findViewHolderForAdapterPosition(0)!!.itemView)
        // After the clearing cell is tapped, no tag starting with Filter_ is left anywhere in the
        // dump, so both the lookup and the effect layer are gone.
        assertFalse(ArtContext.instance.dump().contains("Filter_"))
    }

    @Test
    fun dynamicPageRebuildsTheSceneWithATemplate() {
        val activity = open()
        pick(activity, R.id.iv_dynamic, EditFeature.DYNAMIC, R.id.rv_item, 300001)
        // The template shows up in the dump under its element tag, Dynamic_Element_ followed by
        // the catalog id.
        waitFor("template applied") { ArtContext.instance.dump().contains("(Dynamic_Element_300001)") }
        // the frame on its own layer with its opacity keys, the person (mask) scaled, and the template's filter
        val frame = scene().findByTag<ContentLayer>("Dynamic_Layer_0")!!.elementList
        assertEquals(listOf("Dynamic_Element_300001", "element_animation_opacity"), frame.map { it.tag })
        assertEquals(0.4f, frame[1].getParam<List<AnimProperty<*>>>("property_list")!!.single().endValue as Float, 1e-6f)
        assertEquals(listOf("scaleX", "scaleY"), maskElement()!!.getParam<List<AnimProperty<*>>>("property_list")!!.map { it.key })
        // The template's filter arrives after the frame and the mask keys, so the test waits for
        // it separately instead of checking it at once.
        waitFor("template's filter") { ArtContext.instance.dump().contains("(Filter_300201)") }
    }

    @Test
    fun stickerPageAddsADownloadedSticker() {
        val activity = open()
        pick(activity, R.id.iv_sticker, EditFeature.STICKER, R.id.sticker_item_recycler_view, 300101)
        // A sticker is found in the dump through its gif_tag value, not through a tag in
        // parentheses.
        waitFor("sticker added") { ArtContext.instance.dump().contains("gif_tag=Sticker_Element_300101") }
        // the pack's one layer has index 1: the top sticker layer, its mixture and its two frames
        val sticker = scene().findByTag<ContentLayer>("Sticker_Layer_1")!!.elementList.single()
        assertEquals(2, sticker.getParam<List<Bitmap>>("frame_list")!!.size)
        // The mixture's tag carries the same layer index, 1, as the layer's tag.
        assertNotNull(scene().findMixtureByTag("Sticker_Mixture_1"))
    }

    @Test
    fun artPageAppliesTheServersArt() {
        val activity = open()
        pick(activity, R.id.iv_art, EditFeature.ART, R.id.rv_items, 300301)
        // The art result is found in the dump as the mask's foreground_tag.
        waitFor("art applied") { ArtContext.instance.dump().contains("foreground_tag=Art_300301") }
        // the uploaded picture posterized by the server (model 4: two levels a channel), at the picture's size
        val art = maskElement()!!.getParam<Bitmap>("foreground_bitmap")!!
        assertEquals(80 to 60, art.width to art.height)
        // At the centre pixel, the picture's rgb(200, 120, 40) reduced to two levels a channel
        // becomes 255, 0 and 0, which is red.
        assertEquals(Color.rgb(255, 0, 0), art.getPixel(40, 30))
        // Applying the art also gives the art view model a text layer.
        assertTrue(activity.artViewModel.hasLayerText())
    }

    @Test
    fun adjustSliderDrivesItsFilter() {
        val activity = open()
        click(activity.findViewById<View>(R.id.iv_adjust_bottom))
        // The brightness view exists only once the adjust page's view has been built.
        waitFor("adjust page") { activity.findViewById<View>(R.id.afv_brightness) != null }
        click(activity.findViewById<View>(R.id.afv_brightness))
        // Tapping brightness puts an intensity filter tagged Adjust_0 into the scene. It starts at
        // intensity 0.
        val filter = scene().findByTag<IntensityFilter<*>>("Adjust_0")
        assertNotNull(filter)
        assertEquals(0, filter!!.getParam<Int>("intensity"))
        val fragment = activity.pagerAdapter.fragments[activity.pagerAdapter.getPosition(EditFeature.ADJUST)] as AdjustFragment
        // Setting progress from code still calls the SeekBar's change listener. The filter is
        // therefore updated synchronously, before the next assertion.
        fragment.requireView().findViewById<SeekBar>(R.id.seek_bar).progress = 80
        // brightness is centred on 50, so 80 is +30
        assertEquals(30, filter.getParam<Int>("intensity"))
        // The view model keeps the raw progress of 80, while the filter gets 80 minus 50, which is
        // 30.
        assertEquals(80, fragment.viewModel.values[app.adjust.AdjustType.BRIGHTNESS])
    }

    @Test
    fun intensityPanelChangesAndRollsBack() {
        val activity = open()
        val element = maskElement()!!
        // Seeds 100 as the value the panel should read on opening and restore when it is closed.
        element.saveParam("foreground_intensity", 100)
        // The scene is emptied, yet the element held here keeps its params, and these params are
        // what the panel reads and writes.
        ArtContext.instance.clearAll()
        // Publishing an ART_FILTER pair with the element is what puts the intensity panel into the
        // fragment container.
        activity.viewModel.layersState.setValueWithTrace(ItemType.ART_FILTER to listOf(element))
        waitFor("intensity panel") { activity.supportFragmentManager.findFragmentById(R.id.fl_fragment_container) is IntensityFragment }
        val panel = activity.supportFragmentManager.findFragmentById(R.id.fl_fragment_container)!!.requireView()
        // The slider opens at the element's current value.
        assertEquals(100, panel.findViewById<SeekBar>(R.id.seek_bar).progress)
        panel.findViewById<SeekBar>(R.id.seek_bar).progress = 40
        // Moving the slider writes through to the element at once, before any confirm.
        assertEquals(40, element.getParam<Int>("foreground_intensity"))
        // close: the panel goes and the change is rolled back
        click(panel.findViewById<View>(R.id.iv_close))
        waitFor("panel closed") { activity.supportFragmentManager.findFragmentById(R.id.fl_fragment_container) == null }
        // Closing restores 100, the value the element had when the panel opened.
        assertEquals(100, element.getParam<Int>("foreground_intensity"))
        // The save button is visible again once the panel is gone.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_save).visibility)

        // confirm keeps the change
        activity.viewModel.layersState.setValueWithTrace(ItemType.ART_FILTER to listOf(element))
        waitFor("intensity panel") { activity.supportFragmentManager.findFragmentById(R.id.fl_fragment_container) is IntensityFragment }
        val again = activity.supportFragmentManager.findFragmentById(R.id.fl_fragment_container)!!.requireView()
        again.findViewById<SeekBar>(R.id.seek_bar).progress = 60
        // Confirm is the opposite case to close: the 60 set above stays on the element.
        click(again.findViewById<View>(R.id.iv_confirm))
        waitFor("panel closed") { activity.supportFragmentManager.findFragmentById(R.id.fl_fragment_container) == null }
        assertEquals(60, element.getParam<Int>("foreground_intensity"))
    }

    @Test
    fun saveOpensTheExportForAFreeItemAndTheUnlockPageForAVipOne() {
        val activity = open()
        // With the free item that opens by default, save starts the export screen for a result.
        click(activity.findViewById<View>(R.id.tv_save))
        val export = shadowOf(activity).nextStartedActivityForResult
        assertEquals(VideoOutputActivity::class.java.name, export.intent.component!!.className)
        assertEquals(32, export.requestCode)

        // a VIP template chosen by an unpaid user: the unlock page, not the export
        activity.viewModel.setSelection(EditFeature.DYNAMIC, 128985)
        // After item 128985 is set as the dynamic page's selection, save starts some activity
        // other than the export. The test only checks that it isn't the export.
        click(activity.findViewById<View>(R.id.tv_save))
        val next = shadowOf(activity).nextStartedActivity
        assertNotNull(next)
        assertNotEquals(VideoOutputActivity::class.java.name, next.component!!.className)
    }

    @Test
    fun vipSelectionsKeepTheirOrderAndClearOnUnlock() {
        val activity = open()
        val model = activity.viewModel
        model.setSelection(EditFeature.FILTER, 1)
        model.setSelection(EditFeature.ART, 2)
        // Setting FILTER again moves it behind ART and replaces its id. The calls FILTER 1, ART 2,
        // FILTER 3 therefore leave ART then FILTER, with FILTER holding 3.
        model.setSelection(EditFeature.FILTER, 3)
        assertEquals(listOf(EditFeature.ART, EditFeature.FILTER), model.selectionState.value!!.keys.toList())
        // A non-empty selection shows the VIP cover.
        waitFor("cover") { activity.findViewById<View>(R.id.layout_vip).visibility == View.VISIBLE }
        // A null id removes that feature's entry entirely.
        model.setSelection(EditFeature.ART, null)
        assertEquals(mapOf(EditFeature.FILTER to 3), model.selectionState.value)
        // a failed unlock keeps the selections, a subscription clears them
        UnlockRouter.resultEvent.setValueWithTrace(UnlockResult(UnlockType.Unlock_Subscribe, UnlockFunType.Fun_All, 0, false))
        // After the unsuccessful result, the one remaining selection is still there.
        assertEquals(1, model.selectionState.value!!.size)
        UnlockRouter.resultEvent.setValueWithTrace(UnlockResult(UnlockType.Unlock_Subscribe, UnlockFunType.Fun_All, 0, true))
        assertTrue(model.selectionState.value!!.isEmpty())
        // The cover hides once the selections are empty.
        waitFor("cover hidden") { activity.findViewById<View>(R.id.layout_vip).visibility == View.GONE }
    }

    @Test
    fun backOpensTheExitPanelAndDiscardCloses() {
        val activity = open()
        // without the rating config no rating is due
        waitFor("guide config") { ConfigUtils.configLoaded }
        // The config map is process-wide. remove() returns the old value, so the finally block can
        // put it back for later tests.
        val guide = ConfigUtils.configValues.remove("guide_kz")
        try {
            // With no rating due, back starts no activity. It moves the MotionLayout to its spread
            // state, which shows the exit panel.
            activity.onBackPressed()
            val motion = activity.findViewById<MotionLayout>(R.id.ml)
            // One second of clock lets the motion transition and anything posted during it run
            // before the checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertEquals(null, shadowOf(activity).nextStartedActivity)
            assertEquals(R.id.spread, motion.currentState)
            click(activity.findViewById<View>(R.id.tv_discard))
            // Discard finishes the activity.
            assertTrue(activity.isFinishing)
        } finally {
            if (guide != null) ConfigUtils.configValues["guide_kz"] = guide
        }
    }

    @Test
    fun proOpensRatingWhenItIsDue() {
        // Waiting for the config before the editor opens keeps guide_kz in place, so a rating is
        // due.
        waitFor("guide config") { ConfigUtils.configLoaded }
        val activity = open()
        // With a rating due, the back icon starts the rating screen instead of showing the exit
        // panel.
        click(activity.findViewById<View>(R.id.iv_back))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(RatingActivity::class.java.name, next.component!!.className)
    }

    @Test
    fun cutoutDrawsAMaskAndAppliesIt() {
        val activity = open()
        // The history value from before the cutout. The final wait compares it by identity to see
        // that confirm published a new one.
        val before = activity.cutoutViewModel.history.value
        click(activity.findViewById<View>(R.id.iv_cutout))
        // The cutout fragment is hidden and shown, not replaced, so the test waits on isHidden
        // together with its view.
        waitFor("cutout shown") { !activity.cutoutFragment.isHidden && activity.cutoutFragment.view != null }
        val view = activity.cutoutFragment.requireView()
        val cutout = view.findViewById<com.dordedex.snapcam.widget.CutOutView>(R.id.cutout_view)
        // No stroke can be drawn until the view has its draw bitmap.
        waitFor("cutout ready") { cutout.getDrawBitmap() != null }
        val t = android.os.SystemClock.uptimeMillis()
        // The drawable area is centred inside the view. Half of the spare width and height gives
        // its left and top offsets, so the touch lands one pixel inside the picture.
        val left = (cutout.width - cutout.getViewWidth()) / 2f
        val top = (cutout.height - cutout.getViewHeight()) / 2f
        // A down and an up 19 pixels further along each axis make one stroke in drawingList.
        cutout.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, left + 1, top + 1, 0))
        cutout.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, left + 20, top + 20, 0))
        assertEquals(1, cutout.drawingList.size)
        // currentStep counts the strokes that are applied: undo takes it from 1 to 0, and redo
        // brings it back to 1.
        click(view.findViewById<View>(R.id.iv_undo))
        assertEquals(0, cutout.currentStep)
        click(view.findViewById<View>(R.id.iv_redo))
        assertEquals(1, cutout.currentStep)
        click(view.findViewById<View>(R.id.iv_confirm))
        // Confirm both replaces the history value and hides the cutout fragment.
        waitFor("clip applied") { activity.cutoutViewModel.history.value !== before && activity.cutoutFragment.isHidden }
    }

    @Test
    fun debugOverlayShowsTheRenderedLayersWhenLoggingIsOn() {
        // The overlay permission is granted, so the preview window can be added.
        ShadowSettings.setCanDrawOverlays(true)
        val activity = open(logging = true)
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        // With logging on, the editor posts a notification.
        waitFor("notification") { notifications.allNotifications.isNotEmpty() }

        // Broadcasts with the actions show, hide and dismiss drive the preview. Under Robolectric
        // they are delivered on the main looper, which waitFor idles.
        context.sendBroadcast(Intent("show"))
        waitFor("window") { EditorPreviewWindowManager.previewView != null }
        // While the window is shown, the window manager object itself is the renderer's preview
        // callback.
        assertSame(EditorPreviewWindowManager, ArtContext.instance.gpuImage?.previewCallback)
        // what the renderer hands over lands in the window, one item per layer
        EditorPreviewWindowManager.itemIndex = 0
        // Running a mixture task on the fallback bitmap synchronously hands its result to the
        // callback, which adds an item titled mixture.
        MixtureTask(activity.viewModel.fallbackBitmap!!).run()
        val item = EditorPreviewWindowManager.containerLayout!!.getChildAt(0)
        assertEquals("mixture", item.findViewById<TextView>(R.id.tv_title).text.toString())

        context.sendBroadcast(Intent("hide"))
        waitFor("hidden") { EditorPreviewWindowManager.previewView == null }
        // Hiding the window also removes the preview callback.
        assertEquals(null, ArtContext.instance.gpuImage?.previewCallback)
        context.sendBroadcast(Intent("dismiss"))
        // Dismiss cancels the editor's notification.
        waitFor("dismissed") { notifications.allNotifications.isEmpty() }
    }

    @Test
    fun homes3dOpensTheShakeAndTheSpeedPanelKeepsItsConfirm() {
        // home's Create → 3D: the editor opened on the catalog's 3D item shakes the person sideways
        waitFor("catalog") { ThemeStoreHelper.itemById[128985]?.itemType == ItemType.D3D }
        // The resource_id and resource_type extras open the editor with that catalog item already
        // applied.
        val activity = open { putExtra("resource_id", 128985).putExtra("resource_type", ItemType.D3D) }
        // Re-reads the mask's key list on each call, because the speed panel replaces the list.
        val keys = { maskElement()!!.getParam<List<AnimProperty<*>>>("property_list") }
        // Until the panel changes the direction, every key moves along x.
        waitFor("3D applied") { keys()?.all { it.key == "fake3d_offset_x" } == true }
        // tapping the chosen item again opens its speed panel
        val list = activity.pagerAdapter.fragments[activity.pagerAdapter.getPosition(EditFeature.DYNAMIC)].requireView()
            .findViewById<RecyclerView>(R.id.rv_item)
        val position = (list.adapter as ThemeStoreAdapter).positionById[128985]!!
        // Each call taps the already chosen row again and returns the new panel's view once it is
        // in the container.
        val openPanel = {
            click(list.findViewHolderForAdapterPosition(position)!!.itemView)
            waitFor("speed panel") { activity.supportFragmentManager.findFragmentById(R.id.fl_fragment_container) is SpeedFragment }
            activity.supportFragmentManager.findFragmentById(R.id.fl_fragment_container)!!.requireView()
        }
        var panel = openPanel()
        click(panel.findViewById(R.id.tv_speed_type_1))
        click(panel.findViewById(R.id.direction_tb))
        // The speed type, the tb direction and range 3 are chosen together, and only confirm below
        // keeps them.
        click(panel.findViewById(R.id.range_3))
        click(panel.findViewById(R.id.iv_confirm))
        waitFor("panel closed") { activity.supportFragmentManager.findFragmentById(R.id.fl_fragment_container) == null }
        // kept after the panel closes: slow doubles the times and the loop, strong the values, vertical shakes along y
        assertTrue(keys()!!.all { it.key == "fake3d_offset_y" })
        assertEquals(2f, keys()!!.last().endTime)
        // -0.02 is the first key's end value after the strong range has scaled it.
        assertEquals(-0.02f, keys()!!.first().endValue as Float, 1e-6f)
        assertEquals(2f, maskElement()!!.getParam<Float>("duration"))

        // reopened, the panel reads the applied shake back; close leaves it as it was
        panel = openPanel()
        // The left-right direction is picked, but close should discard it, so the y keys and the 2
        // s duration are checked again below.
        click(panel.findViewById(R.id.direction_lr))
        click(panel.findViewById(R.id.iv_close))
        waitFor("panel closed") { activity.supportFragmentManager.findFragmentById(R.id.fl_fragment_container) == null }
        assertTrue(keys()!!.all { it.key == "fake3d_offset_y" })
        assertEquals(2f, maskElement()!!.getParam<Float>("duration"))
        // the system rebuilds the panels with no arguments after a rotation or a restore
        activity.supportFragmentManager.fragmentFactory.instantiate(javaClass.classLoader!!, SpeedFragment::class.java.name)
        activity.supportFragmentManager.fragmentFactory.instantiate(javaClass.classLoader!!, InterpolatorFragment::class.java.name)
    }

    @Test
    fun interpolatorPanelSetsTheCurveAndLoop() {
        val activity = open()
        val element = maskElement()!!
        // Gives the mask a 1 s shake along x, so the panel has an animation to edit.
        element.applyAnimation(AnimParams().apply {
            setDuration(1f)
            setPropertyList(ElementAnimator.shakeFake3dXKeys_origin)
        })
        // A DYNAMIC_TEMPLATE pair holding the animated element opens the interpolator panel.
        activity.viewModel.layersState.setValueWithTrace(ItemType.DYNAMIC_TEMPLATE to listOf(element))
        waitFor("interpolator panel") { activity.supportFragmentManager.findFragmentById(R.id.fl_fragment_container) is InterpolatorFragment }
        val panel = activity.supportFragmentManager.findFragmentById(R.id.fl_fragment_container)!!.requireView()
        click(panel.findViewById(R.id.iv_interpolator_3))
        // The third curve button sets Interpolator_2 on the element at once.
        assertEquals(Interpolator.Interpolator_2, element.getParam<Interpolator>("global_interpolator"))
        panel.findViewById<SwitchCompat>(R.id.switch_loop).isChecked = false
        // Switching the loop off sets the repeat mode to Restart.
        assertEquals(RepeatMode.Restart, element.getParam<RepeatMode>("repeat_mode"))
        click(panel.findViewById(R.id.iv_confirm))
        waitFor("panel closed") { activity.supportFragmentManager.findFragmentById(R.id.fl_fragment_container) == null }
        // After confirm, the curve chosen in the panel stays on the element.
        assertEquals(Interpolator.Interpolator_2, element.getParam<Interpolator>("global_interpolator"))
    }
}
