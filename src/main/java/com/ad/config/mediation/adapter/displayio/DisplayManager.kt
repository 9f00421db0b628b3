package com.ad.config.mediation.adapter.displayio

import android.app.Activity
import com.ad.config.AdSdkSettings
import com.ad.config.AdSettings
import com.android.absbase.AppContext
import com.android.absbase.helper.log.ErrorLogger
import com.android.absbase.utils.DebugUtils
import io.display.sdk.Controller
import io.display.sdk.DioActivity
import io.display.sdk.DioTranslucentActivity
import io.display.sdk.ads.n_2
import io.display.sdk.c.F
import java.util.concurrent.CopyOnWriteArraySet

object DisplayManager {
    private val TAG = DisplayManager::class.java.name
    /**
     * Logging is on in debug builds or when AdSdkSettings enables it.
     */
    private val DEBUG = DebugUtils.isDebug() || AdSdkSettings.isEnabled()
    private val initDispatcher = InitDispatcher()

    /**
     * Synchronized so that concurrent callers cannot interleave the initialized check, the
     * listener registration and the SDK start.
     */
    @Synchronized
    fun initSdk(listener: F? = null) {
        if (isInitialized()) return
        val appKey = AdSettings.config().appConfig().appKey()
        // Without an app key the SDK is not started and the listener is not registered. A deferred
        // loadAd then gets no callback at all, not even onError.
        if (appKey.isNullOrEmpty()) {
            if (DEBUG) {
                ErrorLogger.log(TAG, "app key is null")
            }
        } else {
            val ctx = AppContext.context
            val sdk = Controller.getInstance()
            // Listeners are only ever added, never removed, so each one is called again on every
            // later init result.
            listener?. let {
                initDispatcher.listeners.add(it)
            }
            sdk.c(ctx, appKey, initDispatcher)
        }
    }

    fun isInitialized() = Controller.getInstance().F()

    fun isDioActivity(activity: Activity?) = activity is DioActivity || activity is DioTranslucentActivity

    /**
     * Returns null when either id is null or the lookup throws.
     */
    fun getAd(placementId: String?, requestId: String?): n_2? {
        return try {
            if (placementId == null || requestId == null) null
            else Controller.getInstance().c(placementId)?.getAdRequestById(requestId)?.adProvider?.n()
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
                val adRequest = Controller.getInstance().c(unitId).c()
                // The request id is set before the listener is attached. A loaded callback with a
                // null ad can then fall back to getAd with that id. The id is also handed to the
                // adapter for destroyAd.
                listener.requestId = adRequest.m()
                displayIOListener.onUnitId(listener.requestId)
                adRequest.c(listener)
                adRequest.c()
            } catch (e: Exception) {
                displayIOListener.onError("request: "+e.message)
            }
        }
    }

    class DisplayAdListener(private val listener: DisplayListener, private val unitId: String) : io.display.sdk.c.c, io.display.sdk.c.m, io.display.sdk.c.n {
        var requestId: String? = null

        override fun c(provider: io.display.sdk.c_2?) {
            log("received")
            provider?.let {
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

        override fun c(ad: io.display.sdk.ads.c_2?) {
            log("loaded")
            (ad?: getAd(unitId, requestId) as io.display.sdk.ads.c_2?).let {
                if (it != null) {
                    it.c(this)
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

        override fun n(ad: io.display.sdk.ads.c_2?) {
            log("completed")
        }

        override fun m(ad: io.display.sdk.ads.c_2?) {
            log("shown")
            listener.onShown()
        }

        override fun F(ad: io.display.sdk.ads.c_2?) {
            log("show failed")
        }

        override fun S(ad: io.display.sdk.ads.c_2?) {
            log("clicked")
            listener.onClicked()
        }

        override fun g(ad: io.display.sdk.ads.c_2?) {
            log("closed")
            listener.onClosed()
        }
    }

    interface DisplayListener {
        fun onUnitId(unitId : String?)

        fun onAdLoaded(ad: io.display.sdk.ads.c_2)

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
            loadAd(unitId, listener, false)
        }

        override fun c(err: String?) {
            listener.onError("init error: $err")
        }
    }

    class InitDispatcher : F {
        /**
         * A copy-on-write set lets the callback loops iterate while initSdk adds listeners under
         * its lock.
         */
        val listeners = CopyOnWriteArraySet<F>()

        override fun c() {
            log("init ok")
            listeners.forEach { it.c() }
        }

        override fun c(err: String?) {
            log("init error: $err")
            listeners.forEach { it.c(err) }
        }
    }

}
