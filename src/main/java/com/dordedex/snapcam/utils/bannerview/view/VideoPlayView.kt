/*
 * A TextureView that plays one URI through a MediaPlayer drawn onto its texture, and reports
 * preparation, errors, completion and surface loss to an optional PlaybackListener. play installs
 * a surface listener; once the texture is available, that listener creates or resets the player,
 * sets the data source and prepares it asynchronously. PreparedListener then starts playback. The
 * player, texture and Surface are shared state: pause records the position, while both release and
 * texture destruction free all three and null them, so the next availability rebuilds them.
 * Callbacks read the listener only when they fire, so it can be set at any time before the events
 * it should see.
 */
package com.dordedex.snapcam.utils.bannerview.view

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView
import androidx.annotation.RequiresApi
import java.io.IOException

open class VideoPlayView : TextureView {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    var player: MediaPlayer? = null
        private set
    private var surfaceTexture: SurfaceTexture? = null
    var surface: Surface? = null
    private var looping = false
    /**
     * The position in ms is captured by pause and reset to 0 when a texture becomes available;
     * play does not seek to it.
     */
    var savedPosition = 0
    /** Set by VipCoverObserver while the cover video prepares. */
    var isPreparing = false
    interface PlaybackListener {
        fun onPrepared()

        fun onError()

        fun onCompletion()

        fun onSurfaceDestroyed()
    }

    private var listener: PlaybackListener? = null

    /**
     * Returns at once if already playing, and resumes a paused player whose texture is still
     * available; otherwise it only installs the listener, and nothing plays until
     * onSurfaceTextureAvailable fires.
     */
    fun play(context: Context, looping: Boolean, uri: Uri) {
        if (player?.isPlaying == true) {
            return
        }
        if (player != null && isAvailable) {
            player?.start()
            return
        }

        // Assigning a listener replaces any earlier one, so the next availability event uses only
        // the latest play call's context and uri.
        surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                savedPosition = 0
                // A texture kept from onSurfaceTextureUpdated means an earlier session exists, so
                // it is reattached and the existing player resumes instead of loading the uri
                // again.
                if (surfaceTexture != null) {
                    setSurfaceTexture(surfaceTexture!!)
                    player?.start()
                } else {
                    // A new player is wired to a Surface that wraps this texture, while a
                    // surviving player is reset to the idle state so that a data source can be set
                    // on it again.
                    if (player == null) {
                        player = MediaPlayer()
                        player?.setOnCompletionListener {
                            if (this@VideoPlayView.looping) {
                                player?.start()
                            }
                            listener?.onCompletion()
                        }
                        surfaceTexture = surface
                        this@VideoPlayView.surface = Surface(surface)

                        player?.setSurface(this@VideoPlayView.surface)
                    } else {
                        player?.reset()
                    }

                    try {
                        player?.setDataSource(context, uri)
                        player?.isLooping = looping
                        player?.prepareAsync()
                        player?.setOnPreparedListener(preparedListener)

                        // Returning true marks the error as handled, so MediaPlayer does not also
                        // call the completion listener.
                        player?.setOnErrorListener { _, _, _ ->
                            listener?.onError()
                            true
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                // Returning false tells TextureView that the texture's release is handled here,
                // while true, when no player exists, lets TextureView release it itself.
                return if (player != null) {
                    player?.release()
                    player = null
                    surfaceTexture?.release()
                    surfaceTexture = null
                    this@VideoPlayView.surface?.release()
                    this@VideoPlayView.surface = null
                    listener?.onSurfaceDestroyed()
                    false
                } else {
                    true
                }
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
                // Storing the texture on each frame feeds the reattach branch of
                // onSurfaceTextureAvailable.
                surfaceTexture = surface
            }
        }
    }

    val preparedListener: MediaPlayer.OnPreparedListener = PreparedListener(this)

    /**
     * Frees the player, texture and Surface without notifying the listener, unlike texture
     * destruction, which also calls onSurfaceDestroyed.
     */
    fun release() {
        player?.release()
        player = null
        surfaceTexture?.release()
        surfaceTexture = null
        surface?.release()
        surface = null
    }

    fun pause() {
        player?.pause()
        // With no player this falls back to 0; pausing 12.5 s into the video stores 12500.
        savedPosition = player?.currentPosition ?: 0
    }

    fun setVideoPlayViewListener(mListener: PlaybackListener) {
        listener = mListener
    }

    /**
     * As a nested class it can still reach the private listener and the player setter, because
     * Kotlin grants nested classes access to the outer class's private members.
     */
    class PreparedListener(private val view: VideoPlayView) : MediaPlayer.OnPreparedListener {
        override fun onPrepared(mediaPlayer: MediaPlayer) {
            // Assigning the prepared player keeps view.player pointing at the instance that is
            // actually playing.
            view.player = mediaPlayer
            mediaPlayer.start()
            view.listener?.onPrepared()
        }
    }
}
