package com.android.absbase.utils

import android.content.pm.ApplicationInfo
import com.android.absbase.AppContext

object DebugUtils {
    /**
     * Whether the app is a debuggable build.
     */
    @JvmStatic
    fun isDebug(): Boolean = AppContext.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    /**
     * This gives the same answer as isDebug; there is no separate switch.
     */
    @JvmStatic
    fun isDebugEnabled(): Boolean = isDebug()
}
