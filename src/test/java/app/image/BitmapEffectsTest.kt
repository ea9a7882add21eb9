/*
 * Exercises BitmapEffects under native graphics mode, so the pixels read back are real drawing
 * results: masked composition, tinting, conversion to and from model float buffers, and an
 * in-place blur. Each test builds solid-color bitmaps with solid(), runs one effect, and checks
 * single pixels chosen to fall on either side of a mask or an edge.
 */
package app.image

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import com.dordedex.snapcam.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BitmapEffectsTest {

    /**
     * Fills a new ARGB_8888 bitmap with one color. createBitmap returns a mutable bitmap, so the
     * tests can call setPixel on it afterwards.
     */
    private fun solid(w: Int, h: Int, color: Int) =
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    @Test
    fun composeKeepsThePictureOnlyWhereTheMaskIsOpaque() {
        val picture = solid(4, 4, Color.RED)
        // left half opaque, right half transparent, at a smaller size than the picture
        val mask = solid(2, 2, Color.TRANSPARENT).apply { setPixel(0, 0, Color.WHITE); setPixel(0, 1, Color.WHITE) }
        // The 2x2 mask is smaller than the 4x4 picture. With SRC_IN, the result keeps the
        // picture's width, and the picture survives only where the mask has alpha.
        val result = BitmapEffects.composeBitmaps(picture, mask, PorterDuff.Mode.SRC_IN)
        assertEquals(4, result.width)
        assertEquals(Color.RED, result.getPixel(0, 0))
        // Pixel (3,3) lies under the mask's right column, which is transparent.
        assertEquals(0, Color.alpha(result.getPixel(3, 3)))
    }

    @Test
    fun tintKeepsAlphaAndTakesTheColor() {
        val source = solid(2, 1, Color.TRANSPARENT).apply { setPixel(0, 0, Color.WHITE) }
        val tinted = BitmapEffects.tintBitmap(source, Color.BLUE)
        assertEquals(Color.BLUE, tinted.getPixel(0, 0))
        assertEquals(0, Color.alpha(tinted.getPixel(1, 0)))
    }

    @Test
    fun modelBuffersRoundTrip() {
        // 2 * 2 pixels * 12 bytes = 48 bytes, which is three floats per pixel at the 2x2 model
        // size.
        val input = ByteBuffer.allocateDirect(2 * 2 * 12).order(ByteOrder.nativeOrder())
        // With mean 127.5 and scale 127.5, a white channel of 255 becomes (255 - 127.5) / 127.5 =
        // 1.
        BitmapEffects.bitmapToFloatBuffer(solid(4, 4, Color.WHITE), input, 2, 2, 127.5f, 127.5f)
        assertEquals(1f, input.getFloat(0), 1e-4f)

        // a 2x2 output: person on the left column only
        val output = ByteBuffer.allocateDirect(2 * 2 * 4).order(ByteOrder.nativeOrder())
        // The floats are written row by row: (0,0)=1, (1,0)=0, (0,1)=1, (1,1)=0. So only column 0
        // is marked as person.
        floatArrayOf(1f, 0f, 1f, 0f).forEach { output.putFloat(it) }
        val (depth, mask) = BitmapEffects.buildMaskPair(output, solid(2, 2, Color.BLACK), 2, 2)
        assertEquals(Color.WHITE, depth.getPixel(0, 0))
        // (0,1) lies in the left column and comes out opaque; (1,0) lies in the right column and
        // comes out transparent.
        assertEquals(255, Color.alpha(mask.getPixel(0, 1)))
        assertEquals(0, Color.alpha(mask.getPixel(1, 0)))
        assertTrue(mask.isMutable)
    }

    @Test
    fun blurSpreadsAnEdge() {
        // Black on x 0..9 and white on x 10..19, so the row has a single sharp edge.
        val bitmap = solid(20, 1, Color.BLACK).copy(Bitmap.Config.ARGB_8888, true)
        for (x in 10 until 20) bitmap.setPixel(x, 0, Color.WHITE)
        BitmapEffects.blurBitmap(bitmap, radius = 2)
        val edge = Color.red(bitmap.getPixel(10, 0))
        // With radius 2, pixel 10 mixes with its black neighbours and lands strictly between 0 and
        // 255. Pixels 0 and 19 are farther than the radius from the edge, so they keep their pure
        // values.
        assertTrue("edge $edge", edge in 1..254)
        assertEquals(0, Color.red(bitmap.getPixel(0, 0)))
        assertEquals(255, Color.red(bitmap.getPixel(19, 0)))
    }
}
