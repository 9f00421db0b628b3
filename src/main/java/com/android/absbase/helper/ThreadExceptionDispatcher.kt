package com.android.absbase.helper

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The handlers that hear of exceptions on the framework's threads.
 */
class ThreadExceptionDispatcher {
    private val handlers = CopyOnWriteArrayList<Handler>()

    interface Handler {
        fun onThreadEvent(t: Thread, e: Throwable)

        /** True when the handler has dealt with the exception. */
        fun onThreadCheck(t: Thread, e: Throwable): Boolean
    }

    fun addHandler(handler: Handler) {
        // A handler already added is ignored. The copy-on-write list can be iterated while others
        // register.
        handlers.addIfAbsent(handler)
    }

}
