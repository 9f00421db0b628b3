package com.pribelio.utils

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

/** Lets go of what a hidden editable view holds: its focus and the soft keyboard. */
object ViewRecycler {
    fun release(view: View) {
        // The keyboard is hidden through the window token whether or not the view had focus.
        if (view.hasFocus()) view.clearFocus()
        (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
