package com.android.absbase.utils

import android.os.Environment
import java.io.File

/**
 * DCIM_PATH is read once, when the object loads.
 */
object FileUtils {
    /** The shared camera folder's parent, DCIM. */
    @JvmField
    val DCIM_PATH: String = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).absolutePath

    /**
     * Null or empty paths are reported as absent without touching the file system.
     */
    @JvmStatic
    fun exists(path: String?): Boolean = !path.isNullOrEmpty() && File(path).exists()

    /**
     * Deletes a file, or a folder with everything in it.
     */
    @JvmStatic
    fun delete(file: File): Boolean = file.deleteRecursively()

    @JvmStatic
    fun deleteDir(path: String): Boolean = delete(File(path))

    /**
     * Copies a folder's contents into another folder, replacing files of the same name.
     */
    @JvmStatic
    fun copyDir(from: File, to: File): Boolean = from.copyRecursively(to, overwrite = true)
}
