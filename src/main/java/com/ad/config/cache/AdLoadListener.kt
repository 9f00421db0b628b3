package com.ad.config.cache

import com.ad.config.cache.instance.AdInstance

/**
 * The steps of one ad request: requested, loaded (filled) or failed, then clicked, shown and
 * closed.
 */
interface AdLoadListener {
    /**
     * Every step has an empty default, so a listener overrides only the steps it needs.
     */
    fun onRequest() {}

    fun onLoaded(ad: AdInstance) {}

    fun onFailed(error: String) {}

    fun onClicked(ad: AdInstance) {}

    fun onShown(ad: AdInstance) {}

    fun onClosed(ad: AdInstance) {}
}
