/*
 * Fixed settings: isEnabled always returns false and getValue always returns null.
 */
package com.ad.config

open class AdSdkSettings {

    companion object {

        @JvmStatic
        fun isEnabled(): Boolean {
            return false
        }

        fun getValue(key: String): String? {
            return null
        }
    }
}
