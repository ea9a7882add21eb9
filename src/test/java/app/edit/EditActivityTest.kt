package app.edit

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.app.NotificationManager
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.motion.widget.MotionLayout
import org.robolectric.RuntimeEnvironment
import androidx.viewpager2.widget.ViewPager2
import app.adjust.AdjustFragment
import app.art.ArtContext
import app.art.ContentLayer
import app.art.edit.filter.ImageFilter
import app.art.edit.filter.IntensityFilter
import app.crash.Logger
import app.edit.obteren.MixtureTask
import com.dordedex.snapcam.edit.EditorPreviewWindowManager
import app.speed.IntensityFragment
import app.themestore.ItemType
import app.themestore.waitFor
import app.unlock.UnlockRouter
import app.unlock.model.UnlockFunType
import app.unlock.model.UnlockResult
import app.unlock.model.UnlockType
import app.zip.config.ConfigUtils
import com.dordedex.snapcam.R
import com.dordedex.snapcam.edit.EditActivity
import com.dordedex.snapcam.edit.output.VideoOutputActivity
import com.dordedex.snapcam.rating.RatingActivity
import g.h.a.k.editor.EditFeature
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import com.dordedex.snapcam.AppTestRunner
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The editor opened the way a user opens it, on a picture made here: the scene it builds, its
 * pages, the panels' change and roll back, cutout, exit and the save / VIP rules.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class EditActivityTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()

    private fun picture(): Uri {
        val file = File(context.cacheDir, "picture.png")
        FileOutputStream(file).use {
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 120, 40)) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        return Uri.fromFile(file)
    }

    private fun scene() = ArtContext.instance.rootComponent

    private fun maskElement() = scene().findByTag<ContentLayer>("layer_mask")?.elementList?.firstOrNull() as ImageFilter?

    private var controller: ActivityController<EditActivity>? = null

    /** Closing the editor releases the scene, so the next test starts from an empty one. */
    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
        ArtContext.instance.clearAll()
        Logger.enabled = false
    }

    private fun open(logging: Boolean = false): EditActivity {
        Logger.enabled = logging
        val intent = Intent(context, EditActivity::class.java).setData(picture())
        controller = Robolectric.buildActivity(EditActivity::class.java, intent).setup()
        val activity = controller!!.get()
        try { waitFor("the scene") { activity.findViewById<ViewPager2>(R.id.vp_feature).adapter != null && maskElement() != null } } catch (e: Throwable) {
            println("DEBUG adapter=${activity.findViewById<ViewPager2>(R.id.vp_feature).adapter} fallback=${activity.viewModel.fallbackBitmap} layers=${scene().layerList.map { it.tag }} history=${activity.cutoutViewModel.history.value} dump=${ArtContext.instance.dump()}")
            Thread.getAllStackTraces().forEach { (t, st) -> if (t.name.contains("Dispatcher") || t.name.contains("GL") || st.any { it.className.startsWith("app.") }) { println("THREAD ${t.name}"); st.take(30).forEach { println("   $it") } } }
            throw e
        }
        return activity
    }

    @Test
    fun openingAPictureBuildsTheScene() {
        val activity = open()
        val background = scene().findByTag<ContentLayer>("layer_background")!!.elementList
        assertEquals(listOf("element_bg"), background.map { it.tag })
        assertTrue(ArtContext.instance.dump().contains("element_mask"))
        assertEquals(80, activity.viewModel.fallbackBitmap!!.width)
        // the pager holds the five editor pages, the dynamic page first and shown
        assertEquals(5, activity.pagerAdapter.itemCount)
        assertTrue(activity.pagerAdapter.fragments[activity.pagerAdapter.getPosition(EditFeature.ADJUST)] is AdjustFragment)
        assertEquals(EditFeature.DYNAMIC, activity.viewModel.selectedTypeState.value)
    }

    @Test
    fun adjustSliderDrivesItsFilter() {
        val activity = open()
        activity.findViewById<View>(R.id.iv_adjust_bottom).performClick()
        waitFor("adjust page") { activity.findViewById<View>(R.id.afv_brightness) != null }
        activity.findViewById<View>(R.id.afv_brightness).performClick()
        val filter = scene().findByTag<IntensityFilter<*>>("Adjust_0")
        assertNotNull(filter)
        assertEquals(0, filter!!.getParam<Int>("intensity"))
        val fragment = activity.pagerAdapter.fragments[activity.pagerAdapter.getPosition(EditFeature.ADJUST)] as AdjustFragment
        fragment.requireView().findViewById<SeekBar>(R.id.seek_bar).progress = 80
        // brightness is centred on 50, so 80 is +30
        assertEquals(30, filter.getParam<Int>("intensity"))
        assertEquals(80, fragment.viewModel.values[app.adjust.AdjustType.BRIGHTNESS])
    }

    @Test
    fun intensityPanelChangesAndRollsBack() {
        val activity = open()
        val element = maskElement()!!
        element.saveParam("foreground_intensity", 100)
        ArtContext.instance.clearAll()
        activity.viewModel.layersState.setValueWithTrace(ItemType.ART_FILTER to listOf(element))
        waitFor("intensity panel") { activity.supportFragmentManager.findFragmentById(R.id.fl_fragment_container) is IntensityFragment }
        val panel = activity.supportFragmentManager.findFragmentById(R.id.fl_fragment_container)!!.requireView()
        assertEquals(100, panel.findViewById<SeekBar>(R.id.seek_bar).progress)
        panel.findViewById<SeekBar>(R.id.seek_bar).progress = 40
        assertEquals(40, element.getParam<Int>("foreground_intensity"))
        // close: the panel goes and the change is rolled back
        panel.findViewById<View>(R.id.iv_close).performClick()
        waitFor("panel closed") { activity.supportFragmentManager.findFragmentById(R.id.fl_fragment_container) == null }
        assertEquals(100, element.getParam<Int>("foreground_intensity"))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_save).visibility)

        // confirm keeps the change
        activity.viewModel.layersState.setValueWithTrace(ItemType.ART_FILTER to listOf(element))
        waitFor("intensity panel") { activity.supportFragmentManager.findFragmentById(R.id.fl_fragment_container) is IntensityFragment }
        val again = activity.supportFragmentManager.findFragmentById(R.id.fl_fragment_container)!!.requireView()
        again.findViewById<SeekBar>(R.id.seek_bar).progress = 60
        again.findViewById<View>(R.id.iv_confirm).performClick()
        waitFor("panel closed") { activity.supportFragmentManager.findFragmentById(R.id.fl_fragment_container) == null }
        assertEquals(60, element.getParam<Int>("foreground_intensity"))
    }

    @Test
    fun saveOpensTheExportForAFreeItemAndTheUnlockPageForAVipOne() {
        val activity = open()
        activity.findViewById<View>(R.id.tv_save).performClick()
        val export = shadowOf(activity).nextStartedActivityForResult
        assertEquals(VideoOutputActivity::class.java.name, export.intent.component!!.className)
        assertEquals(32, export.requestCode)

        // a VIP template chosen by an unpaid user: the unlock page, not the export
        activity.viewModel.setSelection(EditFeature.DYNAMIC, 128985)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1)) // the single-click guard
        activity.findViewById<View>(R.id.tv_save).performClick()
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
        model.setSelection(EditFeature.FILTER, 3)
        assertEquals(listOf(EditFeature.ART, EditFeature.FILTER), model.selectionState.value!!.keys.toList())
        waitFor("cover") { activity.findViewById<View>(R.id.layout_vip).visibility == View.VISIBLE }
        model.setSelection(EditFeature.ART, null)
        assertEquals(mapOf(EditFeature.FILTER to 3), model.selectionState.value)
        // a failed unlock keeps the selections, a subscription clears them
        UnlockRouter.resultEvent.setValueWithTrace(UnlockResult(UnlockType.Unlock_Subscribe, UnlockFunType.Fun_All, 0, false))
        assertEquals(1, model.selectionState.value!!.size)
        UnlockRouter.resultEvent.setValueWithTrace(UnlockResult(UnlockType.Unlock_Subscribe, UnlockFunType.Fun_All, 0, true))
        assertTrue(model.selectionState.value!!.isEmpty())
        waitFor("cover hidden") { activity.findViewById<View>(R.id.layout_vip).visibility == View.GONE }
    }

    @Test
    fun backOpensTheExitPanelAndDiscardCloses() {
        val guide = ConfigUtils.configValues.remove("guide_kz")
        try {
            val activity = open()
            activity.onBackPressed()
            val motion = activity.findViewById<MotionLayout>(R.id.ml)
            waitFor("exit panel") { motion.currentState == R.id.spread }
            activity.findViewById<View>(R.id.tv_discard).performClick()
            assertTrue(activity.isFinishing)
        } finally {
            if (guide != null) ConfigUtils.configValues["guide_kz"] = guide
        }
    }

    @Test
    fun proOpensRatingWhenItIsDue() {
        waitFor("guide config") { ConfigUtils.configLoaded }
        val activity = open()
        activity.findViewById<View>(R.id.iv_back).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(RatingActivity::class.java.name, next.component!!.className)
    }

    @Test
    fun cutoutDrawsAMaskAndAppliesIt() {
        val activity = open()
        val before = activity.cutoutViewModel.history.value
        activity.findViewById<View>(R.id.iv_cutout).performClick()
        waitFor("cutout shown") { !activity.cutoutFragment.isHidden && activity.cutoutFragment.view != null }
        val view = activity.cutoutFragment.requireView()
        val cutout = view.findViewById<com.dordedex.snapcam.widget.CutOutView>(R.id.cutout_view)
        waitFor("cutout ready") { cutout.getDrawBitmap() != null }
        val t = android.os.SystemClock.uptimeMillis()
        val left = (cutout.width - cutout.getViewWidth()) / 2f
        val top = (cutout.height - cutout.getViewHeight()) / 2f
        cutout.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, left + 1, top + 1, 0))
        cutout.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, left + 20, top + 20, 0))
        assertEquals(1, cutout.drawingList.size)
        view.findViewById<View>(R.id.iv_undo).performClick()
        assertEquals(0, cutout.currentStep)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        view.findViewById<View>(R.id.iv_redo).performClick()
        assertEquals(1, cutout.currentStep)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        view.findViewById<View>(R.id.iv_confirm).performClick()
        waitFor("clip applied") { activity.cutoutViewModel.history.value !== before && activity.cutoutFragment.isHidden }
    }

    @Test
    fun debugOverlayShowsTheRenderedLayersWhenLoggingIsOn() {
        ShadowSettings.setCanDrawOverlays(true)
        val activity = open(logging = true)
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        waitFor("notification") { notifications.allNotifications.isNotEmpty() }

        context.sendBroadcast(Intent("show"))
        waitFor("window") { EditorPreviewWindowManager.previewView != null }
        assertSame(EditorPreviewWindowManager, ArtContext.instance.gpuxImage?.filter)
        // what the renderer hands over lands in the window, one item per layer
        EditorPreviewWindowManager.itemIndex = 0
        MixtureTask(activity.viewModel.fallbackBitmap!!).run()
        val item = EditorPreviewWindowManager.containerLayout!!.getChildAt(0)
        assertEquals("mixture", item.findViewById<TextView>(R.id.tv_title).text.toString())

        context.sendBroadcast(Intent("hide"))
        waitFor("hidden") { EditorPreviewWindowManager.previewView == null }
        assertEquals(null, ArtContext.instance.gpuxImage?.filter)
        context.sendBroadcast(Intent("dismiss"))
        waitFor("dismissed") { notifications.allNotifications.isEmpty() }
    }
}
