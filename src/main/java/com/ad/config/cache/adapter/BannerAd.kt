package com.ad.config.cache.adapter

import android.view.View

/**
 * An adapter whose ad is a view of its own, added to a container as it is.
 */
interface BannerAd {
    /**
     * Null means there is no view to add.
     */
    fun getAdView(): View?
}
