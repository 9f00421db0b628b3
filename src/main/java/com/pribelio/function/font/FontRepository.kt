package com.pribelio.function.font

import android.widget.ImageView
import com.pribelio.function.online.OnlineDataManager
import com.pribelio.function.online.OnlineDataSource
import com.pribelio.function.online.OnlineEffect
import java.io.File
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

    /** Fonts whose file arrived in this run. */
    private val downloaded = HashSet<String>()

    /** The text fonts of the catalogue. */
    fun getFonts(): List<OnlineEffect> = OnlineDataManager.getInstance().getEffects(OnlineDataManager.FONT)

    /** The name a downloaded font is applied by: its file name in the font folder. */
    fun getFontName(font: OnlineEffect): String = font.fileName

    fun hasFontFile(font: OnlineEffect): Boolean = File(font.path).isFile

    /**
     * Needs both: downloaded in this run, and the file still present.
     */
    fun isCached(font: OnlineEffect): Boolean = font.id in downloaded && hasFontFile(font)

    fun download(font: OnlineEffect, callback: OnlineDataSource.DownloadCallback) {
        // Delegates every callback except onSuccess, which records the font first, so isCached is
        // already true when the caller hears of success.
        OnlineDataSource.download(font, object : OnlineDataSource.DownloadCallback by callback {
            override fun onSuccess() {
                downloaded.add(font.id)
                callback.onSuccess()
            }
        })
    }
}
