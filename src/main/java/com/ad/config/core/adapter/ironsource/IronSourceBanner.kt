/*
 * Wraps an IronSource banner as an AdAdapter. Construction initializes the SDK for the banner
 * unit. load builds a banner layout on the current foreground activity, wires its listener into
 * onLoaded, onFailed and onClicked, and requests the unit id. destroy detaches that layout and
 * drops it. The view property returns the same layout, so it is null before load and after
 * destroy.
 */
package com.ad.config.core.adapter.ironsource

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import com.ad.config.core.adapter.AdAdapter
import com.ad.config.core.adapter.BannerAd
import com.android.absbase.ui.activity.ForegroundActivity
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.BannerListener

class IronSourceBanner(context: Context) : AdAdapter(), BannerAd {

    /**
     * Only the application context is kept, so the adapter holds no reference to an Activity
     * passed in.
     */
    private val context: Context = context.applicationContext

    private var bannerLayout: IronSourceBannerLayout? = null

    init {
        IronSourceHelper.init(context, IronSource.AD_UNIT.BANNER)
    }

    /**
     * An empty id is replaced by "DefaultBanner", and destroy then runs to clear any layout from
     * an earlier load.
     */
    override fun setUnitId(unitId: String) {
        if (TextUtils.isEmpty(unitId)) {
            super.setUnitId("DefaultBanner")
            destroy(unitId)
        } else {
            super.setUnitId(unitId)
        }
    }

    override fun load() {
        // Each call builds a new layout tied to whichever activity is in front at that moment and
        // overwrites the stored reference.
        bannerLayout = IronSource.createBanner(ForegroundActivity.currentActivity(), ISBannerSize.BANNER)
        // A failure with a missing message reports "unknown".
        bannerLayout?.setBannerListener(object : BannerListener {
            override fun onBannerAdLoaded() {
                IronSourceHelper.log("banner loaded")
                onLoaded(this@IronSourceBanner)
            }

            override fun onBannerAdLoadFailed(ironError: IronSourceError?) {
                var error = "unknown"
                if (ironError != null) {
                    error = ironError.errorMessage ?: "unknown"
                }
                IronSourceHelper.log("banner failed: $error")
                onFailed(error)
            }

            override fun onBannerAdClicked() {
                IronSourceHelper.log("banner clicked")
                onClicked()
            }
        })
        // The request uses the id stored by setUnitId, so an empty id loads as "DefaultBanner".
        IronSource.loadBanner(bannerLayout, unitId)
    }

    /**
     * The layout is taken out of its parent and its listener is cleared, so no further banner
     * events reach this adapter.
     */
    override fun destroy(o: Any?) {
        bannerLayout?.let {
            val parent = it.parent
            if (parent is ViewGroup) {
                parent.removeView(it)
            }
            it.setBannerListener(null)
        }
        bannerLayout = null
    }

    override val type: Int
        get() = 100

    override val view: View?
        get() = bannerLayout
}
