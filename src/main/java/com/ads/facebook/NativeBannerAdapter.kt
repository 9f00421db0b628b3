/*
 * Adapts a Facebook NativeBannerAd to AdAdapter and AdViewDecorator, following the same load,
 * callback and release flow as the native adapter but without a media view. loadAd creates the ad
 * with full media caching and routes SDK callbacks to the notify methods. A white AdOptionsView is
 * built when the ad loads. getMediaView returns null, and the lazily built AdIconView, stored in
 * the mediaView field, is the only view passed to registerViewForInteraction. releaseAd releases
 * that view and destroys the ad.
 */
package com.ads.facebook

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.View
import com.ad.config.cache.adapter.AdAdapter
import com.ad.config.cache.adapter.AdViewDecorator
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdIconView
import com.facebook.ads.AdOptionsView
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAdBase
import com.facebook.ads.NativeAdListener
import com.facebook.ads.NativeBannerAd

internal class NativeBannerAdapter(context: Context) : AdAdapter(), AdViewDecorator {
    private val appContext: Context = context.applicationContext

    /**
     * Holds the AdIconView created by getIconView, not a media view; releaseAd releases it and
     * sets it to null.
     */
    private var mediaView: MediaView? = null
    /**
     * Set when the ad loads and cleared by releaseAd.
     */
    private var optionsView: AdOptionsView? = null

    init {
        // 初始化
        FacebookUtils.init()
    }

    override fun isAdValid(): Boolean {
        val ad = getAdObject()
        return if (ad is NativeBannerAd) !ad.isAdInvalidated else super.isAdValid()
    }

    override fun loadAd() {
        val success = FacebookUtils.isSupported()
        // Unsupported SDK: reports the error and creates nothing.
        if (!success) {
            val error = FacebookUtils.UNSUPPORTED_FACEBOOK_AD_ERROR
            notifyError(error.errorMessage)
            return
        }
        val nativeBannerAd = NativeBannerAd(appContext, getPlacementId())
        nativeBannerAd.setAdListener(object : NativeAdListener {
            override fun onMediaDownloaded(ad: Ad?) {
                // ignore
            }

            override fun onError(ad: Ad, error: AdError?) {
                // Destroys the failed ad and drops its listener before reporting; a null error
                // becomes "unknown".
                nativeBannerAd?.apply {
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

            override fun onLoggingImpression(ad: Ad) {
                notifyImpression()
            }
        })

        // Requests that the SDK cache all media for this ad during loading.
        nativeBannerAd.loadAd(NativeAdBase.MediaCacheFlag.ALL)
    }

    override fun releaseAd(adObject: Any?) {
        // Releases the cached icon view so the next getIconView call creates a new one.
        FacebookUtils.releaseView(mediaView)
        mediaView = null
        optionsView = null
        if (adObject != null && adObject is NativeBannerAd) {
            adObject.setAdListener(null)
            adObject.destroy()
        }
    }

    override fun notifyAdLoaded(obj: Any) {
        if (obj is NativeAdBase) {
            // Built before the base notification, so getOptionsView is ready for anything reacting
            // to the load.
            val adChoicesView = AdOptionsView(appContext, obj, null)
            adChoicesView.setIconColor(Color.WHITE)
            optionsView = adChoicesView
        }
        super.notifyAdLoaded(obj)
    }

    override fun getAdvertiserName(): String? {
        return null
    }

    override fun getAdChoicesIcon(): Drawable? {
        return null
    }

    override fun getSocialContext(): String? {
        return null
    }

    override fun getAdIcon(): Drawable? {
        return null
    }

    override fun registerViews(
        parentView: View,
        clickView: View?,
        clickViewList: List<View>?
    ) {
        super.registerViews(parentView, clickView, clickViewList)
        val ad = getAdObject()
        // Only a held, non-invalidated NativeBannerAd is registered with the SDK.
        if (ad != null && ad is NativeBannerAd && isAdValid()) {
            val list = arrayListOf<View>()
            // Builds the click list without duplicates: [a] plus clickView a stays [a], and [a]
            // plus b becomes [a, b].
            clickViewList?.let { if (it.isNotEmpty()) list.addAll(it) }
            clickView?.let {
                if (!list.contains(it)) {
                    list.add(it)
                }
            }
            // Passes only the icon view, which getIconView creates if it is missing.
            ad.registerViewForInteraction(parentView, getIconView() as? MediaView, list)
        }
    }

    override fun unregisterViews() {
        super.unregisterViews()
        val ad = getAdObject()
        if (ad != null && ad is NativeBannerAd) {
            ad.unregisterView()
        }
        onViewsUnregistered()
    }

    override fun getStarRating(): Float {
        val ad = getAdObject()
        return if (ad != null && ad is NativeBannerAd) {
            // Returns 0 if there is no rating or the held object is not a NativeBannerAd.
            ad.adStarRating?.value?.toFloat() ?: 0f
        } else {
            0f
        }
    }

    override fun getCallToAction(): String? {
        val ad = getAdObject()
        return if (ad != null && ad is NativeBannerAd) ad.adCallToAction else null
    }

    override fun getBodyText(): String? {
        val ad = getAdObject()
        return if (ad != null && ad is NativeBannerAd) ad.adBodyText else null
    }

    override fun getHeadline(): String? {
        val ad = getAdObject()
        return if (ad != null && ad is NativeBannerAd) ad.adHeadline else null
    }

    override fun getMediaView(): View? {
        // This ad type shows no media view.
        return null
    }

    override fun getIconView(): View {
        // Reuses the cached icon view until releaseAd clears it.
        var view = mediaView
        if (view == null) {
            view = AdIconView(appContext)
            mediaView = view
        }
        return view
    }

    override fun getOptionsView(): View? {
        return optionsView
    }

    override fun clearView(parentView: View?) {
        // Passes the given parent to FacebookUtils.releaseView.
        FacebookUtils.releaseView(parentView)
    }

    override fun getAdType(): Int {
        return 13
    }
}
