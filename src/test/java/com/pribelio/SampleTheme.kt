package com.pribelio

import java.io.File

/**
 * Builds the sample theme's plugin package (src/test/plugin: manifest and assets) with aapt, as a
 * theme maker would; its code is the test class com.pribelio.plugins.theme.ThemePlugin.
 */
object SampleTheme {
    /** [versions] is the theme's "sv", the app versions it supports. */
    fun build(apk: File, versions: String = "1-x"): File {
        val source = File(apk.parentFile, apk.name + ".src")
        File("src/test/plugin").copyRecursively(source, overwrite = true)
        val json = File(source, "assets/theme.json")
        json.writeText(json.readText().replace("\"sv\": \"1-x\"", "\"sv\": \"$versions\""))
        return aapt(source, "-A", "assets", apk)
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
        val output = aapt.inputStream.bufferedReader().readText()
        check(aapt.waitFor() == 0) { output }
        return apk
    }
}
