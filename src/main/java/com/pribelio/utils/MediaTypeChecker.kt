package com.pribelio.utils

/**
 * Media types of picked items (the codes MediaThumbnailLoader gives: 0 image, 1 GIF, 2 PNG,
 * 3 SVG, 4 video) and the layers of the editor's beans, which continue those codes.
 */
object MediaTypeChecker {
    object EffectType {
        const val IMAGE = 0
        const val GIF = 1
        const val PNG = 2
        const val SVG = 3
        const val VIDEO = 4
        const val AUDIO = 5
        const val TEXT = 6
        const val STICKER = 7
        const val COLOR = 8
        const val EFFECT = 9

        fun defaultLayer() = IMAGE
        fun imageType() = IMAGE
        fun gifType() = GIF
        /**
         * Overlays share the PNG code, so isPhoto is true for them.
         */
        fun overlayType() = PNG
        fun videoType() = VIDEO
        fun musicType() = AUDIO
        fun textType() = TEXT
        fun stickerType() = STICKER

        fun isVideo(type: Int) = type == VIDEO
        /**
         * Photos are codes 0 to 3: image, GIF, PNG and SVG. Any new photo-like code must stay
         * inside this range, and any other code outside it.
         */
        fun isPhoto(type: Int) = type in IMAGE..SVG
    }

    fun videoType() = EffectType.VIDEO
    fun musicType() = EffectType.AUDIO
    fun textType() = EffectType.TEXT
    fun effectType() = EffectType.EFFECT

    /**
     * Any code from IMAGE to SVG counts, not only IMAGE.
     */
    fun isImage(type: Int) = EffectType.isPhoto(type)
    fun isVideo(type: Int) = EffectType.isVideo(type)
    fun isVideo(path: String?) = MediaFileUtils.isVideoFile(path)
}
