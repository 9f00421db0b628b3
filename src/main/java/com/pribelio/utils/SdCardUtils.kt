package com.pribelio.utils

import android.os.Environment
import com.android.absbase.AppContext
import java.io.File

/**
 * The removable SD card, where the device has one.
 */
object SdCardUtils {
    /** The roots of the removable volumes (the app folders past the first, cut at Android/). */
    private fun sdCardRoots(): List<File> = AppContext.context.getExternalFilesDirs(null).drop(1).filterNotNull().map {
        // For example, "/storage/X/Android/data/p/files" becomes "/storage/X".
        File(it.absolutePath.substringBefore(File.separator + "Android" + File.separator))
    }

    @JvmStatic
    fun isOnSdCard(path: String?): Boolean = path != null && sdCardRoots().any { path.startsWith(it.absolutePath) }

    /**
     * This is false when no removable volume is listed.
     */
    @JvmStatic
    fun isSdCardMounted(): Boolean = sdCardRoots().any { Environment.getExternalStorageState(it) == Environment.MEDIA_MOUNTED }
}
