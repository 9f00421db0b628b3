package com.ad.config.cache.model

/**
 * A loaded ad as listeners see it: its unit id and the network's ad object.
 */
class AdInstance(val unitId: String, val ad: Any?)
