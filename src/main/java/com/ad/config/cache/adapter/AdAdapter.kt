package com.ad.config.cache.adapter

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import com.ad.config.AdSdkSettings
import com.ad.config.cache.instance.AdInstance
import com.android.absbase.helper.log.ErrorLogger
import com.android.absbase.utils.DebugUtils

/**
 * Base of every network adapter: one ad of one network for a unit, loaded, cached under its unit
 * id and shown. Its type code is network * 10 + format. The network families name the same steps
 * differently (load/loadAd, onLoaded/notifyAdLoaded/handleAd, ...): each name here leads to one
 * step, which reports to the adapter's [Callback] (the request that loaded it).
 */
abstract class AdAdapter : AdInstance {

    /** The request's side of an adapter's events. */
    interface Callback {
        fun onLoaded(adapter: AdAdapter)
        fun onFailed(adapter: AdAdapter, error: String)
        fun onClicked(adapter: AdAdapter)
        fun onShown(adapter: AdAdapter)
        fun onClosed(adapter: AdAdapter)
    }

    /**
     * Set by the request that loads the adapter; dispose clears it, so later SDK events reach no
     * one.
     */
    var callback: Callback? = null

    /** The network's placement of the ad. */
    val unitId: String?
        get() = placement

    private var placement: String? = null

    /** The network's ad object, once loaded. */
    var ad: Any? = null
        private set

    /** [STATE_LOADED] once an ad has been loaded. */
    var state: Int = 0
        private set

    /**
     * Elapsed realtime, so a change of the wall clock does not move the expiry.
     */
    private var loadedAt = 0L
    /**
     * Never reset, so an adapter reports its close once in its lifetime.
     */
    private var closeReported = false

    /** True while the ad is on screen. */
    var isShowing: Boolean = false
        private set

    /** False once the ad can no longer be shown: not loaded, released or expired. */
    val isValid: Boolean
        get() = isAdValid()

    open fun setUnitId(unitId: String) {
        placement = unitId
    }

    fun getPlacementId(): String? = unitId

    fun placementId(): String? = unitId

    open fun getAdType(): Int = 0

    open val type: Int
        get() = getAdType()

    /**
     * The type code is read through getPriority, then type, then getAdType; a subclass may
     * override any one of them.
     */
    open fun getPriority(): Int = type

    fun getTypeCode(): Int = getPriority()

    /**
     * Example: type code 101 gives format 1, full screen.
     */
    fun getFormat(): Int = getTypeCode() % 10

    /**
     * Example: an ad loaded at 10 000 ms elapsed stays valid until 3 610 000 ms.
     */
    open fun isAdValid(): Boolean = state == STATE_LOADED && SystemClock.elapsedRealtime() - loadedAt < EXPIRY_MILLIS

    fun getAdObject(): Any? = ad

    fun currentAd(): Any? = ad

    open fun load() {
        loadAd()
    }

    open fun loadAd() {}

    /** Shows a full-screen ad. */
    open fun show() {}

    /**
     * State and time are set before the callback, so the request caches an ad that is already
     * valid.
     */
    open fun notifyAdLoaded(obj: Any) {
        ad = obj
        state = STATE_LOADED
        loadedAt = SystemClock.elapsedRealtime()
        callback?.onLoaded(this)
    }

    fun onLoaded(obj: Any) = notifyAdLoaded(obj)

    fun handleAd(obj: Any) = notifyAdLoaded(obj)

    fun notifyError(error: String) {
        callback?.onFailed(this, error)
    }

    fun onFailed(error: String) = notifyError(error)

    /** A load failure of the mediation adapters. */
    fun logError(error: String) = notifyError(error)

    fun notifyClicked() {
        callback?.onClicked(this)
    }

    fun onClicked() = notifyClicked()

    /**
     * showAd reports a click.
     */
    fun showAd() = notifyClicked()

    fun notifyImpression() {
        // Marked as showing before the callback, so a strict validate refuses it from then on.
        isShowing = true
        callback?.onShown(this)
    }

    fun onShown() = notifyImpression()

    /**
     * reload reports an impression, not a new load.
     */
    fun reload() = notifyImpression()

    /** The user closed the ad, or its screen went away: reported once. */
    fun onClosed() {
        isShowing = false
        if (!closeReported) {
            closeReported = true
            callback?.onClosed(this)
        }
    }

    fun onDismissed() = onClosed()

    /**
     * Unlike onFailed(error), this form without an argument closes the ad.
     */
    fun onFailed() = onClosed()

    fun close() = onClosed()

    open fun getAdView(): View? = view

    open val view: View?
        get() = createView()

    open fun createView(): View? = null

    open fun registerViews(parentView: View, clickView: View?, clickViewList: List<View>?) {
        bindViews(parentView, clickView, clickViewList)
    }

    open fun bindViews(parentView: View, contentView: View?, clickViews: List<View>?) {}

    open fun unregisterViews() {
        onRelease()
    }

    open fun onRelease() {}

    /** The ad's views are gone: for a native ad that closes it. */
    fun onViewsUnregistered() = onClosed()

    /** Takes the ad off its views. */
    fun detach() = unregisterViews()

    /** Frees the network's ad object. */
    fun dispose() {
        releaseAd(ad)
        ad = null
        // State 0 makes isValid false, so a disposed adapter is never shown.
        state = 0
        callback = null
    }

    open fun releaseAd(adObject: Any?) {
        destroy(adObject)
    }

    open fun destroy(o: Any?) {
        destroyAd(o)
    }

    open fun destroyAd(ad: Any?) {}

    fun post(runnable: Runnable) {
        mainHandler.post(runnable)
    }

    fun runWithAppContext(runnable: Runnable) = post(runnable)

    fun isDebugEnabled(): Boolean = DebugUtils.isDebug() || AdSdkSettings.isEnabled()

    fun log(id: String?, msg: String) {
        if (isDebugEnabled()) ErrorLogger.log(javaClass.simpleName, "$id: $msg")
    }

    fun logError(id: String?, msg: String) {
        ErrorLogger.log(javaClass.simpleName, "$id: $msg")
    }

    fun track(id: String?, msg: String) = log(id, msg)

    fun trackError(id: String?, msg: String) = logError(id, msg)

    companion object {
        const val STATE_LOADED = 3

        /** A loaded ad is shown within an hour, or not at all. */
        const val EXPIRY_MILLIS = 60 * 60_000L

        // One main-thread handler for all adapters; post always queues the runnable to run later
        // on it.
        private val mainHandler = Handler(Looper.getMainLooper())
    }
}
