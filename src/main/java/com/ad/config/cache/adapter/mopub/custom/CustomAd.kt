package com.ad.config.cache.adapter.mopub.custom

/**
 * A MoPub custom-event ad, which the app has none of.
 */
abstract class CustomAd {
    /**
     * Each custom ad frees its own resources here.
     */
    abstract fun destroy()
}
