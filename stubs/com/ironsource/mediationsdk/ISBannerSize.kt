// Stand-in for IronSource's banner sizes and banner view (see IronSource.kt).
package com.ironsource.mediationsdk

import android.app.Activity
import android.widget.FrameLayout

class ISBannerSize(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val BANNER = ISBannerSize(320, 50)
    }
}

class IronSourceBannerLayout(activity: Activity, val size: ISBannerSize) : FrameLayout(activity) {
    var listener: com.ironsource.mediationsdk.sdk.BannerListener? = null
        private set

    fun setBannerListener(listener: com.ironsource.mediationsdk.sdk.BannerListener?) {
        this.listener = listener
    }
}
