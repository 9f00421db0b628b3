package com.pribelio.function.ad.config

import com.ad.config.ConfigProvider

/** The ad units of the app's scenes, from the remote ad config. */
object AdConfig {
    private const val EDITOR_SAVE_UNIT = "editor_save_unit"

    /**
     * Empty when the remote config has no value for this key.
     */
    fun editorSaveConfig(): String = ConfigProvider.getConfigValue(EDITOR_SAVE_UNIT) ?: ""
}
