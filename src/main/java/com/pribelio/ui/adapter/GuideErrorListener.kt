/*
 * Marks every playback error as handled, so VideoView shows no error dialog.
 */
package com.pribelio.ui.adapter

import android.media.MediaPlayer

internal object GuideErrorListener : MediaPlayer.OnErrorListener {
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        return true
    }
}
