package com.pribelio.utils

import com.android.absbase.AppContext

/**
 * Unmounted volumes can appear as null entries in getExternalFilesDirs, and they still count
 * toward the size.
 */
object DeviceUtils {
    /**
     * Whether the device has a removable volume besides its own storage.
     */
    @JvmStatic
    fun supportsExternalSdCard(): Boolean = AppContext.context.getExternalFilesDirs(null).size > 1
}
