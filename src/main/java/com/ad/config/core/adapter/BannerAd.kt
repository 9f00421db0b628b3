/*
 * Lets this package name the cache's BannerAd without an import.
 */
package com.ad.config.core.adapter

typealias BannerAd = com.ad.config.cache.adapter.BannerAd
