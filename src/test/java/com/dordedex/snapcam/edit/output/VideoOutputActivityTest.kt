/*
 * Drives VideoOutputActivity through a full export and save under Robolectric, recording every
 * progress value the view model posts. The test waits until the output video view is visible, then
 * checks that the final progress is 100, that the label reads 100%, and that an .mp4 file sits in
 * the cache folder. Clicking the button must insert exactly one row into the external video
 * collection under DCIM and the app name. After that the activity must finish with result code 32.
 */
package com.dordedex.snapcam.edit.output

import android.os.Looper
import android.provider.MediaStore
import android.view.View
import app.art.ArtContext
import com.dordedex.snapcam.R
import com.dordedex.snapcam.common.CommonTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import com.dordedex.snapcam.AppTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class VideoOutputActivityTest {

    @Test
    fun exportsSavesToGalleryAndReturns32() {
        ArtContext.instance.initDefaultLayers()
        val activity = Robolectric.buildActivity(VideoOutputActivity::class.java).setup().get()
        val progress = mutableListOf<Int>()
        // observeForever needs no lifecycle owner, so every posted value is appended, and
        // progress.last() below sees the final one.
        activity.viewModel.progress.observeForever { progress += it }

        // The 60 s limit is wall-clock time, so the loop ends either when vv_output turns visible
        // or when time runs out; the assertions below then report a timeout. Each round advances
        // the main looper and also sleeps the real thread, so work on other threads gets time to
        // post back.
        val end = System.currentTimeMillis() + 60_000
        while (activity.findViewById<View>(R.id.vv_output).visibility != View.VISIBLE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.vv_output).visibility)
        assertEquals(100, progress.last())
        assertEquals("100%", activity.findViewById<CommonTextView>(R.id.tv_progress).text.toString())
        assertTrue(File(activity.viewModel.cachePath).listFiles()!!.any { it.name.endsWith(".mp4") })

        activity.findViewById<View>(R.id.tv_btn).performClick()
        // single() throws unless exactly one insert targets the external video URI, so the click
        // must produce one gallery row and no more.
        val insert = shadowOf(activity.contentResolver).insertStatements
            .single { it.uri == MediaStore.Video.Media.EXTERNAL_CONTENT_URI }
        assertEquals("DCIM/" + activity.getString(R.string.app_name), insert.contentValues.getAsString("relative_path"))

        // Five seconds of looper time let any delayed finish run before isFinishing and the result
        // code are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(activity.isFinishing)
        assertEquals(32, shadowOf(activity).resultCode)
    }
}
