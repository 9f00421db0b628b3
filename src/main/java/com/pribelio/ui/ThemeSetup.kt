package com.pribelio.ui

import com.pribelio.function.f.ThemeManager
import com.pribelio.function.online.OnlineEffect
import com.pribelio.plugins.theme.IThemePlugin

/** Hands a loaded theme back to the editor, on its UI thread. */
class ThemeSetup(
    private val activity: VideoEditorActivity,
    private val onlineEffect: OnlineEffect?,
    private val themePlugin: IThemePlugin?
) : ThemeManager.LoadCallback {
    override fun onResult(result: Boolean) {
        // A given plugin is used as it is. Otherwise the plugin is looked up for the effect and
        // can be null.
        val plugin = themePlugin ?: onlineEffect?.let { ThemeManager.getThemePlugin(it) }
        // ThemeRunnable runs off the UI thread, so the editor is updated back on its UI thread.
        activity.runOnUiThread { activity.onThemeLoaded(onlineEffect, plugin, result) }
    }
}
