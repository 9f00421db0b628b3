package com.ad.config.cache.adapter.facebook

/** The Facebook adapters' helper. */
typealias FacebookHelper = com.ads.facebook.FacebookUtils
