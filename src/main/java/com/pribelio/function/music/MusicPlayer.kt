/*
 * Wraps one MediaPlayer and passes its events on to registered PlayerListeners. One relay object
 * receives the player's callbacks and forwards prepared, completion and error events to each
 * listener. A Handler on the main looper sends progress ticks every 100 ms during playback.
 * Control methods catch exceptions and report them through onError instead of throwing. The
 * expected order is load, then wait for onPrepared, then start, pause or resume and seekTo, and
 * finally release, after which the player is not used again.
 */
package com.pribelio.function.music

import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import java.util.concurrent.CopyOnWriteArrayList

class MusicPlayer(listener: PlayerListener? = null) {

    interface PlayerListener {
        fun onPrepared()
        fun onCompletion()
        fun onError(error: String)
        fun onProgress(position: Int)
    }

    private val player = MediaPlayer()
    /**
     * Copy-on-write because listeners can be added while player callbacks and handler ticks iterate
     * the list.
     */
    private val listeners = CopyOnWriteArrayList<PlayerListener>()
    /**
     * A single object implements all five MediaPlayer callback interfaces, so init can register it
     * for each one.
     */
    private val eventRelay = object : MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener {

        override fun onCompletion(player: MediaPlayer?) {
            listeners.forEach {
                it.onCompletion()
            }
        }

        // Returning true marks the error as handled, so MediaPlayer does not also fire
        // onCompletion afterwards. A player in error has no position, so the ticks stop.
        override fun onError(player: MediaPlayer?, what: Int, extra: Int): Boolean {
            scheduleUpdates(true)
            notifyError("error: what: $what, extra: $extra")
            return true
        }

        // Returning false leaves info events unhandled, and no listener is told about them.
        override fun onInfo(player: MediaPlayer?, what: Int, extra: Int): Boolean {
            return false
        }

        override fun onPrepared(player: MediaPlayer?) {
            listeners.forEach {
                it.onPrepared()
            }
        }

        override fun onSeekComplete(player: MediaPlayer?) {

        }
    }

    init {
        player.setOnCompletionListener(eventRelay)
        player.setOnErrorListener(eventRelay)
        player.setOnInfoListener(eventRelay)
        player.setOnPreparedListener(eventRelay)
        player.setOnSeekCompleteListener(eventRelay)

        if (listener != null) {
            listeners.add(listener)
        }
    }

    /**
     * A listener that is already registered, as judged by equality, is not added again, so it
     * receives each event once.
     */
    fun addListener(listener: PlayerListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    /**
     * Resetting first puts the player back in the idle state, where setDataSource is allowed,
     * whatever state the previous track left it in.
     */
    fun load(path: String) {
        reset()
        try {
            player.setDataSource(path)
            // Preparation is asynchronous; start() is only valid after onPrepared arrives.
            player.prepareAsync()
        } catch (e: Exception) {
            notifyError("error: load: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * A reset player has no source, so the progress ticks are cancelled along with it.
     */
    fun reset() {
        try {
            player.reset()
            scheduleUpdates(true)
        } catch (e: Exception) {
            notifyError("error: reset: ${e.message}")
        }
    }

    fun isPlaying(): Boolean {
        return try {
            player.isPlaying
        } catch (e: Exception) {
            notifyError("error: isPlaying: ${e.message}")
            false
        }
    }

    /**
     * Starts playback and restarts the 100 ms ticks; resume does the same and differs only in its
     * error prefix.
     */
    fun start() {
        try {
            player.start()
            scheduleUpdates(false)
        } catch (e: Exception) {
            notifyError("error: start: ${e.message}")
        }
    }

    /**
     * Cancelling pending ticks stops listeners from getting progress updates while paused.
     */
    fun pause() {
        try {
            player.pause()
            scheduleUpdates(true)
        } catch (e: Exception) {
            notifyError("error: pause: ${e.message}")
        }
    }

    fun resume() {
        try {
            player.start()
            scheduleUpdates(false)
        } catch (e: Exception) {
            notifyError("error: resume: ${e.message}")
        }
    }

    /**
     * Ticks are cancelled before release so that no queued tick reads the position of a released
     * player.
     */
    fun release() {
        try {
            scheduleUpdates(true)
            player.reset()
            player.release()
        } catch (e: Exception) {
            notifyError("error: release: ${e.message}")
        }
    }

    /**
     * Listeners get the target position through onProgress at once, without waiting for
     * onSeekComplete, which does nothing here.
     */
    fun seekTo(position: Int) {
        try {
            player.seekTo(position)
            notifySeek(position)
        } catch (e: Exception) {
            notifyError("error: seekTo: ${e.message}")
        }
    }

    /**
     * Maps a 0-255 level to MediaPlayer's 0.0-1.0 gain on both channels; for example 128 gives 128
     * / 255, about 0.502, and 255 gives 1.0.
     */
    fun setVolume(level: Int) {
        val volume = level.toFloat() / 255
        try {
            player.setVolume(volume, volume)
        } catch (e: Exception) {
            notifyError("error: volume: ${e.message}")
        }
    }

    fun getCurrentPosition(): Int {
        return player.currentPosition
    }

    // handler
    private val updateMessage = 1
    /**
     * Bound to the main looper, so progress callbacks arrive on the main thread whichever thread
     * called start.
     */
    private val handler = Handler(Looper.getMainLooper(),
        object : Handler.Callback {
            // Reports the current position to each listener and schedules the next tick while
            // doing so; with at least one listener, updates repeat every 100 ms until
            // scheduleUpdates(true) removes the pending message.
            override fun handleMessage(message: Message): Boolean {
                if (message.what == updateMessage) {
                    listeners.forEach {
                        it.onProgress(player.currentPosition)
                        scheduleUpdates(false)
                    }
                }
                return false
            }
        }
    )

    /**
     * Removes any pending tick first, so repeated start calls do not stack extra ticks; with stop
     * false it queues exactly one new tick 100 ms ahead.
     */
    private fun scheduleUpdates(stop: Boolean) {
        handler.removeMessages(updateMessage)
        if (!stop) {
            handler.sendEmptyMessageDelayed(updateMessage, 100)
        }
    }

    // Notify listeners
    private fun notifySeek(position: Int) {
        listeners.forEach {
            it.onProgress(position)
        }
    }

    /**
     * Each message names the failing step, such as "error: start: ..." or the what/extra pair from
     * the player.
     */
    private fun notifyError(message: String) {
        listeners.forEach {
            it.onError(message)
        }
    }
}
