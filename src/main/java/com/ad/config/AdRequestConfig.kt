/*
 * Mutable holder for ad request settings: network and app keys, size, retry and timeout values,
 * and layout and label options. String fields start empty or null, numbers start at zero, and the
 * remaining fields have fixed defaults. Three fields are private and have only setters here, so
 * this class never reads them back.
 */
package com.ad.config

class AdRequestConfig {
    var sdkKey: String? = ""
    var unitId: String? = ""
    var adWidth: Int = 0
    var adHeight: Int = 0
    var retryCount: Int = 0
    var timeout: Int = 0
    /**
     * Starts as null, unlike most string fields, which start as "".
     */
    var placementId: String? = null

    var admobAppId: String? = ""
    private var description: String? = ""
    private var analyticsAppKey: String? = ""
    var appId: String? = ""
    var networkAppId: String? = ""
    var mediationAppKey: String? = ""
    var networkAppKey: String? = ""

    var layoutType: Int = 0
    var showIcon: Boolean = true
    var iconSize: Int = 0
    private var badgeText: String? = ""
    var adChoicesUrl: String? = ""
    var privacyUrl: String? = ""
    var subtitle: String? = ""
    /**
     * maxLines, pageSize and cacheVersion are vals, so every instance has the same values.
     */
    val maxLines: Int = 4

    var adIcon: Int = 0
    val pageSize: Int = 10
    var appIcon: Int = 0
    val cacheVersion: Int = 11

    var autoPlay: Boolean = true
    var appName: String = ""
    var labelText: String = "Sponsored"

    var extraParams: String? = ""
    var trackingData: String? = ""

    fun setDescription(description: String?) {
        this.description = description
    }

    fun setAnalyticsAppKey(analyticsAppKey: String?) {
        this.analyticsAppKey = analyticsAppKey
    }

    fun setBadgeText(badgeText: String?) {
        this.badgeText = badgeText
    }

    companion object {
        /**
         * Example: create { unitId = "x"; timeout = 5 } returns a new config with those two values
         * set and every other field at its default.
         */
        inline fun create(body: AdRequestConfig.() -> Unit): AdRequestConfig {
            return AdRequestConfig().apply(body)
        }
    }
}
