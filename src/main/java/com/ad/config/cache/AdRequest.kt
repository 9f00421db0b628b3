package com.ad.config.cache

import android.content.Context

/**
 * One request for an ad of a unit.
 */
class AdRequest(private var unitId: String?) {
    private var context: Context? = null
    private var listener: AdLoadListener? = null
    private var ready = false
    private var sceneName: String? = null
    private var requestTime = 0L

    fun setSceneName(sceneName: String): AdRequest {
        this.sceneName = sceneName
        return this
    }

    fun setContext(context: Context): AdRequest {
        attach(context)
        return this
    }

    fun setRequestTime(time: Long): AdRequest {
        requestTime = time
        return this
    }

    /** Drops the listener and context once the ad has been used. */
    fun release() {
        listener = null
        context = null
    }

    fun getUnitId(): String? = unitId

    fun attach(context: Context?) {
        this.context = context?.applicationContext
    }

    fun setListener(listener: AdLoadListener?) {
        this.listener = listener
    }

    /** True once an ad has been loaded for it. */
    fun isReady(): Boolean = ready
}
