package com.android.absbase.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Process

object ProcessUtils {
    /**
     * Throws when the process is not one of this app's own processes (its name does not start
     * with the package name).
     */
    @JvmStatic
    fun verify(context: Context) {
        // When the name cannot be found, the check passes without throwing.
        val name = getProcessName(context) ?: return
        if (!name.startsWith(context.packageName)) throw RuntimeException("foreign process: $name")
    }

    @JvmStatic
    fun getProcessName(context: Context): String? {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // runningAppProcesses can be null, and then null is returned.
        return am.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }?.processName
    }
}
