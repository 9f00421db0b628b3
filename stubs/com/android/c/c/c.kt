// Stand-in for the Play install-referrer client, under the names the app calls: c = the client
// (c(context).c() builds it; c(listener) connects, c() is ready, m() reads the referrer, n()
// ends), m = the state listener, F = the referrer details. There is no store on this host, so the
// service answers "not supported" (2) unless an install referrer has been given to [store].
package com.android.c.c

import android.content.Context

class c private constructor() {
    private var ready = false

    fun c(listener: m) {
        val details = store
        ready = details != null
        listener.c(if (details != null) 0 else 2)
    }

    fun c(): Boolean = ready

    fun m(): F = store ?: throw IllegalStateException("not connected")

    fun n() {
        ready = false
    }

    class Builder internal constructor() {
        fun c(): c = com.android.c.c.c()
    }

    companion object {
        /** What the store would report of this install, or null where there is no store. */
        @JvmStatic
        var store: F? = null

        @JvmStatic
        fun c(context: Context): Builder = Builder()
    }
}
