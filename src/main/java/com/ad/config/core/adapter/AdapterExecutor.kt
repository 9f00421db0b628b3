package com.ad.config.core.adapter

import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * A full-screen adapter: its ad is shown on a screen of its own, not bound into a layout. Its SDK
 * calls run on the main thread.
 */
interface AdapterExecutor {
    fun runOnMainThread(context: Context, runnable: Runnable) {
        // On the main thread it runs at once; from any other thread it is posted to run later.
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run() else Handler(Looper.getMainLooper()).post(runnable)
    }

    fun runWithContext(context: Context?, runnable: Runnable) {
        // Without a context nothing runs.
        runOnMainThread(context ?: return, runnable)
    }
}
