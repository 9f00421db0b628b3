package com.android.absbase.daemon

import android.content.Context

/**
 * Work that the keep-alive daemon runs in its own process.
 */
interface AdditionalInterface {
    /**
     * Implementations receive the Context of the process the daemon runs in.
     */
    fun checkAdditional(context: Context)

    fun additional(context: Context)
}
