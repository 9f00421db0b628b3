package com.ad.config.util

object ValueParser {
    /**
     * A comma-separated list, each item trimmed, empty items dropped.
     */
    fun split(value: String): List<String> {
        // Example: " a, ,b " gives [a, b].
        return value.split(",").map { it.trim() }.filter { it.isNotEmpty() }
    }
}
