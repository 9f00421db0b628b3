/*
 * Screen size and dp conversion, read from the display metrics of AppContext's context or of a
 * given context.
 */
package com.android.absbase.utils

import android.content.Context
import android.util.TypedValue
import com.android.absbase.AppContext

object DisplayUtils {
    @JvmStatic
    fun getScreenWidth(): Int = AppContext.context.resources.displayMetrics.widthPixels

    @JvmStatic
    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    @JvmStatic
    fun getScreenHeight(): Int = AppContext.context.resources.displayMetrics.heightPixels

    @JvmStatic
    fun dpToPx(dp: Float): Int = dpToPx(AppContext.context, dp)

    /**
     * The result is truncated toward zero. For example, 10 dp at density 2.625 gives 26.25, which
     * becomes 26.
     */
    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()
}
