/*
 * Gives this package short names for the framework's adapter, executor, banner and native-ad
 * types.
 */
package com.ads.sdk.core.adapter

typealias AdViewDecorator = com.ad.config.cache.adapter.AdViewDecorator
typealias AdapterExecutor = com.ad.config.core.adapter.AdapterExecutor
typealias BannerAd = com.ad.config.cache.adapter.BannerAd
typealias AdAdapter = com.ad.config.cache.adapter.AdAdapter
