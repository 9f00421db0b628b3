package com.ad.config.cache

import com.ad.config.cache.model.AdInstance

/**
 * The steps of one ad request.
 */
interface AdLoadListener {
    fun onRequest()

    fun onLoaded(ad: AdInstance)

    fun onFailed(error: String)

    fun onFill(ad: AdInstance)

    fun onClick(ad: AdInstance)

    fun onShow(ad: AdInstance)
}
