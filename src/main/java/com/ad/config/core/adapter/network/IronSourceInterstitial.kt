/*
 * Adapts the IronSource interstitial to AdAdapter. The constructor initializes the SDK for the
 * interstitial unit. load installs a listener that maps SDK events onto onLoaded, onFailed,
 * onShown, onClicked, onClosed and onDismissed. show displays the ad on the main thread, using the
 * unit id as the placement. The listener is set on the static IronSource API, so the instance that
 * loaded most recently gets every interstitial callback.
 */
package com.ad.config.core.adapter.network

import android.content.Context
import android.text.TextUtils
import com.ad.config.core.adapter.AdAdapter
import com.ad.config.core.adapter.AdapterExecutor
import com.ad.config.core.adapter.ironsource.IronSourceHelper
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.InterstitialListener

class IronSourceInterstitial(context: Context) : AdAdapter(), AdapterExecutor {

    private val context: Context = context.applicationContext

    init {
        IronSourceHelper.init(context, IronSource.AD_UNIT.INTERSTITIAL)
    }

    /**
     * An empty id becomes "DefaultInterstitial"; destroy is empty in this class, so the call that
     * follows changes nothing.
     */
    override fun setUnitId(unitId: String) {
        if (TextUtils.isEmpty(unitId)) {
            super.setUnitId("DefaultInterstitial")
            destroy(unitId)
        } else {
            super.setUnitId(unitId)
        }
    }

    override fun load() {
        IronSource.setInterstitialListener(object : InterstitialListener {
            // A close reports only onClosed here, unlike the AdColony adapter, which also calls
            // onDismissed.
            override fun onInterstitialAdClosed() {
                IronSourceHelper.log("closed")
                onClosed()
            }

            override fun onInterstitialAdClicked() {
                IronSourceHelper.log("clicked")
                onClicked()
            }

            override fun onInterstitialAdReady() {
                IronSourceHelper.log("ready")
                // The adapter itself is passed as the loaded ad, because the ready callback
                // carries no ad object and showing goes through static IronSource calls.
                onLoaded(this@IronSourceInterstitial)
            }

            override fun onInterstitialAdLoadFailed(error: IronSourceError?) {
                var msg = "unknown"
                if (error != null) {
                    msg = error.errorMessage ?: "unknown"
                }
                IronSourceHelper.log("load failed: $msg")
                onFailed(msg)
            }

            // A show that fails ends as a closed ad does.
            override fun onInterstitialAdShowFailed(error: IronSourceError?) {
                var msg = "unknown"
                if (error != null) {
                    msg = error.errorMessage ?: "unknown"
                }
                IronSourceHelper.log("show failed: $msg")
                onDismissed()
            }

            override fun onInterstitialAdShowSucceeded() {
                IronSourceHelper.log("show succeeded")
                onShown()
            }

            // Opening is only logged; onShown comes from the show-succeeded callback.
            override fun onInterstitialAdOpened() {
                IronSourceHelper.log("opened")
            }

        })

        // If an interstitial is already ready, onLoaded is reported at once and no new request is
        // made. Otherwise the result arrives through onInterstitialAdReady or
        // onInterstitialAdLoadFailed.
        if (IronSource.isInterstitialReady()) {
            onLoaded(this)
        } else {
            IronSource.loadInterstitial()
        }
    }

    override fun destroy(o: Any?) {
    }

    override val type: Int
        get() = 101

    /**
     * There is no state check here. The placement is read when show is called, not when the posted
     * runnable runs. A null or empty id falls back to the showInterstitial overload that takes no
     * placement.
     */
    override fun show() {
        val placement = unitId
        post(object : Runnable {
            override fun run() {
                log(unitId, "callshow")
                runOnMainThread(context, object : Runnable {
                    override fun run() {
                        try {
                            if (placement.isNullOrEmpty()) {
                                IronSource.showInterstitial()
                            } else {
                                IronSource.showInterstitial(placement)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            logError(unitId, "show error:" + e.message)
                            // An exception ends in onDismissed, the same as the show-failed
                            // callback.
                            onDismissed()
                        }
                    }
                })
            }
        })
    }
}
