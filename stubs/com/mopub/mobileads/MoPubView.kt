// Stand-in for MoPub's banner view (com.mopub, retired): a plain view that can be destroyed.
package com.mopub.mobileads

import android.content.Context
import android.widget.FrameLayout

open class MoPubView(context: Context) : FrameLayout(context) {
    var isDestroyed = false
        private set

    fun destroy() {
        removeAllViews()
        isDestroyed = true
    }
}
