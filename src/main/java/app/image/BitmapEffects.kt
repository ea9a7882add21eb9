package app.image

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.view.View
import java.nio.ByteBuffer

/**
 * Bitmap helpers of the editor: scaling, tinting, mask composition and blur, the portrait model's
 * input buffer and its output turned into a depth and a mask bitmap.
 */
object BitmapEffects {

    fun scaleBitmap(bitmap: Bitmap, width: Int, height: Int): Bitmap =
        Bitmap.createScaledBitmap(bitmap, width, height, true)

    /**
     * Draws mask (scaled to original's size) as destination and original over it with mode, so
     * SRC_IN keeps original's pixels only where the mask is opaque.
     */
    fun composeBitmaps(original: Bitmap, mask: Bitmap, mode: PorterDuff.Mode): Bitmap {
        val result = Bitmap.createBitmap(original.width, original.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        canvas.drawBitmap(mask, null, Rect(0, 0, original.width, original.height), paint)
        paint.xfermode = PorterDuffXfermode(mode)
        canvas.drawBitmap(original, 0f, 0f, paint)
        return result
    }

    /**
     * The part of bitmap centred on (x, y) as large as view, kept inside the bitmap.
     */
    fun cropRegion(bitmap: Bitmap, x: Float, y: Float, view: View): Bitmap {
        val w = view.width.coerceIn(1, bitmap.width)
        val h = view.height.coerceIn(1, bitmap.height)
        val left = (x.toInt() - w / 2).coerceIn(0, bitmap.width - w)
        val top = (y.toInt() - h / 2).coerceIn(0, bitmap.height - h)
        return Bitmap.createBitmap(bitmap, left, top, w, h)
    }

    fun applyMask(bitmap: Bitmap, mask: Bitmap, mode: PorterDuff.Mode): Bitmap = composeBitmaps(bitmap, mask, mode)

    /**
     * A bitmap of the same size filled with color wherever bitmap is opaque.
     */
    fun tintBitmap(bitmap: Bitmap, color: Int): Bitmap {
        val result = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        canvas.drawColor(color, PorterDuff.Mode.SRC_IN)
        return result
    }

    /**
     * Scales bitmap to width x height and writes each pixel's r, g, b as (v - mean) / std floats.
     */
    fun bitmapToFloatBuffer(bitmap: Bitmap, buffer: ByteBuffer, width: Int, height: Int, mean: Float, std: Float) {
        val scaled = scaleBitmap(bitmap, width, height)
        val pixels = IntArray(width * height)
        scaled.getPixels(pixels, 0, width, 0, 0, width, height)
        buffer.rewind()
        for (p in pixels) {
            buffer.putFloat((Color.red(p) - mean) / std)
            buffer.putFloat((Color.green(p) - mean) / std)
            buffer.putFloat((Color.blue(p) - mean) / std)
        }
        buffer.rewind()
    }

    /**
     * Turns the model's width x height person probabilities into a depth bitmap (grey, opaque) and
     * a mask bitmap (white, alpha = probability), both at bitmap's size. Depth comes first.
     */
    fun buildMaskPair(output: ByteBuffer, bitmap: Bitmap, width: Int, height: Int): Pair<Bitmap, Bitmap> {
        output.rewind()
        val depth = IntArray(width * height)
        val mask = IntArray(width * height)
        for (i in 0 until width * height) {
            val v = (output.getFloat().coerceIn(0f, 1f) * 255).toInt()
            depth[i] = Color.argb(255, v, v, v)
            mask[i] = Color.argb(v, 255, 255, 255)
        }
        output.rewind()
        val depthBitmap = Bitmap.createBitmap(depth, width, height, Bitmap.Config.ARGB_8888)
        val maskBitmap = Bitmap.createBitmap(mask, width, height, Bitmap.Config.ARGB_8888)
        return Pair(
            scaleBitmap(depthBitmap, bitmap.width, bitmap.height),
            scaleBitmap(maskBitmap, bitmap.width, bitmap.height).copy(Bitmap.Config.ARGB_8888, true)
        )
    }

    /**
     * Box blur of a mutable bitmap in place, one horizontal and one vertical pass.
     */
    fun blurBitmap(bitmap: Bitmap, radius: Int = 8) {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        boxBlur(pixels, w, h, radius, 1, w)
        boxBlur(pixels, h, w, radius, w, 1)
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
    }

    // Blurs `lines` lines of `length` pixels each; step is the distance between neighbours in a
    // line, lineStep the distance between line starts.
    private fun boxBlur(pixels: IntArray, length: Int, lines: Int, radius: Int, step: Int, lineStep: Int) {
        val line = IntArray(length)
        for (l in 0 until lines) {
            val start = l * lineStep
            for (i in 0 until length) line[i] = pixels[start + i * step]
            var a = 0; var r = 0; var g = 0; var b = 0
            for (i in -radius..radius) {
                val p = line[i.coerceIn(0, length - 1)]
                a += p ushr 24; r += (p shr 16) and 0xff; g += (p shr 8) and 0xff; b += p and 0xff
            }
            val n = 2 * radius + 1
            for (i in 0 until length) {
                pixels[start + i * step] = ((a / n) shl 24) or ((r / n) shl 16) or ((g / n) shl 8) or (b / n)
                val out = line[(i - radius).coerceIn(0, length - 1)]
                val inp = line[(i + radius + 1).coerceIn(0, length - 1)]
                a += (inp ushr 24) - (out ushr 24)
                r += ((inp shr 16) and 0xff) - ((out shr 16) and 0xff)
                g += ((inp shr 8) and 0xff) - ((out shr 8) and 0xff)
                b += (inp and 0xff) - (out and 0xff)
            }
        }
    }
}
