/*
 * Keeps the string-rule parser for config service 11 current. Each update replaces it, and
 * getConfigValue returns null while the parser is null.
 */
package com.ad.config

import com.ad.config.remote.ConfigService
import com.ad.config.remote.parser.StringRules

object ConfigProvider : ConfigService.ConfigListener {
    private var serviceId = 11
    private var provider: StringRules.ConfigParser? = null

    fun register() {
        ConfigService.instance.register(serviceId, this)
        // Loading at once makes values available before the first update arrives.
        onConfigUpdated()
    }

    override fun onConfigUpdated() {
        provider = ConfigService.instance.getConfig(serviceId, StringRules::class.java) as StringRules.ConfigParser?
    }

    fun getConfigValue(key: String): String? {
        return provider?.getString(key)
    }
}
