package com.ad.config.util

/**
 * Hands a config text back as it is given.
 */
object TextResolver {
    /**
     * The same text comes back, even when it is blank.
     */
    @JvmStatic
    fun resolve(text: String): String = text
}
