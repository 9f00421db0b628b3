package com.ad.config.cache.adapter

/**
 * Base of every network adapter: one loaded ad of one network, cached under its unit id. Its type
 * code is network * 10 + format.
 */
abstract class AdAdapter {
    /** False once the ad can no longer be shown. */
    open val isValid: Boolean
        get() = true

    /** True while the ad is on screen. */
    var isShowing: Boolean = false
        protected set

    abstract fun getTypeCode(): Int

    fun getFormat(): Int = getTypeCode() % 10

    /** Takes the ad off its views. */
    open fun detach() {}

    /** Frees the network's ad object. */
    open fun dispose() {}
}
