// Stand-in for Facebook Audience Network's native ads (see AudienceNetworkAds.kt): a filled ad's
// headline is its placement id; registering views makes them the ad's click views and logs its
// impression.
package com.facebook.ads

import android.content.Context
import android.view.View

abstract class NativeAdBase(context: Context, val placementId: String?) : Ad {
    enum class MediaCacheFlag { NONE, ALL }

    class Rating(val value: Double, val scale: Double)

    private val life = AdLife()
    private var listener: NativeAdListener? = null

    var adHeadline: String? = null
        private set
    var adBodyText: String? = null
        private set
    var adCallToAction: String? = null
        private set
    var adStarRating: Rating? = null
        private set

    override fun isAdInvalidated(): Boolean = life.invalidated

    fun setAdListener(listener: NativeAdListener?) {
        this.listener = listener
    }

    /**
     * The cache flag is ignored and onMediaDownloaded is never called, unlike the SDK.
     */
    fun loadAd(flag: MediaCacheFlag) {
        AudienceNetworkAds.answer(this, listener, life) {
            adHeadline = placementId
            adBodyText = ""
            adCallToAction = "Open"
        }
    }

    protected fun register(clickViews: List<View>) {
        for (view in clickViews) view.setOnClickListener { listener?.onAdClicked(this) }
        listener?.onLoggingImpression(this)
    }

    /**
     * Does nothing, so the click listeners set by register stay; the SDK's unregisterView detaches
     * them.
     */
    fun unregisterView() {}

    override fun destroy() {
        life.destroyed = true
        listener = null
    }
}

class NativeAd(context: Context, placementId: String?) : NativeAdBase(context, placementId) {
    fun registerViewForInteraction(view: View, mediaView: MediaView?, iconView: MediaView?, clickViews: List<View>) = register(clickViews)
}

class NativeBannerAd(context: Context, placementId: String?) : NativeAdBase(context, placementId) {
    fun registerViewForInteraction(view: View, iconView: MediaView?, clickViews: List<View>) = register(clickViews)
}
