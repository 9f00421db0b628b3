package com.ad.config.cache.instance

/**
 * A loaded ad as listeners see it: the network adapter that holds it.
 */
interface AdInstance
