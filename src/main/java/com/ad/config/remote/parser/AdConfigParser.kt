/*
 * Turns a JSON array of ad settings into an AdConfig through the inherited RuleSet/Rule parsing.
 * parseJson takes the JSONObject that super.parseJson returns and copies each field into private
 * state, filling a default for any key that is absent. Read-only properties then expose derived
 * values, such as minute settings converted to milliseconds, the enable flag and the parsed style
 * lists.
 */
package com.ad.config.remote.parser

import com.ad.config.cache.CRangeChecker
import com.ad.config.util.Style2Type
import com.ad.config.util.ValueParser
import com.ad.config.model.type.AdTypes
import org.json.JSONArray
import org.json.JSONObject

class AdConfigParser : RuleSet() {

    override fun createConfig(array: JSONArray): Rule {
        return parseConfig(array)
    }

    protected fun parseConfig(jsonArray: JSONArray): AdConfig {
        return AdConfig.create(jsonArray)
    }

    open class AdConfig : Rule() {

        /**
         * When this is -1 (no "crange" key), resolveType keeps the parsed ctype.
         */
        private var cRange: Int = 0
        private var switchValue = 0
        private var udelay: Int = -1
        private var delay: Int = -1
        private var interval = 0
        private var style2 = ""

        var adType: Int = 0
            private set

        var count: Int = 0
            private set

        var ctype: Int = 0
            private set

        var extra = 0f
            private set

        private var vid: String? = null

        protected var style: String = ""

        protected var styleList : ArrayList<Int>? = null

        private var style2Type: Style2Type? = null

        val isEnabled: Boolean
            get() = switchValue == 1

        val intervalMillis: Long
            get() = interval * 60_000L

        /**
         * A value of -1 means unset and gives 48 hours (172,800,000 ms). For example, delay 5
         * gives 300,000 ms.
         */
        val delayMillis: Long
            get() = if (delay == -1) 48 * 60 * 60_000L else delay * 60_000L

        val udelayMillis: Long
            get() = if (udelay == -1) 48 * 60 * 60_000L else udelay * 60_000L

        val style2Value: String
            get() = style2Type?.value ?: "-1"

        fun getVidOrDefault(defaultVid: String?): String? {
            // A null, empty or whitespace-only vid falls back to the default.
            return if (vid.isNullOrBlank()) defaultVid else vid!!
        }

        fun resolveType(rangeValue: Int): Int {
            if (cRange != -1) {
                // This overwrites ctype, so later reads of ctype return the resolved value, which
                // is 5 in range and 2 otherwise.
                ctype = if (CRangeChecker.isInRange(rangeValue, cRange)) {
                    5
                } else {
                    2
                }
            }
            return ctype
        }

        override fun parseJson(jsonArray: JSONArray): JSONObject {
            val jsonObject = super.parseJson(jsonArray)
            delay = jsonObject.optInt("delay", -1)
            udelay = jsonObject.optInt("udelay", -1)
            switchValue = jsonObject.optInt("switch", 0)
            this.style = jsonObject.optString("style", "0")
            this.style2 = jsonObject.optString("style2", "-1")

            this.interval = jsonObject.optInt("interval", 0)
            this.count = jsonObject.optInt("count", 1)
            this.vid = jsonObject.optString("vid", null)
            // Trims spaces and any control characters at or below ' ' from both ends.
            this.vid = this.vid?.trim { it <= ' ' }

            this.ctype = jsonObject.optInt("ctype", 5)
            this.cRange = jsonObject.optInt("crange", -1)

            this.extra = jsonObject.optDouble("extra", 0.0).toFloat()

            val atype2 = jsonObject.optString("atype2", null)
            // 502 is kept whenever "atype2" is absent.
            adType = 502
            if (atype2 != null) {
                adType = AdTypes.fromNames(ValueParser.split(atype2))
            }
            // 解析 style
            val list = ValueParser.split(style)
            styleList = ArrayList()
            for (styleStr in list) {
                var v = 0
                try {
                    // An entry that is not an integer is stored as 0, so styleList keeps one
                    // element per split token.
                    v = styleStr.toInt()
                } catch (ignore: Exception) {
                }
                styleList?.add(v)
            }
            style2Type = Style2Type.parse(style2)
            return jsonObject
        }

        companion object AdConfigFactory {
            fun create(jsonArray: JSONArray): AdConfig {
                val adConfig = AdConfig()
                adConfig.parseJson(jsonArray)
                return adConfig
            }
        }
    }
}
