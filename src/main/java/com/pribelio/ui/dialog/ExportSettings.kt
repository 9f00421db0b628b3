/*
 * Shows a list dialog of the three export resolutions and reports the tapped one to the listener
 * set with setThemeListener. show reads the cancelable flag and the listener when it builds the
 * dialog, so both setters must be called before show to take effect.
 */
package com.pribelio.ui.dialog

import android.app.Activity
import android.app.AlertDialog
import com.pribelio.R

/** Asks for the quality of the video to save. */
class ExportSettings(private val activity: Activity) {
    enum class Resolution(val label: String, val width: Int, val height: Int) {
        SD("480p", 854, 480),
        HD("720p", 1280, 720),
        FULL_HD("1080p", 1920, 1080)
    }

    interface ThemeListener {
        fun onQualitySelected(quality: Resolution)
    }

    private var cancelable = true
    private var listener: ThemeListener? = null

    fun setCancelable(cancelable: Boolean) {
        this.cancelable = cancelable
    }

    fun setThemeListener(listener: ThemeListener) {
        this.listener = listener
    }

    /**
     * The tapped index maps straight back into values, so the list order is the enum's declaration
     * order; with no listener set, a tap only closes the dialog.
     */
    fun show(): AlertDialog {
        val values = Resolution.values()
        return AlertDialog.Builder(activity)
            .setTitle(R.string.video_edit_save_quality)
            .setCancelable(cancelable)
            .setItems(values.map { it.label }.toTypedArray()) { _, which -> listener?.onQualitySelected(values[which]) }
            .show()
    }
}
