// Stand-in for the keep-alive daemon library (com.daemon.core), which no registry serves and which
// restarts the app from a second process on a phone. Here it only records what it was asked to run.
package com.daemon.core

import android.content.Context

object DaemonLauncher {
    /** The AdditionalInterface class name of the last start, or null. */
    @JvmStatic
    var additionalClass: String? = null
        private set

    @JvmStatic
    fun start(context: Context, packageName: String, additionalClass: String) {
        this.additionalClass = additionalClass
    }
}
