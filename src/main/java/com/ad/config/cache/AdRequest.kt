package com.ad.config.cache

import android.content.Context
import com.ad.config.cache.adapter.AdAdapter
import com.ad.config.cache.adapter.AdAdapterFactory
import com.ad.config.remote.ConfigService
import com.ad.config.remote.parser.AdConfigParser
import java.util.LinkedList

/**
 * One request for an ad of a unit. Once attached it runs the unit's waterfall: the remote config of
 * the unit (its rules under the unit id) says whether the slot is on, which networks serve it and
 * the networks' placement ("vid") and how often it shows; each network's adapter for the requested
 * format is tried in turn until one loads. The loaded adapter is cached under the unit id and reports to the listener.
 */
class AdRequest(private var unitId: String?) : AdAdapter.Callback {
    private var context: Context? = null
    private var listener: AdLoadListener? = null
    private var ready = false
    private var sceneName: String? = null
    private var requestTime = 0L
    private var adType = FORMAT_FULLSCREEN
    private val waterfall = LinkedList<Int>()
    private var placement: String? = null

    fun setSceneName(sceneName: String): AdRequest {
        this.sceneName = sceneName
        return this
    }

    fun setContext(context: Context): AdRequest {
        // Only the application context is kept, so the request holds no activity.
        this.context = context.applicationContext
        return this
    }

    fun setRequestTime(time: Long): AdRequest {
        requestTime = time
        return this
    }

    fun setUnitId(unitId: String?): AdRequest {
        this.unitId = unitId
        return this
    }

    /** The format asked for: 0 banner, 1 full screen (the default), 2 native, 3 native banner. */
    fun setAdType(adType: Int): AdRequest {
        this.adType = adType
        return this
    }

    /** The id the loaded ad is cached under. */
    fun getAdId(): String = unitId ?: ""

    /** Lets go of the context once the ad has been delivered; its events still reach the listener. */
    fun release() {
        context = null
    }

    fun getUnitId(): String? = unitId

    /** Starts the waterfall with the app's context. */
    fun attach(context: Context?) {
        // A null argument keeps the context given to setContext.
        this.context = context?.applicationContext ?: this.context
        val unit = unitId
        // Without a unit id or a context nothing is requested, and the listener hears nothing.
        if (unit.isNullOrEmpty() || this.context == null) return
        listener?.onRequest()
        val config = ConfigService.instance.getConfig(unit, AdConfigParser::class.java) as AdConfigParser.AdConfig?
        if (config == null || !config.isEnabled) {
            listener?.onFailed("ad slot is off")
            return
        }
        // the slot's caps: [count] shows a day, [intervalMillis] apart
        val recorder = ImpressionRecorder.getRecorder()
        // A slot that has reached its count, or showed less than intervalMillis ago, fails before
        // any network is tried.
        if (recorder.getShowCount(adType, unit, null, null) >= config.count ||
            System.currentTimeMillis() - recorder.getShowTime(adType, unit, null, null) < config.intervalMillis) {
            listener?.onFailed("ad slot capped")
            return
        }
        placement = config.getVidOrDefault(unit)
        // A second attach starts the waterfall over.
        waterfall.clear()
        for (network in NETWORKS) {
            // Example: with format 1 and the Facebook bit (1 shl 1) set, code 11 is queued; with
            // IronSource (1 shl 10) set, code 101.
            if (config.adType and (1 shl network) != 0) waterfall.add(network * 10 + adType)
        }
        loadNext("no network for the slot")
    }

    private fun loadNext(lastError: String) {
        // After release the waterfall stops where it is and reports nothing.
        val context = this.context ?: return
        while (waterfall.isNotEmpty()) {
            val adapter = try {
                AdAdapterFactory.create(context, waterfall.poll())
            } catch (e: Exception) {
                null
            } ?: continue
            adapter.setUnitId(placement ?: "")
            adapter.callback = this
            adapter.load()
            // One adapter loads at a time; its onFailed resumes this loop.
            return
        }
        // Reached only when every network failed; the error is the last one seen.
        listener?.onFailed(lastError)
    }

    fun setListener(listener: AdLoadListener?) {
        this.listener = listener
    }

    /** True once an ad has been loaded for it. */
    fun isReady(): Boolean = ready

    override fun onLoaded(adapter: AdAdapter) {
        ready = true
        AdCacheManager.getInstance().putAd(unitId, adapter)
        listener?.onLoaded(adapter)
    }

    override fun onFailed(adapter: AdAdapter, error: String) {
        // Detached first, so the destroyed adapter reports nothing more to this request.
        adapter.callback = null
        AdCacheManager.getInstance().destroyAd(adapter)
        loadNext(error)
    }

    override fun onClicked(adapter: AdAdapter) {
        listener?.onClicked(adapter)
    }

    override fun onShown(adapter: AdAdapter) {
        // Each show counts toward the slot's cap checked in attach.
        ImpressionRecorder.getRecorder().recordShow(adType, unitId, null, null)
        listener?.onShown(adapter)
    }

    override fun onClosed(adapter: AdAdapter) {
        listener?.onClosed(adapter)
    }

    companion object {
        const val FORMAT_FULLSCREEN = 1

        /** The networks of a slot, in the order they are tried: Facebook, Vungle, AdColony, display.io, IronSource. */
        private val NETWORKS = intArrayOf(1, 6, 7, 8, 10)
    }
}
