package com.pribelio.function.timer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.pribelio.function.editor.track.BeanGroup
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The clock of the preview: while playing it advances the elapsed time over the main track's total
 * duration and tells its listeners about every step, on the main thread, until the end.
 */
class PlaybackTimer(context: Context, private var group: BeanGroup) {
    private val handler = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<TimerListener>()
    private var lastTick = 0L
    private var suspended = false

    interface TimerListener {
        fun onPlayStart()

        fun onPlayPause()

        /** [duration] is the total, [position] the elapsed time, both in ms. */
        fun onProgress(duration: Long, position: Long, playing: Boolean)

        fun onFinish()
    }

    /** Whether the clock runs. */
    var isPlaying = false
        private set

    /** Whether a playback has started and not been paused or finished. */
    var isActive = false
        private set

    /** The position of the preview, in ms. */
    var elapsed = 0L
        private set

    /**
     * Each frame adds the uptime that really passed since the last one, so a late frame does not
     * slow the clock: a frame 50 ms after the last adds 50, not 33.
     */
    private val tick = object : Runnable {
        override fun run() {
            // A frame posted before a pause or suspend stops here instead of moving the position.
            if (!isPlaying || suspended) return
            val now = SystemClock.uptimeMillis()
            elapsed += now - lastTick
            lastTick = now
            val duration = group.totalDuration
            // At the end the position is clamped to the duration, and listeners get a last
            // non-playing progress before onFinish.
            if (elapsed >= duration) {
                elapsed = duration
                isPlaying = false
                isActive = false
                listeners.forEach { it.onProgress(duration, elapsed, false) }
                listeners.forEach { it.onFinish() }
                return
            }
            listeners.forEach { it.onProgress(duration, elapsed, true) }
            handler.postDelayed(this, FRAME_MILLIS)
        }
    }

    fun addListener(listener: TimerListener?) {
        if (listener != null) listeners.addIfAbsent(listener)
    }

    /** Starts the clock (from the start when it stood at the end), or stops it. */
    fun play(play: Boolean) {
        // A repeated call with the same state does nothing, so listeners hear each start or pause
        // once.
        if (play == isPlaying) return
        if (play) {
            if (elapsed >= group.totalDuration) elapsed = 0
            isPlaying = true
            isActive = true
            start()
            listeners.forEach { it.onPlayStart() }
        } else {
            isPlaying = false
            handler.removeCallbacks(tick)
            listeners.forEach { it.onPlayPause() }
        }
    }

    fun pause() {
        // Cleared even when the clock already stood still, for example after it reached the end.
        isActive = false
        if (isPlaying) play(false)
    }

    fun updateGroup(group: BeanGroup) {
        this.group = group
        refresh()
    }

    /** Keeps the position within the track after its duration changed. */
    fun refresh() {
        // maxOf keeps the upper bound at 0 or more, because coerceIn throws when the maximum is
        // below the minimum.
        elapsed = elapsed.coerceIn(0, maxOf(group.totalDuration, 0))
    }

    /** Moves the position to [position] ms. */
    fun seekTo(position: Long) {
        elapsed = position.coerceIn(0, maxOf(group.totalDuration, 0))
        listeners.forEach { it.onProgress(group.totalDuration, elapsed, false) }
    }

    /** Holds the clock without ending the playback, as while the user drags the timeline. */
    fun suspend() {
        suspended = true
        handler.removeCallbacks(tick)
    }

    fun resume() {
        if (!suspended) return
        suspended = false
        // start() takes a new lastTick, so the time spent suspended is not counted as played.
        if (isPlaying) start()
    }

    fun dispose() {
        isPlaying = false
        isActive = false
        handler.removeCallbacks(tick)
        listeners.clear()
    }

    private fun start() {
        // Drops any frame already queued, so two frame loops never run at once.
        handler.removeCallbacks(tick)
        lastTick = SystemClock.uptimeMillis()
        if (!suspended) handler.postDelayed(tick, FRAME_MILLIS)
    }

    companion object {
        /**
         * About 30 frames a second.
         */
        private const val FRAME_MILLIS = 33L
    }
}
