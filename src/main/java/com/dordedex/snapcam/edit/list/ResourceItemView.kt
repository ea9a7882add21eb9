/*
 * An image tile for a list of theme items that draws status overlays in the foreground. These are
 * a cover strip along the bottom, a corner badge for locked VIP or not-yet-present items, a border
 * that fills clockwise with progress, or a gradient outline in VIP_SELECTED. Callers pass the item
 * to setResourceItem, switch modes with setState and push progress through currentProgress, whose
 * setter redraws. The overlay bitmaps and paints are built lazily on first use, so their sizes and
 * gradient follow the view size at that moment and are not rebuilt later.
 */
package com.dordedex.snapcam.edit.list

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import app.image.BitmapEffects
import app.resource.ResourceUtils
import app.themestore.ThemeItem
import app.unlock.UnlockRouter
import app.crash.AppUtils
import com.dordedex.snapcam.R

class ResourceItemView : AppCompatImageView {

    constructor(context: Context) : this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * Border thickness: 2 dp rounded to pixels. For example, density 3 gives (6 + 0.5).toInt() =
     * 6.
     */
    private val thick by lazy { (2 * AppUtils.getApplication().resources.displayMetrics.density + 0.5f).toInt() }

    /**
     * Scaled to the view's width at first access, keeping the source aspect ratio. For example, a
     * 100x20 source at width 300 becomes 300x60.
     */
    private val coverBitmap by lazy {
        val coverSrcBitmap = BitmapFactory.decodeResource(resources, R.drawable.sticker_cover)
        BitmapEffects.scaleBitmap(
            coverSrcBitmap,
            width,
            (coverSrcBitmap.height.toFloat() / coverSrcBitmap.width * width).toInt()
        )
    }

    /**
     * The badge is 20 dp wide, and its height follows the source aspect. The width used in the
     * height formula is truncated to Int first: at density 2 the width is 40, so a 50x30 source
     * gives a height of 30/50*40 = 24.
     */
    private val downloadBitmap by lazy {
        val downloadSrcBitmap = BitmapFactory.decodeResource(resources, R.drawable.sticker_download)
        val density = AppUtils.getApplication().resources.displayMetrics.density

        BitmapEffects.scaleBitmap(
            downloadSrcBitmap,
            (density * 20f + 0.5f).toInt(),
            (downloadSrcBitmap.height.toFloat() / downloadSrcBitmap.width * (20f * AppUtils.getApplication().resources.displayMetrics.density + 0.5f)
                .toInt()).toInt()
        )
    }

    /**
     * Sized the same way as downloadBitmap, 20 dp wide with the height from the source aspect
     * ratio.
     */
    private val vipBitmap by lazy {
        val vipSrcBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_vip_tag)
        val density = AppUtils.getApplication().resources.displayMetrics.density

        BitmapEffects.scaleBitmap(
            vipSrcBitmap,
            (density * 20f + 0.5f).toInt(),
            (vipSrcBitmap.height.toFloat() / vipSrcBitmap.width * (20f * AppUtils.getApplication().resources.displayMetrics.density + 0.5f)
                .toInt()).toInt()
        )
    }

    /**
     * Stroke of border thickness with a diagonal gradient from white at the top-left to the second
     * colour at the bottom-right. The gradient spans the view size at first use.
     */
    private val vipPaint by lazy {
        Paint().apply {
            strokeWidth = thick.toFloat()
            isAntiAlias = true
            style = Paint.Style.STROKE
            shader = LinearGradient(
                0f,
                0f,
                width.toFloat(),
                height.toFloat(),
                Color.parseColor("#FFFFFF"),
                Color.parseColor("#FFB155"),
                Shader.TileMode.CLAMP
            )
        }
    }

    private val paint by lazy {
        Paint().apply {
            isAntiAlias = true
        }
    }

    /**
     * SELECTED hides the corner badges and plays the scale animation. PROGRESS draws the filling
     * border, VIP_SELECTED draws the gradient outline, and IDLE adds nothing beyond the cover and
     * badges.
     */
    enum class ItemState {
        IDLE, PROGRESS, SELECTED, VIP_SELECTED
    }

    /**
     * Read on each PROGRESS draw, so a change shows on the next redraw.
     */
    var progressColor = ContextCompat.getColor(context, R.color.colorPrimary)

    /**
     * Assigning this directly neither redraws nor animates; setState does both.
     */
    var currentState = ItemState.IDLE
    /**
     * Treated as a percentage: 0 draws an empty border, and 100 or more draws the full border.
     */
    var currentProgress = 0
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Only consulted while drawing; changing it does not trigger a redraw.
     */
    var showDownloadTag = false

    private var resourceItem: ThemeItem? = null

    /**
     * Does not invalidate, so the badges update on the next draw.
     */
    fun setResourceItem(item: ThemeItem) {
        resourceItem = item
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
    }

    override fun onDrawForeground(canvas: Canvas) {
        super.onDrawForeground(canvas)

        // The cover is drawn bottom-aligned in every state.
        canvas?.drawBitmap(coverBitmap, 0f, (height.toFloat() - coverBitmap.height), paint)
        // The VIP badge takes priority over the download badge, and both share the top-right
        // corner.
        if (currentState != ItemState.SELECTED) {
            resourceItem?.let {
                if (it.isVip && !UnlockRouter.isSubscribed()) {
                    canvas?.drawBitmap(vipBitmap, (width.toFloat()) - vipBitmap.width, 0f, paint)
                } else if (!ResourceUtils.hasResource(it.id) && showDownloadTag) {
                    canvas?.drawBitmap(
                        downloadBitmap,
                        (width.toFloat()) - downloadBitmap.width,
                        0f,
                        paint
                    )
                }
            }
        }

        when (currentState) {
            ItemState.PROGRESS -> {
                resourceItem?.let {
                    // This return leaves onDrawForeground entirely, so a locked VIP item in
                    // PROGRESS shows no border.
                    if (it.isVip && !UnlockRouter.isSubscribed()) return
                }
                canvas?.let {
                    // A fresh Paint on each draw picks up the current progressColor.
                    val proPaint = Paint().apply {
                        style = Paint.Style.FILL
                        color = progressColor
                    }

                    // Progress runs clockwise along the border: top, right, bottom, left, 25% per edge
                    val topPercent = if (currentProgress < 25) {
                        // For example, progress 10 fills 10/25 = 0.4 of the top edge from the
                        // left.
                        currentProgress / 25f
                    } else {
                        1f
                    }
                    it.drawRect(
                        RectF(
                            0f,
                            0f,
                            width * topPercent,
                            thick.toFloat()
                        ), proPaint
                    )
                    // The right edge grows downward. For example, progress 40 fills (40-25)/25 =
                    // 0.6 of the height.
                    val rightPercent = if (currentProgress < 25) {
                        null
                    } else if (currentProgress < 50) {
                        (currentProgress - 25) / 25f
                    } else {
                        1f
                    }
                    if (rightPercent != null) {
                        it.drawRect(
                            RectF(
                                width - thick.toFloat(),
                                0f,
                                width.toFloat(),
                                height * rightPercent
                            ), proPaint
                        )
                    }
                    // The bottom edge grows from right to left. For example, progress 60 gives
                    // 0.4, so the rect spans 0.6*width to width.
                    val bottomPercent = if (currentProgress < 50) {
                        null
                    } else if (currentProgress < 75) {
                        (currentProgress - 50) / 25f
                    } else {
                        1f
                    }
                    if (bottomPercent != null) {
                        it.drawRect(
                            RectF(
                                (width - width * bottomPercent),
                                height - thick.toFloat(),
                                width.toFloat(),
                                height.toFloat()
                            ), proPaint
                        )
                    }
                    // The left edge grows upward from the bottom. For example, progress 90 gives
                    // 0.6, so it spans 0.4*height to height.
                    val leftPercent = if (currentProgress < 75) {
                        null
                    } else if (currentProgress < 100) {
                        (currentProgress - 75) / 25f
                    } else {
                        1f
                    }
                    if (leftPercent != null) {
                        it.drawRect(
                            RectF(
                                0f,
                                height - (height * leftPercent),
                                thick.toFloat(),
                                height.toFloat()
                            ), proPaint
                        )
                    }
                }
            }
            ItemState.VIP_SELECTED -> {
                // The stroke is centred on the view bounds, so about half its width falls outside
                // the view.
                canvas?.drawRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), vipPaint)
            }
            else -> {
            }
        }
    }

    /**
     * SELECTED starts the scale animation, and fillAfter keeps it at its final frame. Any other
     * state clears the animation and resets the scale properties to 1. The state is then stored
     * and the view redrawn.
     */
    fun setState(state: ItemState) {
        if (state == ItemState.SELECTED) {
            val shakeAnim =
                AnimationUtils.loadAnimation(context, R.anim.item_list_selected_scale_anim)
            shakeAnim.fillAfter = true
            startAnimation(shakeAnim)
        } else {
            clearAnimation()
            scaleX = 1f
            scaleY = 1f
        }

        currentState = state
        invalidate()
    }
}
