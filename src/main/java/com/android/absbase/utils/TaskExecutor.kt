/*
 * Schedules work by thread type. THREAD_UI work runs on the main looper, and any other type runs
 * on a shared cached thread pool.
 */
package com.android.absbase.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/** Runs work after a delay on the main thread ([THREAD_UI]) or on a background thread. */
object TaskExecutor {
    const val THREAD_UI = 1
    private val main = Handler(Looper.getMainLooper())
    private val background = Executors.newCachedThreadPool()

    fun execute(runnable: Runnable, delayMillis: Long, threadType: Int) {
        val task = if (threadType == THREAD_UI) runnable else Runnable { background.execute(runnable) }
        // Background work with no delay goes to the pool at once. Any other case waits on the main
        // handler. For example, 500 ms background work waits 500 ms there and then moves to the
        // pool, and UI work is posted even at zero delay.
        if (delayMillis <= 0 && threadType != THREAD_UI) task.run() else main.postDelayed(task, delayMillis)
    }

    fun runDelayed(runnable: Runnable, delayMillis: Long, threadType: Int) = execute(runnable, delayMillis, threadType)

    fun execute(block: () -> Unit, delayMillis: Long, threadType: Int) = execute(Runnable(block), delayMillis, threadType)
}
