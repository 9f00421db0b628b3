/*
 * Completion callback with an empty body, so finished playback triggers nothing.
 */
package com.pribelio.ui.adapter

import android.media.MediaPlayer

internal object GuideCompletionListener : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer?) {

    }
}
