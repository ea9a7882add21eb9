/*
 * A VideoView that takes whatever size its parent offers, loops by default, and resumes from the
 * saved position when its hosting activity comes back. Every constructor calls setUpListeners,
 * which registers an application-wide lifecycle callback filtered to the owning activity. It also
 * sets a completion listener that restarts playback while looping is on, and an error listener.
 * Playback stops on detach from the window, and the lifecycle callback unregisters itself when the
 * owning activity is destroyed.
 */
package com.dordedex.snapcam.edit.output

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.media.MediaPlayer
import android.os.Bundle
import android.util.AttributeSet
import android.widget.Toast
import android.widget.VideoView
import app.task.TaskExecutor
import app.crash.AppUtils

class OutputVideoView : VideoView {

    /**
     * Written on pause and read on resume.
     */
    var savedPosition = 0

    /**
     * Read when playback completes, so a change takes effect at the next end of the video.
     */
    var looping = true

    constructor(context: Context?) : super(context) {
        setUpListeners()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        setUpListeners()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        setUpListeners()
    }

    fun setUpListeners() {

        // These callbacks act only for the activity that hosts this view. A pause saves the position,
        // and a resume seeks back and restarts playback while the view is attached.
        AppUtils.getApplication()
            .registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
                override fun onActivityPaused(activity: Activity) {
                    if (!ownsActivity(activity)) return
                    savedPosition = currentPosition
                }

                override fun onActivityResumed(activity: Activity) {
                    // A detached view skips the resume, since detaching already stopped playback.
                    if (!ownsActivity(activity) || !isAttachedToWindow) return
                    seekTo(savedPosition)
                    start()
                }

                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                }

                override fun onActivityDestroyed(activity: Activity) {
                    if (ownsActivity(activity)) {
                        AppUtils.getApplication().unregisterActivityLifecycleCallbacks(this)
                    }
                }

                override fun onActivitySaveInstanceState(
                    activity: Activity,
                    outState: Bundle
                ) {
                }

                override fun onActivityStarted(activity: Activity) {
                }

                override fun onActivityStopped(activity: Activity) {
                }

            })

        setOnCompletionListener {
            // it is the MediaPlayer, and start() after completion plays again from the beginning.
            if (looping && it != null) {
                it.start()
            }
        }

        setOnErrorListener { _, _, _ ->
            stopPlayback()
            TaskExecutor.postOnMain {
                Toast.makeText(
                    AppUtils.getApplication(),
                    "play error",
                    Toast.LENGTH_SHORT
                ).show()
            }
            // Returning true marks the error as handled, so the completion listener is not called
            // for it.
            true
        }
    }

    /**
     * Walks the ContextWrapper chain, so a view inflated with a wrapper such as a theme wrapper
     * around the activity still matches. The application context never matches.
     */
    private fun ownsActivity(activity: Activity): Boolean {
        var c: Context? = context
        while (c is ContextWrapper) {
            if (c === activity) return true
            c = c.baseContext
        }
        return false
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopPlayback()
    }

    /**
     * getDefaultSize(0, spec) takes the offered size for EXACTLY and AT_MOST and 0 for
     * UNSPECIFIED. The video's own dimensions are ignored.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            getDefaultSize(0, widthMeasureSpec),
            getDefaultSize(0, heightMeasureSpec)
        )
    }
}
