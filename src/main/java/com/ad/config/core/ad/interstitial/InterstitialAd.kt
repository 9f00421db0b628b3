package com.ad.config.core.ad.interstitial

import android.view.View
import com.ad.config.cache.AdCacheManager
import com.ad.config.cache.adapter.AdAdapter

/**
 * An ad with a view of its own (a banner or native ad) shown as an interstitial on a screen of the
 * app's: destroying it closes the ad.
 */
class InterstitialAd(private val adapter: AdAdapter) {
    val view: View?
        get() = adapter.getAdView()

    fun destroy() {
        // Closed first, so listeners hear of the close before the cache destroys the ad.
        adapter.onClosed()
        AdCacheManager.getInstance().destroyAd(adapter)
    }
}
