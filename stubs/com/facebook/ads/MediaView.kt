// Stand-in for Facebook Audience Network's ad views (see AudienceNetworkAds.kt): the media and icon
// views and the AdChoices mark, plain views of the SDK's types.
package com.facebook.ads

import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout
import android.widget.ImageView

interface MediaViewListener {
    fun onPlay(mediaView: MediaView?)
    fun onVolumeChange(mediaView: MediaView?, volume: Float)
    fun onPause(mediaView: MediaView?)
    fun onComplete(mediaView: MediaView?)
    fun onEnterFullscreen(mediaView: MediaView?)
    fun onExitFullscreen(mediaView: MediaView?)
    fun onFullscreenBackground(mediaView: MediaView?)
    fun onFullscreenForeground(mediaView: MediaView?)
}

open class MediaView(context: Context) : FrameLayout(context) {
    var listener: MediaViewListener? = null
        private set

    init {
        setBackgroundColor(Color.DKGRAY)
    }

    /**
     * The listener is only stored; nothing here ever calls it, unlike the SDK's MediaView, which
     * reports playback to its listener.
     */
    fun setListener(listener: MediaViewListener?) {
        this.listener = listener
    }

    fun destroy() {
        removeAllViews()
    }
}

class AdIconView(context: Context) : MediaView(context)

class NativeAdLayout(context: Context) : FrameLayout(context)

class AdOptionsView(context: Context, val ad: NativeAdBase, layout: NativeAdLayout?) : ImageView(context) {
    init {
        setImageDrawable(android.graphics.drawable.ColorDrawable(Color.BLUE))
    }

    fun setIconColor(color: Int) {
        setColorFilter(color)
    }
}
