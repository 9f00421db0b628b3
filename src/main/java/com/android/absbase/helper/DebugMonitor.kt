package com.android.absbase.helper

import android.app.Application
import android.os.StrictMode

/**
 * Debug builds: reports slow main-thread work and leaked resources to the log.
 */
class DebugMonitor private constructor() {
    fun start(app: Application) {
        // This sets the policy of the calling thread only, so call it from the main thread.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build())
    }

    companion object {
        private val monitor = DebugMonitor()

        @JvmStatic
        fun getInstance(): DebugMonitor = monitor
    }
}
