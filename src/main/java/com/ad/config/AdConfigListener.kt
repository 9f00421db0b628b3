package com.ad.config

/**
 * Told when a value of the ad framework's config changes.
 */
interface AdConfigListener {
    /**
     * Both the key and the value may be null.
     */
    fun onConfigUpdated(key: String?, value: Int?)
}
