/*
 * Builds a server URL by resolving the stored pattern through TextResolver, then formatting it
 * with a fixed app id and the given suffix.
 */
package com.pribelio.function.online

import com.ad.config.util.TextResolver

object ServerUrlBuilder {

    private val urlFormat = "aHR0cDovL3d3dy5hbGxpbmFpLmdsb2JhbDoyMzQ1Ni8lcy8lcw=="

    fun buildUrl(urlSuffix: String): String {
        val format = TextResolver.resolve(urlFormat)
        return format.format("YOUR_APP_ID", urlSuffix)
    }
}
