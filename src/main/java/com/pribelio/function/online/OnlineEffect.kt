package com.pribelio.function.online

import java.io.File
import java.security.MessageDigest

/**
 * An item of the online catalogue (a theme, font, song or sticker pack): its texts and images,
 * whether it is paid, a default or animated, where it downloads from, and the file it downloads
 * to in [dir], named by the MD5 of its URL.
 */
class OnlineEffect {
    var id: String = ""
    var title: String? = null
    var iconUrl: String? = null
    var coverUrl: String? = null
    var downloadUrl: String = ""
    var isPaid: Boolean = false
    var isDefault: Boolean = false
    var isAnimated: Boolean = false
    var isNew: Boolean = false
    /**
     * OnlineDataManager sets it after each list is read.
     */
    var dir: String = ""

    val fileName: String
        get() = md5Name(downloadUrl)

    val path: String
        get() = File(dir, fileName).path

    /** Whether the item ships with the app (its download address is an asset). */
    fun isBuiltIn(): Boolean = downloadUrl.startsWith(ASSETS)

    /** The asset of a built-in item, else the downloaded file. */
    fun localPath(): String = if (isBuiltIn()) downloadUrl.removePrefix(ASSETS) else path

    /**
     * Built-in items count as downloaded without any file.
     */
    fun isDownloaded(): Boolean = isBuiltIn() || File(path).exists()

    companion object {
        private const val ASSETS = "assets://"

        /** The MD5 of a URL, with the URL's file extension. */
        @JvmStatic
        fun md5Name(url: String): String = MessageDigest.getInstance("MD5").digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) } + url.substringAfterLast('/').substringBefore('?').let {
                // The extension comes from the last path segment with its query removed. For
                // example, ".../b.mp3?x=1" gives 32 hex digits plus ".mp3"; a segment without a
                // dot gives no extension.
                if (it.contains('.')) "." + it.substringAfterLast('.') else ""
            }
    }
}
