/*
 * Keeps the first rule of a service's array as a JSON object and reads plain strings from it by
 * key.
 */
package com.ad.config.remote.parser

import org.json.JSONArray
import org.json.JSONObject

/**
 * A config of plain string values by key.
 */
class StringRules : RuleSet() {

    override fun createConfig(array: JSONArray): Rule {
        return ConfigParser().apply { parseJson(array) }
    }

    class ConfigParser : Rule() {
        private var values = JSONObject()

        override fun parseJson(jsonArray: JSONArray): JSONObject {
            values = super.parseJson(jsonArray)
            return values
        }

        /**
         * Null only for a missing key. A present value comes back as text through optString.
         */
        fun getString(key: String): String? = if (values.has(key)) values.optString(key) else null
    }
}
