/*
 * Shows a dialog holding a single-line EditText prefilled with text, with the cursor at its end.
 * The positive button passes the edited text and the caller's tag to the listener. The negative
 * button and a cancel by back press or outside touch both call onCancel.
 */
package com.pribelio.ui.dialog

import android.app.Activity
import android.app.AlertDialog
import android.widget.EditText
import com.pribelio.R

/** Asks for one line of text; the caller's tag comes back with the answer. */
class TextInputDialog {
    interface Listener {
        fun onCancel()

        fun onTextInput(text: String, tag: Any?)
    }

    fun show(activity: Activity, text: String, listener: Listener, tag: Any?): AlertDialog {
        val input = EditText(activity).apply {
            setText(text)
            setSingleLine()
            setSelection(text.length)
        }
        return AlertDialog.Builder(activity)
            .setView(input)
            .setNegativeButton(R.string.video_edit_dialog_btn_cancel) { _, _ -> listener.onCancel() }
            .setPositiveButton(R.string.video_edit_dialog_btn_yes) { _, _ -> listener.onTextInput(input.text.toString(), tag) }
            .setOnCancelListener { listener.onCancel() }
            .show()
    }
}
