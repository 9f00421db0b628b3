package com.ad.config.cache

/**
 * A cached object held by reference, so the cache entry can be released without the object.
 */
class Wrapper(value: Any?) {
    var value: Any? = value
        private set

    /**
     * Drops only the reference; the object itself is not destroyed here.
     */
    fun release() {
        value = null
    }
}
