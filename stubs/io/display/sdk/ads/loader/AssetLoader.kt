// Stand-in for display.io's asset loader (see ../../SdkCore.kt): the ad's media are the stand-in's
// own, so a load reports loaded on the main thread, or failed without a URL.
package io.display.sdk.ads.loader

import android.os.Handler
import android.os.Looper

class AssetLoader(private val url: String?) {
    interface LoadListener {
        fun onLoaded()

        fun onFailed()
    }

    private var listener: LoadListener? = null

    fun setListener(listener: LoadListener) {
        this.listener = listener
    }

    fun load() {
        Handler(Looper.getMainLooper()).post { if (url.isNullOrEmpty()) listener?.onFailed() else listener?.onLoaded() }
    }
}
