package com.pribelio.ui

import android.view.View
import com.pribelio.function.sticker.StickerManager

/** Starts the download of a sticker pack when its tab is tapped, once. */
class DownloadAction(
    private val holder: ItemHolder,
    private val item: StickerManager.Item,
    private val listener: DownloadClickListener
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // A tap while the pack loads is ignored, so the pack is not fetched twice.
        if (listener.downloading) return
        holder.newFlagView?.visibility = View.GONE
        StickerManager.instance.download(item, listener)
    }
}
