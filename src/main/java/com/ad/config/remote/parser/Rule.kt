package com.ad.config.remote.parser

import org.json.JSONArray
import org.json.JSONObject

/**
 * One parsed config: of the service's rules, the first one applies.
 */
open class Rule {
    open fun parseJson(jsonArray: JSONArray): JSONObject {
        // An empty array gives an empty object, so callers need no null check.
        return jsonArray.optJSONObject(0) ?: JSONObject()
    }
}
