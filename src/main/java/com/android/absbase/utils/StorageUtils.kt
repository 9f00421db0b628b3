package com.android.absbase.utils

import android.content.Context
import java.io.File

object StorageUtils {
    /**
     * The app's folder of that name on external storage, or in internal storage when
     * [internal] is true or no external storage is there; it is created if missing.
     */
    @JvmStatic
    @JvmOverloads
    fun getDirPath(context: Context, name: String, internal: Boolean = false): String {
        // Without external storage the internal files directory is used, as with internal = true.
        val base = if (internal) context.filesDir else context.getExternalFilesDir(null) ?: context.filesDir
        val dir = File(base, name)
        dir.mkdirs()
        return dir.absolutePath
    }
}
