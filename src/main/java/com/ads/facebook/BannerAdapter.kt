/*
 * Wraps a Facebook Audience Network AdView as a banner for the AdAdapter framework. loadAd checks
 * SDK support, builds an AdView from the placement id and the chosen size, and forwards the SDK
 * callbacks to the base class's notify methods. isAdValid and getAdView read the object returned
 * by getAdObject. releaseAd detaches that view from its parent and destroys it. The impression is
 * reported when views are registered, not from the SDK's logging callback.
 */
package com.ads.facebook

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.ad.config.cache.adapter.AdAdapter
import com.ad.config.cache.adapter.BannerAd
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSize
import com.facebook.ads.AdView

internal open class BannerAdapter(context: Context) : AdAdapter(), BannerAd {
    private val appContext: Context = context.applicationContext
    /**
     * Default size; the secondary constructor replaces it.
     */
    private var adSize: AdSize = AdSize.BANNER_HEIGHT_50

    init {
        // 初始化
        FacebookUtils.init()
    }

    /**
     * The primary constructor, including init, runs first, and only then is adSize overwritten.
     */
    constructor(context: Context, width: Int, height: Int) : this(context) {
        adSize = AdSize(width, height)
    }

    override fun isAdValid(): Boolean {
        val ad = getAdObject()
        // Uses the SDK's invalidated flag only when the held object is an AdView; otherwise it
        // falls back to the base rule.
        return if (ad is AdView) !ad.isAdInvalidated else super.isAdValid()
    }

    override fun loadAd() {
        val success = FacebookUtils.isSupported()
        // When unsupported, the error is reported and no AdView is created, so no SDK callbacks
        // follow.
        if (!success) {
            val error = FacebookUtils.UNSUPPORTED_FACEBOOK_AD_ERROR
            notifyError(error.errorMessage)
            return
        }

        // 创建对应的广告对象
        val adView = AdView(appContext, getPlacementId(), adSize)
        adView.setAdListener(object : AdListener {
            override fun onError(ad: Ad?, error: AdError?) {
                // Detaches and destroys the failed view before reporting, so it sends no further
                // callbacks; a null error becomes "unknown".
                adView?.apply {
                    setAdListener(null)
                    destroy()
                }
                notifyError(error?.errorMessage ?: "unknown")
            }

            override fun onAdLoaded(ad: Ad) {
                notifyAdLoaded(ad)
            }

            override fun onAdClicked(ad: Ad) {
                notifyClicked()
            }

            // The SDK impression is ignored here because registerViews reports it.
            override fun onLoggingImpression(ad: Ad) {}
        })
        adView.loadAd()
    }

    override fun registerViews(parentView: View, clickView: View?, clickViewList: List<View>?) {
        super.registerViews(parentView, clickView, clickViewList)
        // Reports an impression after the base registration, once per call.
        notifyImpression()
    }

    override fun unregisterViews() {
        super.unregisterViews()
        onViewsUnregistered()
    }

    override fun releaseAd(adObject: Any?) {
        // Only AdView objects are handled; the view leaves its parent ViewGroup before it is
        // destroyed.
        adObject?.apply {
            if (this is AdView) {
                // 移除该View
                val parent = parent
                if (parent != null && parent is ViewGroup) {
                    parent.removeView(this)
                }
                setAdListener(null)
                destroy()
            }
        }
    }

    override fun getAdView(): View? {
        val ad = getAdObject()
        return if (ad is AdView) ad else null
    }

    override fun getAdType(): Int {
        return 10
    }
}
