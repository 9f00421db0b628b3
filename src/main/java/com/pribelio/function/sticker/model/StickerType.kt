package com.pribelio.function.sticker.model

/** The kinds of sticker group; emoji groups get smaller, denser items. */
object StickerType {
    const val EMOJI = 1
    const val PICTURE = 2

    /**
     * Returns EMOJI, for callers that want a function instead of the constant.
     */
    fun emoji() = EMOJI
}
