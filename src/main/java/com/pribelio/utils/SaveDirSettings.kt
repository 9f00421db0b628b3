package com.pribelio.utils

import com.android.absbase.utils.FileUtils
import com.android.absbase.utils.PreferenceHelper
import java.io.File

/**
 * The folder that saved videos go to, DCIM/Camera until the user picks another.
 */
object SaveDirSettings {
    private const val KEY = "save_dir"

    /**
     * The default is built on every read and never stored, so it follows DCIM_PATH until a path is
     * set.
     */
    var path: String
        get() = PreferenceHelper.getInstance().getString(KEY, null) ?: FileUtils.DCIM_PATH + File.separator + "Camera"
        set(value) = PreferenceHelper.getInstance().putString(KEY, value)
}
