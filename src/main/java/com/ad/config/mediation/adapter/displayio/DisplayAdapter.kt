/*
 * Wraps a display.io in-feed banner as an AdAdapter and BannerAd. Loading goes through
 * DisplayManager, and its callbacks are mapped onto the base adapter's handleAd, reload, showAd,
 * onFailed and close. The request id received in onUnitId is kept so createView and destroyAd can
 * reach the same request later. createView records the layout and the attached ad so destroyAd can
 * detach that ad before releasing the request's ad.
 */
package com.ad.config.mediation.adapter.displayio

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.ad.config.mediation.adapter.AdAdapter
import com.ad.config.mediation.adapter.BannerAd
import io.display.sdk.SdkCore
import io.display.sdk.ads.AbstractAd
import io.display.sdk.ads.InfeedAdView

class DisplayAdapter(context: Context) : AdAdapter(), BannerAd {
    private val appContext = context.applicationContext
    private var container: ViewGroup? = null
    private var adInstance: InfeedAdView? = null
    private var requestId: String? = null

    init {
        DisplayManager.initSdk()
    }

    override fun loadAd() {
        // placementId() is asserted non-null, so a missing placement throws here before
        // DisplayManager is reached.
        DisplayManager.loadAd(placementId()!!, object : DisplayManager.DisplayListener {
            override fun onError(str: String) {
                logError(str)
            }

            override fun onUnitId(key: String?) {
                requestId = key
            }

            override fun onAdLoaded(ad: AbstractAd) {
                handleAd(ad)
            }

            override fun onShown() {
                reload()
            }

            override fun onClicked() {
                showAd()
            }

            override fun onClosed() {
                onFailed()
                close()
            }
        })
    }

    override fun bindViews(parentView: View, contentView: View?, clickViews: List<View>?) {
        super.bindViews(parentView, contentView, clickViews)
        reload()
    }

    override fun destroyAd(ad: Any?) {
        // Both fields are set only by createView, so when no view was made this detach is skipped.
        adInstance?.detach(container)
        try {
            DisplayManager.getAd(placementId(), requestId)?.apply {
                setListener(null)
                release()
            }
        } catch (e: Exception) {
        }
    }

    override fun onRelease() {
        super.onRelease()
        onFailed()
    }

    override fun createView(): View? {
        try {
            SdkCore.getInstance().getPlacement(placementId()!!).let { provider ->
                val ad = provider.c(appContext, requestId)
                return InfeedAdView.createLayout(appContext).also {
                    ad.attachTo(it)
                    container = it
                    adInstance = ad
                }
            }
        } catch (e: Exception) {

        }
        // Reached when the placement lookup, ad creation or layout step throws, so no view is
        // produced.
        return null
    }

    override fun getPriority() = 80


}
