/*
 * Drives one pack tab through a download. onStart swaps the download button for a progress ring,
 * onProgress moves the ring, and onSuccess or onError ends the download. The downloading flag,
 * which DownloadAction checks, keeps taps from starting a second download meanwhile.
 */
package com.pribelio.ui

import android.app.Activity
import android.graphics.BitmapFactory
import android.view.View
import com.android.absbase.utils.ToastUtils
import com.pribelio.R
import com.pribelio.function.online.OnlineDataSource
import com.pribelio.function.sticker.StickerManager

/**
 * Follows the download of a sticker pack on its tab: the progress ring while it loads, then the
 * tab becomes a normal pack tab that opens [key] through [tabListener].
 */
class DownloadClickListener(
    private val activity: Activity,
    private val holder: ItemHolder,
    private val item: StickerManager.Item,
    private val key: String,
    private val tabListener: View.OnClickListener
) : OnlineDataSource.DownloadCallback {
    var downloading = false
        private set

    override fun onStart() {
        downloading = true
        holder.downloadView?.visibility = View.GONE
        holder.progressContainer?.visibility = View.VISIBLE
        // The ring's scale runs from 0 to 100.
        holder.progressBar?.setMaxProgress(100)
        holder.progressBar?.setProgress(0)
    }

    override fun onProgress(progress: Int) {
        holder.progressBar?.setProgress(progress)
    }

    override fun onSuccess() {
        downloading = false
        holder.progressContainer?.visibility = View.GONE
        holder.maskView?.visibility = View.GONE
        StickerManager.instance.getPackForItem(item)?.let { pack ->
            val icon = pack.iconResId()
            // The pack's icon replaces the tab image only when its resource id is nonzero.
            if (icon != null && icon != 0) holder.setImageBitmap(BitmapFactory.decodeResource(pack.resources(), icon))
        }
        holder.tag = key
        // The tab's click handler changes to tabListener, so later taps open the pack instead of
        // downloading again.
        holder.setOnClickListener(tabListener)
    }

    override fun onError() {
        downloading = false
        holder.progressContainer?.visibility = View.GONE
        // The download button returns so the user can try again.
        holder.downloadView?.visibility = View.VISIBLE
        ToastUtils.show(activity.getString(R.string.download_error_tips))
    }
}
