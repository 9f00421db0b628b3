/*
 * Clears the VideoView background once the first frame renders, so the placeholder image stops
 * covering the video.
 */
package com.pribelio.ui.adapter

import android.media.MediaPlayer
import android.widget.VideoView

internal class GuideInfoListener(private val videoView: VideoView) : MediaPlayer.OnInfoListener {
    override fun onInfo(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) videoView.background = null
        return true
    }
}
