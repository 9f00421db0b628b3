// Stand-in for Facebook Audience Network's native ad (see AdView.kt).
package com.facebook.ads

import android.content.Context

open class NativeAd(context: Context, val placementId: String) {
    var isDestroyed = false
        private set

    fun unregisterView() {}

    fun destroy() {
        isDestroyed = true
    }
}
