/*
 * Adapts an AdColony interstitial to AdAdapter. load configures the SDK through AdColonyHelper,
 * using the unit id as the zone, then requests an interstitial. That request's listener reports
 * fill, no-fill, click and close back to the adapter, and only logs its other events in debug.
 * show reads the adapter's stored ad and displays it on the main thread. destroy releases
 * whichever AdColony interstitial object it is given.
 */
package com.ad.config.core.adapter.network

import android.app.Activity
import android.content.Context
import com.ad.config.core.adapter.AdAdapter
import com.ad.config.core.adapter.AdapterExecutor
import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAdOptions
import com.adcolony.sdk.AdColonyInterstitialListener
import com.adcolony.sdk.AdColonyZone
import com.android.absbase.helper.log.ErrorLogger
import com.android.absbase.ui.activity.ForegroundActivity

class AdColonyInterstitial(context: Context) : AdAdapter(), AdapterExecutor {

    private val logTag = AdColonyInterstitial::class.java.name
    /**
     * An Application or other non-Activity context is replaced here, so AdColonyHelper.init and
     * runOnMainThread receive whatever ForegroundActivity.currentActivity() returns instead.
     */
    private val context: Context = if (context is Activity) context else ForegroundActivity.currentActivity()

    override fun load() {
        // A false result means the app id or the zone id was null, so onFailed runs and no request
        // is sent.
        if (!AdColonyHelper.init(context, unitId)) {
            onFailed("init fail")
            return
        }
        // unitId cannot be null here, because init returns false for a null zone id.
        AdColony.requestInterstitial(unitId!!,
                object : AdColonyInterstitialListener() {
                    override fun onIAPEvent(ad: com.adcolony.sdk.AdColonyInterstitial?, productId: String?, engagementType: Int) {
                        if (isDebugEnabled()) ErrorLogger.log(logTag, "iap event")
                    }

                    override fun onRequestFilled(ad: com.adcolony.sdk.AdColonyInterstitial?) {
                        if (isDebugEnabled()) ErrorLogger.log(logTag, "filled")
                        // A null ad reports neither loaded nor failed, which leaves the load
                        // without a result.
                        if (ad != null) this@AdColonyInterstitial.onLoaded(ad)
                    }

                    override fun onRequestNotFilled(zone: AdColonyZone?) {
                        if (isDebugEnabled()) ErrorLogger.log(logTag, "not filled")
                        // No-fill reaches onFailed with a fixed message; the zone argument is not
                        // used.
                        onFailed("no filled")
                    }

                    override fun onClosed(ad: com.adcolony.sdk.AdColonyInterstitial?) {
                        if (isDebugEnabled()) ErrorLogger.log(logTag, "closed")
                        // A close reports onClosed and then onDismissed, in that order.
                        this@AdColonyInterstitial.onClosed()
                        onDismissed()
                    }

                    override fun onClicked(ad: com.adcolony.sdk.AdColonyInterstitial?) {
                        if (isDebugEnabled()) ErrorLogger.log(logTag, "clicked")
                        this@AdColonyInterstitial.onClicked()
                    }

                    override fun onAudioStopped(ad: com.adcolony.sdk.AdColonyInterstitial?) {
                        if (isDebugEnabled()) ErrorLogger.log(logTag, "audio stopped")
                    }

                    override fun onExpiring(ad: com.adcolony.sdk.AdColonyInterstitial?) {
                        if (isDebugEnabled()) ErrorLogger.log(logTag, "expiring")
                    }

                    override fun onAudioStarted(ad: com.adcolony.sdk.AdColonyInterstitial?) {
                        if (isDebugEnabled()) ErrorLogger.log(logTag, "audio started")
                    }

                    override fun onOpened(ad: com.adcolony.sdk.AdColonyInterstitial?) {
                        if (isDebugEnabled()) ErrorLogger.log(logTag, "opened")
                    }

                    override fun onLeftApplication(ad: com.adcolony.sdk.AdColonyInterstitial?) {
                        if (isDebugEnabled()) ErrorLogger.log(logTag, "left application")
                    }
                },
                AdColonyAdOptions())
    }

    /**
     * Only AdColony interstitial objects are destroyed; any other argument is ignored.
     */
    override fun destroy(o: Any?) {
        if (o is com.adcolony.sdk.AdColonyInterstitial) o.destroy()
    }

    override val type: Int
        get() = 71

    /**
     * Does nothing unless the stored ad is an AdColony interstitial and state equals 3. The
     * display is first posted, then moved to the main thread with the stored context, so show
     * returns before the ad appears.
     */
    override fun show() {
        val interstitial = ad
        if (interstitial is com.adcolony.sdk.AdColonyInterstitial && state == 3) {
            post(object : Runnable {
                override fun run() {
                    log(unitId, "callshow")
                    runOnMainThread(context, object : Runnable {
                        override fun run() {
                            // An exception is logged with its message and ends in onDismissed, as
                            // a close does, but without onClosed.
                            try {
                                interstitial.show()
                            } catch (e: Exception) {
                                e.printStackTrace()
                                logError(unitId, "show error:" + e.message)
                                onDismissed()
                            }
                        }
                    })
                }
            })
        }
    }
}
