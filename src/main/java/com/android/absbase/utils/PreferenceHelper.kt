package com.android.absbase.utils

/**
 * The app's default preferences file.
 */
object PreferenceHelper {
    /**
     * The same name gives the same shared SpHelper instance as other callers.
     */
    @JvmStatic
    fun getInstance(): SpHelper = SpHelper.getInstance("app_preferences")
}
