/*
 * A SurfaceView that holds a publicly settable MediaPlayer and can release it; it never creates
 * the player or attaches it to its surface.
 */
package com.dordedex.snapcam.utils.bannerview.view

import android.content.Context
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.SurfaceView

open class VideoPlayView2 : SurfaceView {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    var player: MediaPlayer? = null

    interface SurfaceListener

    fun releasePlayer() {
        // With no player the call does nothing; otherwise the player is paused and released, and
        // the field is cleared so later calls skip it.
        if (player != null) {
            player?.pause()
            player?.getCurrentPosition()
            player?.release()
            player = null
        }
    }

    // The listener is accepted but not stored
    fun setVideoPlayViewListener(mListener: SurfaceListener) {
    }

}
