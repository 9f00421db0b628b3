package com.android.absbase.helper

import android.content.Context

/**
 * Installs itself as the default uncaught-exception handler; its callback sees each crash before
 * the previous handler does.
 */
class CrashHandlerManager private constructor() : Thread.UncaughtExceptionHandler {
    private var previous: Thread.UncaughtExceptionHandler? = null
    private var callback: Callback? = null

    interface Callback {
        /** True when the crash has been dealt with and the previous handler is not needed. */
        fun onCrash(t: Thread, ex: Throwable): Boolean

        fun onSilentCrash(t: Thread, ex: Throwable): Boolean
    }

    fun install() {
        val current = Thread.getDefaultUncaughtExceptionHandler()
        // The identity check stops a second install() from making this its own previous handler,
        // which would recurse forever.
        if (current !== this) {
            previous = current
            Thread.setDefaultUncaughtExceptionHandler(this)
        }
    }

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        // A null callback or false from onCrash passes the crash on. onSilentCrash is never called
        // here.
        if (callback?.onCrash(t, e) != true) previous?.uncaughtException(t, e)
    }

    companion object {
        private val manager = CrashHandlerManager()

        @JvmStatic
        fun getInstance(context: Context): CrashHandlerManager = manager
    }
}
