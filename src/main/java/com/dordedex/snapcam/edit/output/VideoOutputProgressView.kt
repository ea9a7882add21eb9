/*
 * Draws export progress as a thin bar that travels clockwise around the edge of an image view. The
 * bar starts at the top-left corner, and each quarter of progress fills one side.
 * setCurrentProgress stores the percentage and triggers a redraw. The bar appears only after
 * setState has switched the view to PROGRESS. setState also starts or clears a rotation animation.
 */
package com.dordedex.snapcam.edit.output

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.animation.AnimationUtils

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import com.dordedex.snapcam.R

import app.crash.AppUtils

class VideoOutputProgressView : AppCompatImageView {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, set: AttributeSet?) : this(context, set, 0)
    /**
     * All constructors chain here, so progressColor is set however the view is created.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        progressColor = ContextCompat.getColor(context, R.color.c_white_20)
    }

    /**
     * thick is one dp in pixels, rounded: density 2.75 gives 3.25, which toInt truncates to 3.
     */
    private val thick: Int by AppUtils.lazyInit({
        (1 * (AppUtils.application.resources.displayMetrics.density) + 0.5f).toInt()
    })
    private var progressColor: Int = 0
    private var progress = 0
    var currentState: ProgressState = ProgressState.IDLE

    override fun onDrawForeground(canvas: Canvas?) {
        super.onDrawForeground(canvas)
        // Only the PROGRESS state draws the bar; IDLE and COMPLETE show just the image.
        if (currentState == ProgressState.PROGRESS && canvas != null) {
            val paint = Paint()
            paint.style = Paint.Style.FILL
            paint.color = progressColor
            run {
                // 0–25 fills the top edge left to right; progress 10 covers 10/25 = 40% of the
                // width.
                val percent = when {
                    progress >= 25 -> 1f
                    else -> progress / 25f
                }
                canvas.drawRect(
                    RectF(
                        0f,
                        0f,
                        width.toFloat() * percent,
                        thick.toFloat()
                    ), paint
                )
            }
            // 25–50 fills the right edge downward from the top.
            if (progress >= 25) {
                val percent = when {
                    progress >= 50 -> 1f
                    else -> (progress - 25) / 25f
                }
                canvas.drawRect(
                    RectF(
                        width.toFloat() - thick.toFloat(),
                        0f,
                        width.toFloat(),
                        height.toFloat() * percent
                    ), paint
                )
            }

            // 50–75 fills the bottom edge from right to left; progress 60 gives 0.4, so the strip
            // runs from 0.6·width to width.
            if (progress >= 50) {
                val percent = when {
                    progress >= 75 -> 1f
                    else -> (progress - 50) / 25f
                }
                canvas.drawRect(
                    RectF(
                        width - width.toFloat() * percent,
                        height.toFloat() - thick,
                        width.toFloat(),
                        height.toFloat()
                    ), paint
                )
            }

            // 75–100 fills the left edge upward from the bottom.
            if (progress >= 75) {
                val percent = when {
                    progress >= 100 -> 1f
                    else -> (progress - 75) / 25f
                }
                canvas.drawRect(
                    RectF(
                        0f,
                        height - height.toFloat() * percent,
                        thick.toFloat(),
                        height.toFloat()
                    ), paint
                )
            }

            // From 95 on, the whole left strip is drawn at once, closing the loop before 100
            // arrives.
            if (progress >= 95) {
                canvas.drawRect(RectF(0f, 0f, thick.toFloat(), height.toFloat()), paint)
            }
        }
    }

    /**
     * The value is not clamped; at 100 or above every edge is fully drawn.
     */
    fun setCurrentProgress(progress: Int) {
        this.progress = progress
        invalidate()
    }

    /**
     * COMPLETE loads and starts rotate_anim; any other state clears the animation and resets the
     * scale to 1.
     */
    fun setState(state: ProgressState) {
        if (state == ProgressState.COMPLETE) {
            val animation = AnimationUtils.loadAnimation(context, R.anim.rotate_anim)
            animation.repeatMode = ValueAnimator.INFINITE
            startAnimation(animation)
        } else {
            clearAnimation()
            scaleX = 1f
            scaleY = 1f
        }
        // The state is stored and the view redrawn, so onDrawForeground picks up the change on the
        // next frame.
        currentState = state
        invalidate()
    }


    enum class ProgressState {
        IDLE,
        PROGRESS,
        COMPLETE
    }
}
