package com.pribelio

import android.content.Context
import com.pribelio.plugins.PluginLoader
import com.pribelio.plugins.theme.IThemePlugin
import java.io.File

/**
 * Builds the sample theme's plugin package (src/test/plugin: manifest and assets) with aapt, as a
 * theme maker would; its code is the test class com.pribelio.plugins.theme.ThemePlugin.
 */
object SampleTheme {
    /** [versions] is the theme's "sv", the app versions it supports; [music] the path of its song, if it has one. */
    fun build(apk: File, versions: String = "1-x", music: String? = null): File {
        // Each build edits its own copy beside the apk, leaving src/test/plugin as it is.
        val source = File(apk.parentFile, apk.name + ".src")
        File("src/test/plugin").copyRecursively(source, overwrite = true)
        val json = File(source, "assets/theme.json")
        val audio = if (music == null) "" else "\"audio\": {\"uri\": \"$music\"}, "
        // This relies on theme.json holding exactly "sv": "1-x"; otherwise neither the versions
        // nor the audio entry get written. The audio entry goes in front, with its own trailing
        // comma.
        json.writeText(json.readText().replace("\"sv\": \"1-x\"", "$audio\"sv\": \"$versions\""))
        return aapt(source, "-A", "assets", apk)
    }

    /** Builds the sample theme into [apk] and loads its plugin. */
    fun load(context: Context, apk: File, music: String? = null): IThemePlugin {
        val plugin = PluginLoader.loadPlugin(context, build(apk, music = music).path)!!
        return (plugin.instantiate("com.pribelio.plugins.theme.ThemePlugin") as IThemePlugin).apply {
            init(plugin.resources, "")
            load()
        }
    }

    /** Builds the sample sticker pack (src/test/stickers: drawables icon, sticker_1, sticker_2) with aapt. */
    fun buildStickers(apk: File): File {
        val source = File("src/test/stickers")
        return aapt(source, "-S", "res", apk)
    }

    /** Packages [source]'s manifest and its [folder] (assets with -A, resources with -S) into [apk]. */
    private fun aapt(source: File, flag: String, folder: String, apk: File): File {
        val aapt = ProcessBuilder("aapt", "package", "-f", "-M", File(source, "AndroidManifest.xml").path, flag, File(source, folder).path,
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path).redirectErrorStream(true).start()
        // With stderr merged into stdout, reading this one stream to the end drains everything
        // aapt prints, so waitFor cannot stall on a full pipe.
        val output = aapt.inputStream.bufferedReader().readText()
        // A failed build throws with aapt's whole output as the message.
        check(aapt.waitFor() == 0) { output }
        return apk
    }
}
