package com.pribelio.ui.dialog

import android.app.Activity
import android.app.AlertDialog

/** Yes/no dialogs of the editor. */
object DialogHelper {
    /** [desc] -1 shows no message. [onOk] runs on the positive button only. */
    fun showConfirmDialog(activity: Activity, title: Int, desc: Int, cancel: Int, ok: Int, onOk: () -> Unit): AlertDialog {
        // The negative button has no handler, so it only closes the dialog; onOk never runs on
        // cancel, back or an outside tap.
        val builder = AlertDialog.Builder(activity)
            .setTitle(title)
            .setNegativeButton(cancel, null)
            .setPositiveButton(ok) { _, _ -> onOk() }
        if (desc != -1) builder.setMessage(desc)
        return builder.show()
    }

    /**
     * Builds the same dialog as showConfirmDialog.
     */
    fun showConfirm(activity: Activity, title: Int, desc: Int, cancel: Int, ok: Int, onOk: () -> Unit): AlertDialog =
        showConfirmDialog(activity, title, desc, cancel, ok, onOk)
}
