package com.pribelio

import com.pribelio.prefs.AppTimeUtils

/**
 * The app's stored settings.
 */
object AppSettings {
    /**
     * Refers to the AppTimeUtils object itself, so its state is shared.
     */
    val timeUtils = AppTimeUtils
}
