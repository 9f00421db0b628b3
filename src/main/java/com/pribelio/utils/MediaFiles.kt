package com.pribelio.utils

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Names the files the app writes in the save folder. */
object MediaFiles {
    const val TYPE_IMAGE = 1
    const val TYPE_VIDEO = 3

    /** A new file in the save folder for [type]; null when the folder cannot be made. */
    fun getOutputFile(context: Context, type: Int, hidden: Boolean): File? {
        val dir = File(SaveDirSettings.path)
        if (!dir.isDirectory && !dir.mkdirs()) return null
        // The milliseconds keep two files made within the same second apart.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())
        // For example, a hidden video is named ".VID_<stamp>.mp4". Every type other than
        // TYPE_VIDEO gets a JPEG name.
        val name = (if (hidden) "." else "") + if (type == TYPE_VIDEO) "VID_$stamp.mp4" else "IMG_$stamp.jpg"
        return File(dir, name)
    }
}
