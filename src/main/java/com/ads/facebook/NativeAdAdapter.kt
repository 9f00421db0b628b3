/*
 * Adapts a Facebook NativeAd to AdAdapter and AdViewDecorator. loadAd creates the NativeAd and
 * requests full media caching, and SDK callbacks flow into the notify methods. When the ad loads,
 * a white AdOptionsView is built for getOptionsView. The media and icon views are created lazily
 * by their getters and cached in fields. registerViews hands them, with the clickable views, to
 * registerViewForInteraction. releaseAd releases those views, clears the fields and destroys the
 * ad. The text and rating getters read from the held NativeAd and return null or 0 otherwise.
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
import com.facebook.ads.MediaViewListener
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdBase
import com.facebook.ads.NativeAdListener

internal class NativeAdAdapter(context: Context) : AdAdapter(), AdViewDecorator {
    private val appContext: Context = context.applicationContext

    /**
     * Built on first getMediaView call and kept until releaseAd.
     */
    private var mediaView: MediaView? = null
    /**
     * Holds the AdIconView built by getIconView; it is released and nulled in releaseAd.
     */
    private var iconView: MediaView? = null
    /**
     * Set in notifyAdLoaded; null before a load and after releaseAd.
     */
    private var optionsView: AdOptionsView? = null

    init {
        // 初始化
        FacebookUtils.init()
    }

    override fun isAdValid(): Boolean {
        val ad = getAdObject()
        return if (ad is NativeAd) !ad.isAdInvalidated else super.isAdValid()
    }

    override fun loadAd() {
        val success = FacebookUtils.isSupported()
        // Unsupported SDK: reports the error and returns without creating a NativeAd.
        if (!success) {
            val error = FacebookUtils.UNSUPPORTED_FACEBOOK_AD_ERROR
            notifyError(error.errorMessage)
            return
        }
        val nativeAd = NativeAd(appContext, getPlacementId())
        nativeAd.setAdListener(object : NativeAdListener {
            override fun onMediaDownloaded(ad: Ad?) {
                // ignore
            }

            override fun onError(ad: Ad, error: AdError?) {
                // Detaches and destroys the failed ad before reporting; a null error is reported
                // as "unknown".
                nativeAd?.apply {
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
                // Unlike the banner adapter, impressions here come from the SDK's own logging
                // callback.
                notifyImpression()
            }
        })

        // MediaCacheFlag.ALL asks the SDK to cache all media assets as part of the load.
        nativeAd.loadAd(NativeAdBase.MediaCacheFlag.ALL)
    }

    override fun releaseAd(adObject: Any?) {
        // Views are released before the fields are nulled, so the next getMediaView or getIconView
        // builds fresh ones.
        FacebookUtils.releaseView(mediaView)
        FacebookUtils.releaseView(iconView)
        mediaView = null
        iconView = null
        optionsView = null
        if (adObject != null && adObject is NativeAd) {
            adObject.setAdListener(null)
            adObject.destroy()
        }
    }

    override fun notifyAdLoaded(obj: Any) {
        if (obj is NativeAdBase) {
            // The options view is stored before the base notification, so code reacting to the
            // load can already read getOptionsView.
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
        // Registers only a held NativeAd that is not invalidated.
        if (ad != null && ad is NativeAd && isAdValid()) {
            val list = arrayListOf<View>()
            // Merges the clickable views without duplicates. For example, list [a, b] with
            // clickView b gives [a, b], and with clickView c gives [a, b, c]. A null list and a
            // null view give an empty list.
            clickViewList?.let { if (it.isNotEmpty()) list.addAll(it) }
            clickView?.let {
                if (!list.contains(it)) {
                    list.add(it)
                }
            }
            // The getters create the media and icon views if they are absent, so registration
            // always has both.
            ad.registerViewForInteraction(parentView, getMediaView() as? MediaView, getIconView() as? MediaView, list)
        }
    }

    override fun unregisterViews() {
        super.unregisterViews()
        val ad = getAdObject()
        if (ad != null && ad is NativeAd) {
            ad.unregisterView()
        }
        onViewsUnregistered()
    }

    override fun getStarRating(): Float {
        val ad = getAdObject()
        return if (ad != null && ad is NativeAd) {
            // Returns 0 when there is no rating or no NativeAd is held.
            ad.adStarRating?.value?.toFloat() ?: 0f
        } else {
            0f
        }
    }

    override fun getCallToAction(): String? {
        val ad = getAdObject()
        return if (ad != null && ad is NativeAd) ad.adCallToAction else null
    }

    override fun getBodyText(): String? {
        val ad = getAdObject()
        return if (ad != null && ad is NativeAd) ad.adBodyText else null
    }

    override fun getHeadline(): String? {
        val ad = getAdObject()
        return if (ad != null && ad is NativeAd) ad.adHeadline else null
    }

    override fun getMediaView(): View {
        var view = mediaView
        if (view == null) {
            view = MediaView(appContext)
            // Attaches a listener whose callbacks do nothing.
            view.setListener(MediaListener())
            mediaView = view
        }
        return view
    }

    override fun getIconView(): View {
        var view = iconView
        if (view == null) {
            view = AdIconView(appContext)
            iconView = view
        }
        return view
    }

    override fun getOptionsView(): View? {
        return optionsView
    }

    override fun clearView(parentView: View?) {
        // Delegates the whole parent view to FacebookUtils.releaseView.
        FacebookUtils.releaseView(parentView)
    }

    override fun getAdType(): Int {
        return 12
    }

    /**
     * Media状态变化时的回调，这里不做处理
     */
    internal class MediaListener : MediaViewListener {
        override fun onPlay(mediaView: MediaView?) {}
        override fun onVolumeChange(mediaView: MediaView?, volume: Float) {}
        override fun onPause(mediaView: MediaView?) {}
        override fun onComplete(mediaView: MediaView?) {}
        override fun onEnterFullscreen(mediaView: MediaView?) {}
        override fun onExitFullscreen(mediaView: MediaView?) {}
        override fun onFullscreenBackground(mediaView: MediaView?) {}
        override fun onFullscreenForeground(mediaView: MediaView?) {}
    }

    companion object
}
