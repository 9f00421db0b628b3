// Stand-in for Facebook Audience Network's banner view (com.facebook.ads), not served at the
// version the app was written for.
package com.facebook.ads

import android.content.Context
import android.widget.FrameLayout

open class AdView(context: Context, val placementId: String) : FrameLayout(context) {
    var isDestroyed = false
        private set

    fun destroy() {
        removeAllViews()
        isDestroyed = true
    }
}
