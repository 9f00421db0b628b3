/*
 * Turns a type code (network number times ten plus format) into a new adapter for that network and
 * format, or null when no adapter serves the code. AdRequest.loadNext calls it once per waterfall
 * entry and moves on to the next entry when it gets null.
 */
package com.ad.config.cache.adapter

import android.content.Context
import com.ad.config.core.adapter.ironsource.IronSourceBanner
import com.ad.config.core.adapter.network.AdColonyInterstitial
import com.ad.config.core.adapter.network.IronSourceInterstitial
import com.ad.config.mediation.adapter.displayio.DisplayAdapter
import com.ad.config.mediation.adapter.displayio.DisplayFullscreenAdapter
import com.ad.config.mediation.adapter.vungle.VungleUnsupportedAdapter
import com.ads.facebook.BannerAdapter
import com.ads.facebook.NativeAdAdapter
import com.ads.facebook.NativeBannerAdapter

/**
 * Makes the adapter of a type code (network * 10 + format), or null for a code no network serves.
 */
object AdAdapterFactory {
    /**
     * For example, Vungle (6) with full screen (1) gives 61, and display.io (8) with banner (0)
     * gives 80. Facebook alone covers the native formats 2 and 3.
     */
    fun create(context: Context, typeCode: Int): AdAdapter? = when (typeCode) {
        10 -> BannerAdapter(context)
        12 -> NativeAdAdapter(context)
        13 -> NativeBannerAdapter(context)
        61 -> VungleUnsupportedAdapter(context)
        71 -> AdColonyInterstitial(context)
        80 -> DisplayAdapter(context)
        81 -> DisplayFullscreenAdapter(context)
        100 -> IronSourceBanner(context)
        101 -> IronSourceInterstitial(context)
        else -> null
    }
}
