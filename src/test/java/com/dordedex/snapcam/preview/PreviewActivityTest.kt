/*
 * Tests PreviewActivity's camera flows by calling the permission callback directly and pumping the
 * main looper until frames, controls or finishing appear. The capture helper takes a picture,
 * grants storage, and checks that the result data points to a non-empty file named
 * IMG_<digits>.jpg. One test starts from HomeActivity and feeds that result back, expecting
 * EditActivity to open on the same file with from_camera set. The other tests check the live frame
 * colour, the torch icon, EXIF mirroring for the front and back lenses, and the denial dialog.
 * Each test builds its own activity, and the helpers keep no state.
 */
package com.dordedex.snapcam.preview

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.camera.core.CameraSelector
import app.preview.PreviewViewModel
import com.dordedex.snapcam.R
import com.dordedex.snapcam.edit.EditActivity
import com.dordedex.snapcam.home.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import com.dordedex.snapcam.AppTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.time.Duration

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PreviewActivityTest {

    /**
     * Only a granted answer updates the shadow application's permissions; a denial just reports
     * PERMISSION_DENIED. The callback gets request code 1000 and one permission directly, without
     * any request having been shown.
     */
    private fun answer(activity: PreviewActivity, permission: String, granted: Boolean) {
        if (granted) shadowOf(activity.application).grantPermissions(permission)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(1000, arrayOf(permission), intArrayOf(result))
    }

    /** Runs the main looper until [done] holds; the camera's frames come from other threads. */
    private fun idleUntil(done: () -> Boolean) {
        // The 10 s limit is wall-clock time, and the loop stops without failing, so callers assert
        // the condition afterwards.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /**
     * Reads the private field frameBitmap by reflection, so renaming that field fails at run time
     * with NoSuchFieldException; null means no frame has been stored yet.
     */
    private fun frame(viewModel: PreviewViewModel): Bitmap? =
        PreviewViewModel::class.java.getDeclaredField("frameBitmap").run {
            isAccessible = true
            get(viewModel) as Bitmap?
        }

    private fun capture(activity: PreviewActivity): File {
        activity.findViewById<ImageView>(R.id.iv_capture).performClick()
        // Storage is granted right after the click, so the capture can go on and finish the
        // activity.
        answer(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, true)
        idleUntil { activity.isFinishing }
        assertTrue(activity.isFinishing)
        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // The result data is a file Uri whose path names the saved picture; the regex accepts
        // names such as IMG_42.jpg and rejects IMG_.jpg or a .png.
        val file = File(result.resultIntent.data!!.path!!)
        assertTrue(file.name.matches(Regex("IMG_\\d+\\.jpg")))
        assertTrue(file.length() > 0)
        return file
    }

    @Test
    fun homeMenuCameraCapturesAPictureThatTheEditorOpens() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Gives the home screen 3 s of looper time before its first click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        home.findViewById<View>(R.id.home_create).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        home.findViewById<View>(R.id.lin_cam).performClick()
        // The permissions home last asked for are all granted, both in the shadow application and
        // in a result array of the same size.
        val asked = shadowOf(home).lastRequestedPermission
        shadowOf(home.application).grantPermissions(*asked.requestedPermissions)
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        // nextStartedActivityForResult removes the launched intent from the queue; its request
        // code must be 1010, and its intent is reused below to build the preview and return its
        // result.
        val camera = shadowOf(home).nextStartedActivityForResult
        assertEquals(1010, camera.requestCode)

        val activity = Robolectric.buildActivity(PreviewActivity::class.java, camera.intent).setup().get()
        answer(activity, Manifest.permission.CAMERA, true)
        idleUntil { frame(activity.viewModel) != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val file = capture(activity)
        assertNotNull(BitmapFactory.decodeFile(file.path))

        // Delivers the preview's result intent to home as if the camera screen had returned, and
        // home should then start EditActivity for that file.
        shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, shadowOf(activity).resultIntent)
        val edit = shadowOf(home).nextStartedActivityForResult
        assertEquals(EditActivity::class.java.name, edit.intent.component!!.className)
        assertEquals(Uri.fromFile(file), edit.intent.data)
        assertTrue(edit.intent.getBooleanExtra("from_camera", false))
    }

    @Test
    fun showsCameraFramesAndCapturesMirroredFrontPicture() {
        val activity = Robolectric.buildActivity(PreviewActivity::class.java).setup().get()
        answer(activity, Manifest.permission.CAMERA, true)
        // the stand-in camera's second colour bar is yellow (a white line sweeps across it)
        val yellow = { c: Int -> Color.red(c) > 200 && Color.green(c) > 200 && Color.blue(c) < 60 }
        // Samples pixel (120, 100). For example (250, 240, 30) counts as yellow, while white (255,
        // 255, 255) fails on blue, so the wait ends only when the bar shows there and not the
        // sweeping line.
        idleUntil { frame(activity.viewModel)?.getPixel(120, 100)?.let(yellow) == true }
        assertTrue(yellow(frame(activity.viewModel)!!.getPixel(120, 100)))

        // torch on: the button shows the flash icon once the torch state comes back (clicks
        // closer than 500 ms apart on the app clock are dropped)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        activity.findViewById<ImageView>(R.id.iv_light_switch).performClick()
        idleUntil { shadowOf(activity.findViewById<ImageView>(R.id.iv_light_switch).drawable).createdFromResId == R.drawable.icon_flash_auto_normal }
        assertEquals(R.drawable.icon_flash_auto_normal,
            shadowOf(activity.findViewById<ImageView>(R.id.iv_light_switch).drawable).createdFromResId)

        // This second idle keeps the capture click more than 500 ms after the torch click on the
        // app clock, so it is not dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val file = capture(activity)
        // A front-lens picture must carry ORIENTATION_FLIP_HORIZONTAL; 0 is returned if the tag is
        // missing.
        assertEquals(ExifInterface.ORIENTATION_FLIP_HORIZONTAL,
            ExifInterface(file.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0))
    }

    @Test
    fun backLensPictureIsNotMirrored() {
        val activity = Robolectric.buildActivity(PreviewActivity::class.java).setup().get()
        answer(activity, Manifest.permission.CAMERA, true)
        // Switching lenses waits for cameraControl, so a camera is bound first.
        idleUntil { activity.viewModel.cameraControl != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        activity.findViewById<ImageView>(R.id.iv_camera_switch).performClick()
        // lensFacing is checked right after the click, before any idling, so it must change
        // synchronously.
        assertEquals(CameraSelector.LENS_FACING_BACK, activity.viewModel.lensFacing)
        idleUntil { frame(activity.viewModel) != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val file = capture(activity)
        // A missing tag reads as 0 and also passes, so the test only rules out horizontal
        // mirroring.
        assertNotEquals(ExifInterface.ORIENTATION_FLIP_HORIZONTAL,
            ExifInterface(file.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0))
    }

    @Test
    fun deniedCameraLeavesCameraOff() {
        val activity = Robolectric.buildActivity(PreviewActivity::class.java).setup().get()
        answer(activity, Manifest.permission.CAMERA, false)
        // a denial that asks for no rationale is taken as for good: a dialog points to the settings
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.go_to_camera_msg), shadowOf(dialog).message.toString())
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(dialog.isShowing)
        // With the dialog declined, no camera control is ever set and the activity stays open.
        assertNull(activity.viewModel.cameraControl)
        assertFalse(activity.isFinishing)
    }

    /**
     * Widens both Ints to Long so JUnit's long overload compares the values, not the Object
     * overload.
     */
    private fun assertNotEquals(unexpected: Int, actual: Int) = org.junit.Assert.assertNotEquals(unexpected.toLong(), actual.toLong())
}
