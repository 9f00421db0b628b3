package com.pribelio.function.font

import android.widget.ImageView
import com.pribelio.function.online.OnlineEffect
import com.pribelio.utils.ImageLoader

/**
 * The text fonts.
 */
object FontRepository {
    /** Shows the font's preview icon. */
    @JvmStatic
    fun loadIcon(font: OnlineEffect, view: ImageView) {
        ImageLoader.load(font.iconUrl, view)
    }
}
