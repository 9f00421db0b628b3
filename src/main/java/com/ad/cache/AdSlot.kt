/*
 * Holds one cached ad, chosen by unit id, and builds a View for it. setUnitId or createAdView
 * fetches the ad adapter from AdCacheManager. createAdView then passes an intent from AdValidator,
 * carrying icon, autoplay and index extras, to an AdController, and it keeps the resulting view
 * and BaseAdView. reset releases the cached ad and clears all state. The listener fires only when
 * notifyListener is called.
 */
package com.ad.cache

import android.view.View
import android.view.ViewGroup
import com.ad.config.cache.AdCacheManager
import com.ad.config.cache.AdValidator
import com.ad.config.cache.model.AdAdapter
import com.all.`in`.one.R
import com.android.absbase.ui.view.AdController
import com.android.absbase.ui.view.BaseAdView
import com.pribelio.function.ad.AdCounter

class AdSlot {

    private var listener: Callback? = null
    /**
     * Only reset writes this and ready here, setting both to false.
     */
    var muted = false
    private var autoPlay = false
    private var adData: AdAdapter? = null
    private var baseAdView: BaseAdView? = null
    var ready = false
    private var unitId: String? = null
    private var adView: View? = null
    /**
     * Sent as "key_5"; reset puts it back to 0.
     */
    private var adIndex = 0
    private var adCallback: AdCounter.AdCounts? = null

    interface Callback {
        fun onComplete()
    }

    /**
     * A null id clears unitId but leaves adData as it was.
     */
    fun setUnitId(unitIdNew: String?) {
        this.unitId = unitIdNew
        if (unitIdNew != null) {
            adData = AdCacheManager.getInstance().getAd(unitIdNew) as AdAdapter?
        }
    }

    fun reset() {
        // The release uses unitId before setUnitId(null) clears it below.
        AdCacheManager.getInstance().releaseAd(unitId)
        adData = null
        adIndex = 0
        autoPlay = false
        setUnitId(null)
        ready = false
        muted = false
        adView = null
        // The old view's interface is destroyed, but the baseAdView reference itself is kept.
        baseAdView?.adViewInterface?.destroy()
        adCallback = null
    }

    fun isLoaded(): Boolean {
        val manager = AdCacheManager.getInstance()
        return manager.isLoaded(unitId)
    }

    fun createAdView(layout: Int): View {
        // adData is fetched again only when null, so an ad already fetched by setUnitId is reused.
        if (adData == null) {
            adData = AdCacheManager.getInstance().getAd(unitId) as AdAdapter?
        }
        val adController = AdController.create(layout, null)
        val intent = AdValidator.createIntent(unitId, adData)!!
        intent.putExtra("key_12", R.drawable.sc_ad_icon_default)
        intent.putExtra("key_7", autoPlay)
        intent.putExtra("key_5", adIndex)
        adController.load(intent)
        adView = adController.createView()
        baseAdView = adController.baseAdView
        if (baseAdView != null) {
        }
        return detachAdView()!!
    }

    fun detachAdView(): View? {
        // Removes adView from a ViewGroup parent so it can be added elsewhere. It returns null
        // before any view is created or after reset.
        val parentNull = (adView?.parent == null)
        if (!parentNull && adView?.parent is ViewGroup) {
            (adView?.parent as ViewGroup).removeView(adView)
        }
        return adView
    }

    fun notifyListener() {
        listener?.onComplete()
    }

    fun setListener(listener: Callback?) {
        this.listener = listener
    }
}
