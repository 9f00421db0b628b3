package com.ad.config.cache

import android.content.Context

/**
 * One request for an ad of a unit.
 */
class AdRequest(private var unitId: String?) {
    private var context: Context? = null
    private var listener: AdLoadListener? = null
    private var ready = false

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
