/*
 * Shows short-duration toasts. The one-argument form uses AppContext's context.
 */
package com.android.absbase.utils

import android.content.Context
import android.widget.Toast
import com.android.absbase.AppContext

/** Short toasts. */
class ToastUtils {
    companion object {
        fun show(context: Context, text: String) {
            // Toast.makeText needs a Looper on the calling thread.
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
        }

        fun show(text: String) = show(AppContext.context, text)
    }
}
