/*
 * Shared entry point to the display.io SDK for both adapters. loadAd starts SDK initialization
 * when needed and parks the request as a DisplayInitCallback in InitDispatcher. When init reports
 * back, each parked callback retries loadAd without the init check. A started request reports its
 * id through onUnitId, and DisplayAdListener then relays provider, load and show events to the
 * adapter's DisplayListener.
 */
package com.ad.config.mediation.adapter.displayio

import android.app.Activity
import com.ad.config.AdSdkSettings
import com.ad.config.AdSettings
import com.android.absbase.AppContext
import com.android.absbase.helper.log.ErrorLogger
import com.android.absbase.utils.DebugUtils
import io.display.sdk.SdkCore
import io.display.sdk.DioActivity
import io.display.sdk.DioTranslucentActivity
import io.display.sdk.ads.AbstractAd
import io.display.sdk.c.F
import io.display.sdk.listeners.AdEventListener
import java.util.concurrent.CopyOnWriteArraySet

object DisplayManager {
    private val TAG = DisplayManager::class.java.name
    private val DEBUG = DebugUtils.isDebug() || AdSdkSettings.isEnabled()
    private val initDispatcher = InitDispatcher()

    @Synchronized
    fun initSdk(listener: F? = null) {
        if (isInitialized()) return
        val appKey = AdSettings.config().appConfig().appKey()
        // Without an app key the SDK is not started and the listener is not registered; it is told
        // of the failure, so a deferred loadAd ends in onError.
        if (appKey.isNullOrEmpty()) {
            if (DEBUG) {
                ErrorLogger.log(TAG, "app key is null")
            }
            listener?.c("app key is null")
        } else {
            val ctx = AppContext.context
            val sdk = SdkCore.getInstance()
            // Each listener waits for one init result and is removed when it is called.
            listener?. let {
                initDispatcher.listeners.add(it)
            }
            sdk.init(ctx, appKey, initDispatcher)
        }
    }

    fun isInitialized() = SdkCore.getInstance().isInitialized()

    fun isDioActivity(activity: Activity?) = activity is DioActivity || activity is DioTranslucentActivity

    fun getAd(placementId: String?, requestId: String?): AbstractAd? {
        return try {
            if (placementId == null || requestId == null) null
            else SdkCore.getInstance().getPlacement(placementId).getAdRequestById(requestId)?.adProvider?.n()
        } catch (e: Exception) {
            null
        }
    }

    fun log(msg: String) {
        if (DEBUG) {
            ErrorLogger.log(TAG, msg)
        }
    }

    fun loadAd(unitId: String, displayIOListener: DisplayListener, initIfNeeded: Boolean = true) {
        if (initIfNeeded && !isInitialized()) {
            // retry the request once the SDK has finished initializing
            initSdk(DisplayInitCallback(unitId, displayIOListener))
        } else {
            val listener = DisplayAdListener(displayIOListener, unitId)
            try {
                val adRequest = SdkCore.getInstance().getPlacement(unitId).c()
                // The id is stored on the listener and handed to the adapter before the request is
                // started below, so both already hold it when the request's callbacks run.
                listener.requestId = adRequest.m()
                displayIOListener.onUnitId(listener.requestId)
                adRequest.c(listener)
                adRequest.c()
            } catch (e: Exception) {
                displayIOListener.onError("request: "+e.message)
            }
        }
    }

    /**
     * Receives the SDK callbacks for one request and turns each into a log line plus, for most of
     * them, a DisplayListener call.
     */
    class DisplayAdListener(private val listener: DisplayListener, private val unitId: String) : AdEventListener, io.display.sdk.c.m, io.display.sdk.c.n {
        var requestId: String? = null

        override fun c(provider: io.display.sdk.c_2?) {
            log("received")
            provider?.let {
                // The listener passes itself to the provider before calling it, and a throw from
                // that call becomes an error.
                it.c(this)
                try {
                    it.c()
                }catch (e : Exception) {
                    listener.onError("provider: "+e.message)
                }
            } ?: run {
                listener.onError("provider is null")
            }
        }

        override fun n() {
            log("no ads")
            listener.onError("no ads")
        }

        override fun c(ad: AbstractAd?) {
            log("loaded")
            (ad?: getAd(unitId, requestId)).let {
                if (it != null) {
                    // Setting this listener on the ad routes its shown, clicked and closed events
                    // back to the adapter.
                    it.setListener(this)
                    listener.onAdLoaded(it)
                }else {
                    listener.onError("ad is null")
                }
            }
        }

        override fun m() {
            log("load ad failed")
            listener.onError("load ad failed")
        }

        override fun onCompleted(ad: AbstractAd?) {
            log("completed")
        }

        override fun onShown(ad: AbstractAd?) {
            log("shown")
            listener.onShown()
        }

        override fun onFailedToShow(ad: AbstractAd?) {
            log("show failed")
        }

        override fun onClicked(ad: AbstractAd?) {
            log("clicked")
            listener.onClicked()
        }

        override fun onClosed(ad: AbstractAd?) {
            log("closed")
            listener.onClosed()
        }
    }

    interface DisplayListener {
        fun onUnitId(unitId : String?)

        fun onAdLoaded(ad: AbstractAd)

        fun onError(str: String)

        fun onShown()

        fun onClicked()

        fun onClosed()
    }

    class DisplayInitCallback(
        private val unitId: String,
        private val listener: DisplayListener
    ) : F {
        override fun c() {
            // Retries without the init check, so this retry cannot start another initialization
            // round.
            loadAd(unitId, listener, false)
        }

        override fun c(err: String?) {
            listener.onError("init error: $err")
        }
    }

    class InitDispatcher : F {
        /**
         * A set, so one listener object is held at most once; copy-on-write iteration lets forEach
         * remove entries while walking them.
         */
        val listeners = CopyOnWriteArraySet<F>()

        override fun c() {
            log("init ok")
            // Each listener is removed before it is called, so it gets this init result once and
            // is not kept for later results.
            listeners.forEach { listeners.remove(it); it.c() }
        }

        override fun c(err: String?) {
            log("init error: $err")
            listeners.forEach { listeners.remove(it); it.c(err) }
        }
    }

}
