/*
 * Ties a music clip on the timeline to a MusicPlayer that is created lazily and loads the song
 * path kept in text. create and bindSong set the path and the time range, then call prepare. The
 * playback hooks then seek, resume or pause that player against timeline time. The listener
 * callbacks allow one reload after a load error that follows a successful prepare.
 */
package com.pribelio.function.editor.track

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import com.android.absbase.utils.ResourceUtils
import com.pribelio.R
import com.pribelio.function.music.MusicPlayer
import com.pribelio.function.music.SongInfo
import com.pribelio.ui.widget.gesture.GestureHost
import com.pribelio.utils.MediaTypeChecker
import kotlin.random.Random

/**
 * 音乐片段
 */
class MusicClip : StickerEffect(), MusicPlayer.PlayerListener {

    var songInfo: SongInfo? = null

    private var playPending: Boolean = false
    var player: MusicPlayer? = null
        private set
    /**
     * A new value reaches an existing player at once; a player created later does not get it here.
     */
    var volume: Int = 128
        set(value) {
            field = value
            player?.setVolume(value)
        }
    var songName: String = ""

    /**
     * The first call creates the player and always loads. After that, a load happens only when
     * reload is true, and never while text is null.
     */
    fun prepare(reload: Boolean = false) {
        var load = reload
        if (player == null) {
            player = MusicPlayer(this)
            load = true
        }
        if (load) {
            text?.let {
                player?.load(it)
            }
        }
    }

    override fun copyTo(action: EditBean): EditBean {
        super.copyTo(action)

        (action as? MusicClip)?.let {
            it.volume = volume
            it.songName = songName
            // The target holds the same MusicPlayer object, so calls made through either clip act
            // on one player.
            it.player = player
            it.playPending = playPending
        }
        return action
    }

    override fun duplicate() = copyTo(MusicClip())

    override fun copyFrom(eb: EditBean) {
        super.copyFrom(eb)

        (eb as? MusicClip)?.let {
            volume = it.volume
            songName = it.songName
            player = it.player
            playPending = it.playPending
        }
    }

    override fun applyAtTime(time: Long, host: GestureHost?, playing: Boolean) {
        player?.also { player ->
            if (containsTime(time) && kind != 1 && playing) {
                // Wraps timeline time into the source range so the song loops. Example:
                // dstStartTime 1000, source 0 to 3000 and time 5500 give (5500 - 1000) % 3000 + 0
                // = 1500. A zero-length source range would make this remainder throw.
                val srcDuration = timeRange.srcEndTime - timeRange.srcStartTime
                if (!player.isPlaying()) {
                    player.seekTo(((time.toInt() - timeRange.dstStartTime) % srcDuration + timeRange.srcStartTime).toInt())
                    player.resume()
                } else {
                    // A running player is moved only once it passes the source end, which restarts
                    // the loop.
                    if (player.getCurrentPosition() >= timeRange.srcEndTime) {
                        player.seekTo(((time.toInt() - timeRange.dstStartTime) % srcDuration + timeRange.srcStartTime).toInt())
                    }
                }
            } else {
                // Outside the clip, with kind 1, or when the timeline is not playing, the player
                // is paused.
                if (player.isPlaying()) {
                    player.pause()
                }
            }
        }
    }

    override fun pausePlayback(host: GestureHost?) {
        player?.pause()
    }

    override fun showOrHideAtTime(time: Long, host: GestureHost?, playing: Boolean) {
        player?.also { player ->
            if (containsTime(time) && kind != 1 && playing) {
                if (player.isPlaying()) {
                    // This mapping has no wrap, and it moves only a player that is already
                    // playing; a stopped one stays stopped.
                    player.seekTo((time.toInt() - timeRange.dstStartTime).toInt() + timeRange.srcStartTime.toInt())
                }
            } else if (player.isPlaying()) {
                player.pause()
            }
        }
    }

    override fun reset() {
        player?.release()
    }

    override fun onPrepared() {
        // Arms the single reload in onError.
        playPending = true
    }

    override fun onCompletion() {

    }

    override fun onError(err: String) {
        // Reloads only after an earlier onPrepared. The flag is then cleared, so later errors do
        // not reload again until the next onPrepared.
        if (playPending) {
            text?.let {
                player?.load(it)
                playPending = false
            }
        }
    }

    override fun onProgress(progress: Int) {

    }

    override fun renderBitmapAtTime(time: Long, host: GestureHost?): Bitmap? {

        return null
    }

    override fun clearListeners() {
        super.clearListeners()

        player?.release()
        player = null
        songInfo = null
    }

    fun bindSong(songInfo: SongInfo) {
        this.songInfo = songInfo
        imageUri = Uri.parse(songInfo.path)
        text = songInfo.path
        layer = MediaTypeChecker.musicType()
        songName = songInfo.title
        val totalTime = songInfo.duration
        timeRange.dstEndTime = timeRange.dstStartTime + totalTime
        timeRange.srcStartTime = 0L
        timeRange.srcEndTime = totalTime
        prepare(true)
    }

    companion object {

        fun create(value: Any, highlighted: Boolean = false): MusicClip {
            return create(value, 0L, highlighted)
        }

        /**
         * Only a SongInfo value fills the clip; any other value gives a clip with just highlighted
         * set. The clip is hidden, locked and anchored at the song length. prepare loads at once
         * because no player exists yet.
         */
        fun create(value: Any, startTime: Long, highlighted: Boolean): MusicClip {
            val clip = MusicClip()

            if (value is SongInfo) {
                clip.songInfo = value
                clip.imageUri = Uri.parse(value.path)
                clip.text = value.path
                clip.layer = MediaTypeChecker.musicType()
                clip.songName = value.title
                val totalTime = value.duration

                clip.setDrawableValue(ResourceUtils.getDrawable(R.drawable.icon_edit_music_s))
                clip.backgroundColor = Color.parseColor("#b38ef3")
                clip.strokeColor = Color.parseColor("#9d77e4")

                Random(System.currentTimeMillis())

                clip.timeRange.dstStartTime = startTime
                clip.timeRange.dstEndTime = startTime + totalTime
                clip.timeRange.srcStartTime = 0L
                clip.timeRange.srcEndTime = totalTime
                clip.anchor = totalTime
                clip.visible = false
                clip.locked = true

                clip.prepare()
            }
            clip.highlighted = highlighted

            return clip
        }
    }
}
