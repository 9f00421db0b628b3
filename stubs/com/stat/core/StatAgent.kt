// Stand-in for the analytics SDK's entry point (com.stat.core), which no registry serves: it keeps
// the channels it was started with, and its debug flag is the one the events read.
package com.stat.core

import android.content.Context
import com.statagent.core.event.StatSettings

object StatAgent {
    /** Channel id to app key of each init. */
    @JvmStatic
    val channels = LinkedHashMap<Int, String>()

    @JvmStatic
    fun setDebug(debug: Boolean) {
        StatSettings.debug = debug
    }

    @JvmStatic
    fun init(context: Context, channel: Int, appKey: String, autoSession: Boolean, debug: Boolean, reportCrash: Boolean) {
        channels[channel] = appKey
    }
}
