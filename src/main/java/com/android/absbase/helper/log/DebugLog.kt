package com.android.absbase.helper.log

import android.util.Log

/**
 * Debug output to the Android log, off until enabled.
 */
object DebugLog {
    @JvmStatic
    var isEnabled = false
        private set

    @JvmStatic
    fun setEnabled(enabled: Boolean) {
        isEnabled = enabled
    }

    @JvmStatic
    fun d(tag: String, msg: String) {
        // Messages are dropped while disabled; enabling later does not replay them.
        if (isEnabled) Log.d(tag, msg)
    }
}
