package com.ad.config.util

/**
 * The second style of a slot. "-1" (the default) or a blank text means none.
 */
class Style2Type private constructor(val value: String) {
    companion object {
        fun parse(text: String): Style2Type? {
            val value = text.trim()
            // Example: " -1 " trims to "-1" and gives null.
            return if (value.isEmpty() || value == "-1") null else Style2Type(value)
        }
    }
}
