// Stand-in for a display.io ad provider (see SdkCore.kt): c(listener) sets its load listener, c()
// loads the ad on the main thread, n() gives it.
package io.display.sdk

import android.os.Handler
import android.os.Looper
import io.display.sdk.ads.AbstractAd
import io.display.sdk.ads.AdFill

class c_2(private val placementId: String, private val requestId: String) {
    private var listener: io.display.sdk.c.m? = null
    private var ad: AbstractAd? = null

    fun c(listener: io.display.sdk.c.m) {
        this.listener = listener
    }

    fun c() {
        Handler(Looper.getMainLooper()).post {
            val filled = AdFill.fill(placementId, requestId, SdkCore.getInstance().isInfeed(placementId), object : AbstractAd.AdListener2 {
                override fun onFallback() {}

                override fun onLoaded() {
                    listener?.c(ad)
                }

                override fun onLoadFailed() {
                    listener?.m()
                }
            })
            ad = filled
            if (filled == null) listener?.m()
        }
    }

    fun n(): AbstractAd? = ad
}
