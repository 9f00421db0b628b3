package com.pribelio.ui.widget.video

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView

/** Plays one video file on a TextureView; seeks and pauses as the clip on the preview asks. */
class TextureVideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextureView(context, attrs), TextureView.SurfaceTextureListener {

    var mediaPlayer: MediaPlayer? = null
        private set
    private var prepared = false
    /**
     * -1 means no seek is waiting. A seek before prepare is kept, applied once prepared, and
     * reported by currentPosition until then.
     */
    private var pendingSeek = -1

    /** Called once the video can be shown, or once it is known that it cannot. */
    var onPreparedListener: (() -> Unit)? = null

    init {
        surfaceTextureListener = this
    }

    fun setVideoPath(path: String?) {
        // The old player is released first, so a new path never leaves it running.
        release()
        val player = MediaPlayer()
        mediaPlayer = player
        try {
            player.setDataSource(path)
            player.setOnPreparedListener {
                prepared = true
                if (pendingSeek >= 0) it.seekTo(pendingSeek)
                onPreparedListener?.invoke()
            }
            player.setOnErrorListener { _, _, _ ->
                onPreparedListener?.invoke()
                true
            }
            player.prepareAsync()
        } catch (e: Exception) {
            release()
            onPreparedListener?.invoke()
        }
    }

    val isPlaying: Boolean
        get() = prepared && mediaPlayer?.isPlaying == true

    val currentPosition: Int
        get() = if (prepared) mediaPlayer?.currentPosition ?: 0 else maxOf(pendingSeek, 0)

    fun seekTo(position: Int) {
        pendingSeek = position
        if (prepared) mediaPlayer?.seekTo(position)
    }

    fun start() {
        if (prepared) mediaPlayer?.start()
    }

    fun pause() {
        if (prepared && mediaPlayer?.isPlaying == true) mediaPlayer?.pause()
    }

    fun release() {
        mediaPlayer?.release()
        mediaPlayer = null
        prepared = false
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        // The player draws only once the texture exists. The surface is detached again when the
        // texture is destroyed.
        mediaPlayer?.setSurface(Surface(surface))
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        mediaPlayer?.setSurface(null)
        // Returning true lets the system release the SurfaceTexture.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The player is freed when the view leaves the window.
        release()
    }
}
