/*
 * Drives CutOutView with synthetic horizontal strokes and reads the alpha of its mask bitmap to
 * check drawing, erasing, undo and redo. Each stroke adds one entry to drawingList and currentStep
 * marks how many are applied. The second test gives CutoutViewModel a picture and a smaller mask
 * and checks the clipped result in history.
 */
package app.cutout

import android.graphics.Bitmap
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import com.dordedex.snapcam.AppTestRunner
import com.dordedex.snapcam.widget.CutOutView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** The cutout brush: drawing and erasing the mask, undo and redo, and the clip it applies. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CutoutTest {

    /**
     * An ARGB_8888 bitmap filled with one color.
     */
    private fun solid(w: Int, h: Int, color: Int) =
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    /**
     * One stroke across the whole 100-pixel width at height y: down at x 0, move to 50, up at 99.
     */
    private fun stroke(view: CutOutView, y: Float) {
        val t = SystemClock.uptimeMillis()
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0f, y, 0))
        view.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50f, y, 0))
        view.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 99f, y, 0))
    }

    /**
     * Alpha of the mask, where 0 means unmasked and 255 masked.
     */
    private fun alphaAt(view: CutOutView, x: Int, y: Int) = Color.alpha(view.getDrawBitmap()!!.getPixel(x, y))

    @Test
    fun drawEraseUndoRedo() {
        val view = CutOutView(RuntimeEnvironment.getApplication())
        view.layout(0, 0, 100, 100)
        view.setPenColor(CutoutViewModel.DEFAULT_PEN_COLOR)
        view.initBitmaps(null, solid(100, 100, Color.RED), 100, 100)
        var commits = 0
        view.setCallback(object : CutOutView.CutOutViewCallback {
            override fun onPathCommitted() { commits++ }
            override fun onModeChange(mode: CutOutView.Mode) {}
            override fun onResetTap() {}
        })
        // The mask starts fully transparent.
        assertEquals(0, alphaAt(view, 50, 20))

        stroke(view, 20f)
        assertEquals(255, alphaAt(view, 50, 20))
        view.setMode(CutOutView.Mode.ERASE)
        stroke(view, 20f)
        assertEquals(0, alphaAt(view, 50, 20))
        // Two strokes, two entries in drawingList.
        assertEquals(2, view.drawingList.size)

        view.undo()
        assertEquals(255, alphaAt(view, 50, 20))
        view.undo()
        assertEquals(0, alphaAt(view, 50, 20))
        view.redo()
        assertEquals(255, alphaAt(view, 50, 20))
        // Five callbacks over two strokes, two undos and one redo.
        assertEquals(5, commits)

        // a new stroke after an undo drops the undone one
        view.setMode(CutOutView.Mode.DRAW)
        stroke(view, 80f)
        // The undone erase step was dropped, so the list is the first draw plus this one.
        assertEquals(2, view.drawingList.size)
        assertEquals(255, alphaAt(view, 50, 80))
        view.redo()
        // Nothing is left to redo, so the step stays at 2.
        assertEquals(2, view.currentStep)
    }

    @Test
    fun clipKeepsThePictureInsideTheMask() = runBlocking {
        val model = CutoutViewModel()
        val picture = solid(10, 10, Color.GREEN)
        // A 5 by 5 mask on a 10 by 10 picture with only its top-left pixel opaque; the picture's
        // corner (9, 9) coming out transparent shows the mask is applied over the whole picture.
        val mask = solid(5, 5, Color.TRANSPARENT).apply { setPixel(0, 0, Color.WHITE) }
        model.initCutOutParameter(picture, mask)
        val clipped = model.history.value!!
        assertEquals(Color.GREEN, clipped.getPixel(0, 0))
        assertEquals(0, Color.alpha(clipped.getPixel(9, 9)))
        // without a mask the whole picture is kept
        model.initCutOutParameter(picture, null)
        // A null mask clips nothing, so the far corner keeps its alpha.
        assertNotEquals(0, Color.alpha(model.history.value!!.getPixel(9, 9)))
    }
}
