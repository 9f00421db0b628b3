/*
 * Shows a placeholder image until a MediaPlayer is prepared and a surface exists, then hides the
 * image and plays the video in a SurfaceView sized to the screen width. Inflation binds the views
 * and builds the player. setDataSource stores the path and prepares only once the surface is
 * ready; surfaceCreated attaches the display and either prepares or resumes. onPrepared starts
 * playback if playAfterDelay already asked for it. The flags prepared, started and surfaceReady
 * are shared by the public calls and the PlaybackListener callbacks, so call order decides when
 * playback actually begins.
 */
package com.pribelio.ui.widget

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.android.absbase.helper.log.ErrorLogger
import com.android.absbase.utils.DisplayUtils
import com.pribelio.R

class MediaView : FrameLayout {

    private val tag = MediaView::class.java.name

    /**
     * One object receives every player callback and the surface callbacks, so all of them update
     * the same view flags.
     */
    private val listener = PlaybackListener()

    private var player: MediaPlayer? = null

    private var imageView: ImageView? = null
    private var surfaceView: SurfaceView? = null

    /**
     * Set only by onPrepared and cleared by setDataSource and releasePlayer; playAfterDelay starts
     * at once only while it is true.
     */
    private var prepared = false
    /**
     * Set by playAfterDelay and never cleared here, so every later preparation starts playback by
     * itself.
     */
    private var started = false
    private var surfaceReady = false
    var isLooping = false
    /**
     * Milliseconds; kept so that surfaceCreated and onCompletion replay with the same delay.
     */
    private var startDelay: Long = 0
    private var dataSource: String? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * bindViews registers the surface callback before the player exists, so a later surfaceCreated
     * can attach its display.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        bindViews()
        createPlayer()
    }

    fun setDefaultImage(resId: Int) {
        imageView?.setImageResource(resId)
    }

    fun setDefaultImage(bitmap: Bitmap) {
        imageView?.setImageBitmap(bitmap)
    }

    fun setDataSource(path: String?) {
        // A null path keeps the previous source; createPlayer relies on this when no source was
        // set yet.
        if (path == null) return
        // Kept so that a rebuilt player gets the same source.
        dataSource = path

        prepared = false

        try {
            // A player that already holds a source takes a new one only after a reset.
            player?.reset()
            player?.setDataSource(path)
            // Without a surface, preparation waits for surfaceCreated, which prepares while
            // prepared is false.
            if (surfaceReady) {
                player?.prepareAsync()
            }
        } catch (e: Exception) {
            // Any failure leaves prepared false, so playback never starts for this source.
            e.printStackTrace()
        }
    }

    private fun startPlayback() {
        val setVideoSize = Runnable {
            var videoWidth = -1
            var videoHeight = -1

            imageView?.visibility = View.GONE
            surfaceView?.bringToFront()

            try {
                videoWidth = player?.videoWidth ?: -1
                videoHeight = player?.videoHeight ?: -1
                val layoutParams = layoutParams

                // Fill the screen width and keep the video's aspect ratio
                layoutParams.width = DisplayUtils.getScreenWidth()
                // Height is multiplied before the integer division, e.g. a 1920x1080 video on a
                // 1080-wide screen gives 1080*1080/1920 = 607.
                layoutParams.height = videoHeight * layoutParams.width / videoWidth
                player?.start()
            } catch (ignored: Exception) {

            }
        }

        // With a positive delay the placeholder covers the view until the posted runnable runs;
        // zero or negative starts at once.
        if (startDelay > 0) {
            showDefaultImage()
            handler.postDelayed(setVideoSize, startDelay)
        } else {
            setVideoSize.run()
        }
    }

    private fun showDefaultImage() {
        imageView?.visibility = View.VISIBLE
        imageView?.bringToFront()
    }

    private fun prepareAsync() {
        try {
            player?.prepareAsync()
        } catch (ignored: Exception) {
        }
    }

    /**
     * If the player is not prepared yet, nothing starts here and onPrepared starts playback later
     * because started is true.
     */
    fun playAfterDelay(delay: Long) {
        startDelay = delay
        started = true
        // releasePlayer sets player to null, so playing after a release builds a fresh player, and
        // its onPrepared starts playback.
        if (player == null) createPlayer()
        if (prepared && (player?.isPlaying != true)) {
            startPlayback()
        }
    }

    fun pausePlayback() {
        if (player != null && player?.isPlaying == true) {
            try {
                player?.pause()
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Does nothing when no player exists; keeps dataSource and started, so the next playAfterDelay
     * rebuilds with the same source.
     */
    fun releasePlayer() {
        player?.let {
            try {
                it.reset()
                it.release()
            } catch (ignored: Exception) {
            }

            player = null
            prepared = false
        }
    }

    private fun bindViews() {
        // Safe casts leave a field null for a missing or mismatched id, and every later use is
        // null-safe.
        imageView = findViewById<View>(R.id.image_view) as? ImageView
        surfaceView = findViewById<View>(R.id.surfaceView) as? SurfaceView
        surfaceView?.let {
            it.setZOrderOnTop(false)
            it.holder.addCallback(listener)
        }

        imageView?.visibility = View.VISIBLE
        imageView?.bringToFront()
    }

    /**
     * Attaches the display only if the surface already exists, otherwise surfaceCreated does it;
     * then reapplies the stored source.
     */
    private fun createPlayer() {
        player = MediaPlayer().apply {
            if (surfaceReady) {
                setDisplay(surfaceView?.holder)
            }

            setOnCompletionListener(listener)
            setOnErrorListener(listener)
            setOnInfoListener(listener)
            setOnPreparedListener(listener)
            setOnSeekCompleteListener(listener)
            setOnVideoSizeChangedListener(listener)
        }
        setDataSource(dataSource)
    }

    private inner class PlaybackListener : MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
            MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
            MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {

        override fun onVideoSizeChanged(mp: MediaPlayer, width: Int, height: Int) {
            ErrorLogger.log(tag, "onVideoSizeChanged: width=$width, height=$height")
        }

        override fun onInfo(mp: MediaPlayer, what: Int, extra: Int): Boolean {
            ErrorLogger.log(tag, "onInfo: what=$what, extra=$extra")
            return false
        }

        override fun surfaceCreated(holder: SurfaceHolder) {
            ErrorLogger.log(tag, "surfaceCreated")
            surfaceReady = true
            player?.setDisplay(holder)

            // After surfaceDestroyed paused a prepared player, a new surface resumes it through
            // playAfterDelay with the stored delay.
            if (!prepared) {
                prepareAsync()
            } else {
                playAfterDelay(startDelay)
            }
        }

        override fun onSeekComplete(mp: MediaPlayer?) {
            val pos = mp?.currentPosition ?: "null"
            ErrorLogger.log(tag, "onSeekComplete: ${pos.toString()}")
        }

        override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {
            ErrorLogger.log(tag, "surfaceChanged: format=$format, width=$width, height=$height")
        }

        override fun onPrepared(mp: MediaPlayer) {
            ErrorLogger.log(tag, "onPrepared")
            prepared = true
            // The placeholder is hidden as soon as preparation ends, even if playback was never
            // requested.
            imageView?.visibility = View.GONE
            surfaceView?.bringToFront()

            if (started) {
                startPlayback()
            }
        }

        override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
            ErrorLogger.log(tag, "onError: what=$what, extra=$extra")
            showDefaultImage()
            // Returning true marks the error handled, so MediaPlayer does not follow it with
            // onCompletion.
            return true
        }

        override fun onCompletion(mp: MediaPlayer) {
            ErrorLogger.log(tag, "onCompletion")

            if (isLooping) {
                startPlayback()
            } else {
                showDefaultImage()
            }
        }

        override fun surfaceDestroyed(holder: SurfaceHolder?) {
            ErrorLogger.log(tag, "surfaceDestroyed")
            // Pauses but keeps prepared, so the next surfaceCreated resumes instead of preparing
            // again.
            surfaceReady = false
            pausePlayback()
        }
    }
}
