package com.base.crypto.codec

import android.util.Base64

/**
 * The online config's wrapped body is Base64 text; this gives its UTF-8 content.
 */
object TextResolver {
    /**
     * Base64.decode throws IllegalArgumentException on malformed input, and nothing here catches
     * it.
     */
    @JvmStatic
    fun resolve(text: String): String = String(Base64.decode(text, Base64.DEFAULT), Charsets.UTF_8)
}
