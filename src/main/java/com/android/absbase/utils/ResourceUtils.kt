/*
 * Resource lookups through the application context that AppContext holds.
 */
package com.android.absbase.utils

import android.graphics.drawable.Drawable
import com.android.absbase.AppContext

/**
 * The application's resources by id.
 */
object ResourceUtils {
    @JvmStatic
    fun getString(id: Int): String = AppContext.context.getString(id)

    @JvmStatic
    fun getColor(id: Int): Int = AppContext.context.getColor(id)

    @JvmStatic
    fun getDrawable(id: Int): Drawable? = try {
        AppContext.context.getDrawable(id)
    } catch (e: Exception) {
        null
    }

    /**
     * Returns pixels at the current density, unrounded.
     */
    @JvmStatic
    fun getDimension(id: Int): Float = AppContext.context.resources.getDimension(id)
}
