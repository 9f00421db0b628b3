/*
 * Parses a JSON array into a ReplaceSkuConfig through the inherited RuleSet/Rule parsing. Scalar
 * settings are read from the object that super.parseJson returns, each with a default. The "skus"
 * object becomes a map from each of its keys to a SkuConfig built from that entry's short field
 * names.
 */
package com.ad.config.remote.parser

import org.json.JSONArray
import org.json.JSONObject

class ReplaceSkuConfigParser : RuleSet() {

    override fun createConfig(array: JSONArray): Rule {
        return parseConfig(array)
    }

    protected fun parseConfig(jsonArray: JSONArray): ReplaceSkuConfig {
        return ReplaceSkuConfig.create(jsonArray)
    }

    /**
     * Filled from the short JSON names: rsku, title, desc, ntitle, ndesc and dprice, in this
     * order. Any name that is missing becomes "".
     */
    data class SkuConfig(
        val replaceSku: String,
        val title: String,
        val desc: String,
        val notifyTitle: String,
        val notifyDesc: String,
        val price: String
    )

    class ReplaceSkuConfig : Rule() {

        /**
         * Defaults to 1, so a config with no "switch" key is enabled.
         */
        private var enabledSwitch = 1

        var style = -1
            private set

        var bi = ""
            private set

        var bv = ""
            private set

        var desc = ""
            private set

        var bby = -1
            private set

        /**
         * Only entries whose value is a JSON object are added. A later key with the same name
         * overwrites an earlier one.
         */
        var skus = hashMapOf<String, SkuConfig>()
            private set

        val isEnabled: Boolean
            get() = enabledSwitch == 1

        override fun parseJson(jsonArray: JSONArray): JSONObject {
            val jsonObject = super.parseJson(jsonArray)
            enabledSwitch = jsonObject.optInt("switch", 1)
            this.style = jsonObject.optInt("style", -1)
            this.bi = jsonObject.optString("bi", "")
            this.bv = jsonObject.optString("bv", "")
            this.desc = jsonObject.optString("desc", "")
            this.bby = jsonObject.optInt("bby", -1)

            // If "skus" is missing or is not an object, the map is left as it was.
            jsonObject.optJSONObject("skus")?.let {
                val keys = it.keys()
                while (keys.hasNext()) {
                    val key: String = keys.next()
                    // optJSONObject returns null for values that are not objects, and such entries
                    // are then skipped.
                    val value = it.optJSONObject(key)
                    val config = value?.let { valueObject ->
                        val rsku = valueObject.optString("rsku", "")
                        val title = valueObject.optString("title", "")
                        val desc = valueObject.optString("desc", "")
                        val ntitle = valueObject.optString("ntitle", "")
                        val ndesc = valueObject.optString("ndesc", "")
                        val dprice = valueObject.optString("dprice", "")
                        return@let SkuConfig(rsku, title, desc, ntitle, ndesc, dprice)
                    }
                    config?.let {
                        skus[key] = config
                    }
                }
            }
            return jsonObject
        }

        companion object ReplaceSkuConfigFactory {
            fun create(jsonObject: JSONArray): ReplaceSkuConfig {
                val replaceSkuConfig = ReplaceSkuConfig()
                replaceSkuConfig.parseJson(jsonObject)
                return replaceSkuConfig
            }
        }
    }
}
