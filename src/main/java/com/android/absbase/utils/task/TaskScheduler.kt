package com.android.absbase.utils.task

import com.android.absbase.utils.ThreadUtils

/**
 * Delayed tasks of the app, run on the main thread.
 */
object TaskScheduler {
    @JvmStatic
    fun postDelayed(runnable: Runnable, delayMillis: Int) {
        // Int milliseconds are widened to long, so the longest delay is about 24.8 days.
        ThreadUtils.postDelayed(runnable, delayMillis.toLong())
    }
}
