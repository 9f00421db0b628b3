package com.android.absbase.helper.log

import android.util.Log

/**
 * The base library's error log: messages and caught throwables go to the Android log.
 */
object ErrorLogger {
    private const val TAG = "ErrorLogger"

    @JvmStatic
    fun log(tag: String?, msg: String?) {
        // A null tag or message never reaches Log: TAG and an empty string are used instead.
        Log.e(tag ?: TAG, msg ?: "")
    }

    @JvmStatic
    fun log(e: Throwable?) {
        // The stack trace is logged with the message. A null throwable logs an empty line.
        Log.e(TAG, e?.message ?: "", e)
    }

    @JvmStatic
    fun logError(e: Throwable?) = log(e)

    @JvmStatic
    fun logThrowable(e: Throwable?) = log(e)

    @JvmStatic
    fun warn(tag: String?, msg: String?) {
        Log.w(tag ?: TAG, msg ?: "")
    }

    @JvmStatic
    fun debug(tag: String?, msg: String?) {
        Log.d(tag ?: TAG, msg ?: "")
    }
}
