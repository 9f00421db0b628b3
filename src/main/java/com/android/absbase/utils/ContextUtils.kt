package com.android.absbase.utils

import android.content.Context

/**
 * A missing applicationInfo counts as not enabled.
 */
object ContextUtils {
    /**
     * Whether the package of the context is enabled on the device.
     */
    @JvmStatic
    fun isEnabled(context: Context): Boolean = context.applicationInfo?.enabled ?: false
}
