package com.pribelio.utils

import android.graphics.Typeface
import android.widget.TextView

/** Gives texts the app's typeface. */
object TextStyler {
    /**
     * This is created once and shared by every view. Typeface.create falls back to the default
     * family when the device lacks this one.
     */
    private val typeface: Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

    fun applyTo(view: TextView) {
        view.typeface = typeface
    }

    fun applyToAll(vararg views: TextView) = views.forEach { applyTo(it) }
}
