// Stand-in for display.io's full-screen ad activities (see SdkCore.kt): the ad of the request in
// the Intent renders itself on it; the activity's end is the ad's.
package io.display.sdk

import android.app.Activity
import android.os.Bundle
import io.display.sdk.ads.AbstractAd
import io.display.sdk.ads.video.HtmlAdBase

open class DioGenericActivity : Activity() {
    interface OnOrientationChangeListener {
        fun onOrientationChange(orientation: Int)
    }

    interface OnDestroyListener {
        fun onDestroy()
    }

    private var ad: AbstractAd? = null
    private var destroyListener: OnDestroyListener? = null
    var backEnabled = true
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ad = try {
            SdkCore.getInstance().getPlacement(intent.getStringExtra("placementId") ?: "").getAdRequest(intent.getStringExtra("requestId")).getAd()
        } catch (e: Exception) {
            null
        }
        ad?.renderFullscreen(this) ?: finish()
    }

    override fun onResume() {
        super.onResume()
        (ad as? HtmlAdBase)?.onResume()
    }

    override fun onPause() {
        super.onPause()
        (ad as? HtmlAdBase)?.onPause()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (backEnabled) super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        destroyListener?.onDestroy()
        (ad as? HtmlAdBase)?.onDestroy()
    }

    /** The stand-in's screen does not rotate, so the listener is never told. */
    fun setOnOrientationChangeListener(listener: OnOrientationChangeListener) {}

    fun setOnDestroyListener(listener: OnDestroyListener) {
        destroyListener = listener
    }

    fun setBackEnabled(enabled: Boolean) {
        backEnabled = enabled
    }
}

open class DioActivity : DioGenericActivity()
