package com.pribelio.ui

import com.pribelio.function.f.ThemeManager
import com.pribelio.function.online.OnlineEffect
import com.pribelio.plugins.theme.IThemePlugin

/** Loads a theme's plugin off the UI thread: a built-in plugin, or the downloaded theme's package. */
class ThemeRunnable(
    private val onlineEffect: OnlineEffect?,
    private val callback: ThemeSetup,
    private val themePlugin: IThemePlugin?
) : Runnable {
    override fun run() {
        // A given plugin wins over the online effect. With neither, the callback gets false at
        // once.
        when {
            themePlugin != null -> ThemeManager.loadThemePlugin(themePlugin, callback)
            onlineEffect != null -> ThemeManager.loadLocalPlugin(onlineEffect, callback)
            else -> callback.onResult(false)
        }
    }
}
