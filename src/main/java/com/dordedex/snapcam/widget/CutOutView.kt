/*
 * Shows a picture centred in the view with a half-transparent mask over it, and lets a finger draw
 * or erase strokes on that mask. initBitmaps must run first, because touches are ignored until a
 * mask exists. Each touch builds a Path; on release the path becomes a Stroke in drawingList, and
 * rebuildBitmap replays the first currentStep strokes onto a fresh copy of the starting mask. The
 * owner gets listener.onPathCommitted after each commit, undo or redo, and the older Callback gets
 * every touch as well.
 */
package com.dordedex.snapcam.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import app.image.BitmapEffects

/**
 * Cutout brush: shows the picture with its mask tinted over it; a finger draws (DRAW) or erases
 * (ERASE) the mask. Every finished stroke is kept in drawingList; currentStep strokes of it are
 * applied over initMaskBitmap, so undo and redo step through them.
 */
class CutOutView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    enum class Mode { DRAW, ERASE }

    interface CutOutViewCallback {
        fun onPathCommitted()
        fun onModeChange(mode: Mode)
        fun onResetTap()
    }

    /**
     * The touch callback of the older cutout actions: where the finger is, on the current mask.
     */
    interface Callback {
        fun onTouchDown(bitmap: Bitmap, x: Float, y: Float)
        fun onTouchMove(bitmap: Bitmap, x: Float, y: Float)
        fun onTouchUp(bitmap: Bitmap, x: Float, y: Float)
        fun onPathCommitted()
    }

    /**
     * The width is stored when the stroke is committed, so a later size change leaves replayed
     * strokes as they were drawn.
     */
    class Stroke(val path: Path, val mode: Mode, val width: Float)

    var listener: CutOutViewCallback? = null
    var callback: Callback? = null
    val drawingList = mutableListOf<Stroke>()
    var initStep = 0
    /**
     * How many strokes of drawingList are applied, from 0 to drawingList.size; undo and redo move
     * it and a new stroke cuts the list back to it.
     */
    var currentStep = 0
    var initMaskBitmap: Bitmap? = null
    var currentMaskBitmap: Bitmap? = null
    private var originBitmap: Bitmap? = null
    private var clipResultBitmap: Bitmap? = null
    private var viewWidth = 0
    private var viewHeight = 0
    private var mode = Mode.DRAW
    /**
     * Read by every replayed stroke, so a new colour repaints all strokes at the next rebuild.
     */
    private var penColor = 0
    /**
     * With a picture 500 px wide, the default 70 gives a brush 500 / 5 * 70 / 100 = 70 px wide.
     */
    private var paintSize = 70
    private var sizeChanging = false
    private var showTouchPoint = false
    private var touchX = 0f
    private var touchY = 0f
    private var path: Path? = null
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val maskPaint = Paint(Paint.FILTER_BITMAP_FLAG).apply { alpha = 128 }
    private val sizePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 3f }

    fun setCallback(callback: CutOutViewCallback) {
        listener = callback
    }

    fun setPenColor(color: Int) {
        penColor = color
        sizePaint.color = color
    }

    fun setMode(mode: Mode) {
        this.mode = mode
    }

    /**
     * size is a percentage (1..100) of the widest brush, a fifth of the picture's width.
     */
    fun setPaintSize(size: Int) {
        paintSize = size
    }

    fun setSizeChange(changing: Boolean) {
        sizeChanging = changing
    }

    fun getViewWidth() = viewWidth

    fun getViewHeight() = viewHeight

    fun getDrawBitmap(): Bitmap? = currentMaskBitmap

    /**
     * The picture and its mask, both shown at width x height; a missing mask selects nothing.
     */
    fun initBitmaps(maskBitmap: Bitmap?, originBitmap: Bitmap, width: Int, height: Int) {
        // These are the picture's size on screen, which may be smaller than the view; left() and
        // top() centre it.
        viewWidth = width
        viewHeight = height
        this.originBitmap = BitmapEffects.scaleBitmap(originBitmap, width, height)
        initMaskBitmap = maskBitmap?.let { BitmapEffects.scaleBitmap(it, width, height) }
            ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        initStep = 0
        currentStep = 0
        drawingList.clear()
        rebuildBitmap()
        updateView()
    }

    /**
     * currentMaskBitmap becomes initMaskBitmap with the first currentStep strokes drawn on it.
     */
    fun rebuildBitmap() {
        val init = initMaskBitmap ?: return
        // Works on a mutable copy, so initMaskBitmap stays the base that undo and redo replay
        // onto.
        val mask = init.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(mask)
        drawingList.take(currentStep).forEach { drawStroke(canvas, it) }
        currentMaskBitmap = mask
    }

    fun updateView() {
        invalidate()
    }

    /**
     * The index of the last stroke shown (-1: none), as the older actions step through strokes.
     */
    var lastDrawnIndex: Int
        get() = currentStep - 1
        set(value) {
            currentStep = value + 1
        }

    fun redrawPaths() {
        rebuildBitmap()
        updateView()
    }

    /**
     * Does nothing when no stroke is applied; otherwise the mask is rebuilt with one stroke fewer.
     */
    fun undo() {
        if (currentStep > 0) {
            currentStep--
            rebuildBitmap()
            updateView()
            listener?.onPathCommitted()
        }
    }

    /**
     * Does nothing unless an undone stroke remains in drawingList to apply again.
     */
    fun redo() {
        if (currentStep < drawingList.size) {
            currentStep++
            rebuildBitmap()
            updateView()
            listener?.onPathCommitted()
        }
    }

    /**
     * The picture clipped by the current mask, shown bright over the dimmed picture.
     */
    fun emitClipResultBitmap(bitmap: Bitmap) {
        clipResultBitmap = bitmap
        invalidate()
    }

    fun emitHasVisibility(visible: Boolean) {
        // Posted, so the flag change and redraw run on the view's UI thread.
        post {
            showTouchPoint = visible
            invalidate()
        }
    }

    /**
     * For example, a 1000 px wide picture at size 50 gives 1000 / 5 * 50 / 100 = 100 px.
     */
    private fun strokeWidth() = viewWidth / 5f * paintSize / 100f

    private fun drawStroke(canvas: Canvas, stroke: Stroke) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            strokeWidth = stroke.width
            color = penColor
            // CLEAR sets the pixels under the stroke to transparent, which removes that part of
            // the mask.
            if (stroke.mode == Mode.ERASE) xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }
        canvas.drawPath(stroke.path, paint)
    }

    /**
     * For example, a view 1080 px wide holding a 900 px picture starts the picture at x = 90.
     */
    private fun left() = (width - viewWidth) / 2f

    private fun top() = (height - viewHeight) / 2f

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val origin = originBitmap ?: return
        canvas.save()
        canvas.translate(left(), top())
        // While a clip result is shown, the full picture is dimmed so the clipped part stands out.
        bitmapPaint.alpha = if (clipResultBitmap != null) 96 else 255
        canvas.drawBitmap(origin, 0f, 0f, bitmapPaint)
        bitmapPaint.alpha = 255
        clipResultBitmap?.let { canvas.drawBitmap(it, null, Rect(0, 0, viewWidth, viewHeight), bitmapPaint) }
        currentMaskBitmap?.let { canvas.drawBitmap(it, 0f, 0f, maskPaint) }
        // The stroke still under the finger is drawn live with the current mode and width; it
        // reaches the mask only on release.
        path?.let { drawStroke(canvas, Stroke(it, mode, strokeWidth())) }
        // While the size is being changed, a circle the size of the brush is shown at the centre
        // as a preview.
        if (sizeChanging) canvas.drawCircle(viewWidth / 2f, viewHeight / 2f, strokeWidth() / 2, sizePaint)
        if (showTouchPoint) canvas.drawCircle(touchX, touchY, strokeWidth() / 2, sizePaint)
        canvas.restore()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false before initBitmaps lets the gesture go to other views.
        if (currentMaskBitmap == null) return false
        // Moves the touch into picture coordinates so strokes line up with the mask's pixels.
        touchX = event.x - left()
        touchY = event.y - top()
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                path = Path().apply { moveTo(touchX, touchY) }
                // currentMaskBitmap is not null here because of the check above.
                callback?.onTouchDown(currentMaskBitmap!!, touchX, touchY)
            }
            MotionEvent.ACTION_MOVE -> {
                path?.lineTo(touchX, touchY)
                callback?.onTouchMove(currentMaskBitmap!!, touchX, touchY)
            }
            MotionEvent.ACTION_UP -> {
                callback?.onTouchUp(currentMaskBitmap!!, touchX, touchY)
                // A release with no path in progress, such as after a cancel, is still reported
                // but records no stroke.
                val done = path ?: return true
                done.lineTo(touchX, touchY)
                path = null
                // A new stroke drops the strokes that were undone.
                while (drawingList.size > currentStep) drawingList.removeAt(drawingList.size - 1)
                drawingList.add(Stroke(done, mode, strokeWidth()))
                // After this, currentStep equals drawingList.size.
                currentStep++
                rebuildBitmap()
                listener?.onPathCommitted()
                callback?.onPathCommitted()
            }
            // A cancelled gesture drops its stroke without recording it.
            MotionEvent.ACTION_CANCEL -> path = null
        }
        invalidate()
        return true
    }
}
