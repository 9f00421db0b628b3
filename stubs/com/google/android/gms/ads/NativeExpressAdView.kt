// Stand-in for AdMob's native express banner (com.google.android.gms.ads, not served here): a view
// of a fixed ad size.
package com.google.android.gms.ads

import android.content.Context
import android.widget.FrameLayout

class AdSize(val width: Int, val height: Int) {
    fun getWidthInPixels(context: Context): Int = (width * context.resources.displayMetrics.density).toInt()

    fun getHeightInPixels(context: Context): Int = (height * context.resources.displayMetrics.density).toInt()
}

class NativeExpressAdView(context: Context, val adSize: AdSize) : FrameLayout(context)
