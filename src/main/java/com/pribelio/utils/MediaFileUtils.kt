package com.pribelio.utils

/** Tells media files apart by their name's extension. */
object MediaFileUtils {
    private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "gif", "bmp", "webp", "svg", "heic")
    private val VIDEO_EXTENSIONS = setOf("mp4", "3gp", "mkv", "webm", "mov", "avi", "ts", "m4v")

    /**
     * A null path or a name without a dot gives "", which no set holds. The case is folded, so
     * "A.JPG" counts as an image.
     */
    private fun extension(path: String?) = path?.substringAfterLast('.', "")?.lowercase() ?: ""

    @JvmStatic
    fun isGif(path: String?) = extension(path) == "gif"

    @JvmStatic
    fun isSvg(path: String?) = extension(path) == "svg"

    @JvmStatic
    fun isPng(path: String?) = extension(path) == "png"

    /**
     * GIF, PNG and SVG names also pass as images.
     */
    @JvmStatic
    fun isImageFile(path: String?) = extension(path) in IMAGE_EXTENSIONS

    @JvmStatic
    fun isVideoFile(path: String?) = extension(path) in VIDEO_EXTENSIONS
}
