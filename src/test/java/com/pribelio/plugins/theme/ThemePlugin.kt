/*
 * Implements IThemePlugin over a plugin package's Resources. init must run first: it keeps the
 * resources and parses assets/theme.json into a ThemeConfig, and until then the getters fall back
 * to empty strings, false or null. load builds a Style for each of head, transition and tail by
 * loading the part's frames and pairing them with per-frame durations in a DynamicImage. The style
 * getters return what load stored. load reports success only if every part either is absent or has
 * all its frames.
 */
package com.pribelio.plugins.theme

import android.content.res.Resources
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.pribelio.function.f.DynamicImage
import com.pribelio.plugins.ResourceUtils
import org.json.JSONObject

/**
 * A theme as a downloaded plugin package carries it, for runs and tests: the package is an
 * aapt-built APK (src/test/plugin) with assets/theme.json and the frames it names, and this class,
 * the one PluginLoader instantiates by name, builds the theme's styles from them.
 */
class ThemePlugin : IThemePlugin {
    /**
     * Null until init succeeds; it is used to load every bitmap and drawable.
     */
    private var res: Resources? = null
    private var config: ThemeConfig? = null
    /**
     * Slots are indexed directly by the type passed to load(type); load() fills indices 1 to 3.
     */
    private val styles = arrayOfNulls<Style>(4)
    /**
     * Set only by load(), to whether every type loaded.
     */
    private var loaded = false

    override fun init(sysresources: Resources?, path: String?): Boolean {
        // Null resources return false and leave config untouched.
        res = sysresources ?: return false
        // A missing theme.json or malformed JSON throws instead of returning false.
        config = ThemeConfig.parse(JSONObject(sysresources.assets.open("theme.json").bufferedReader().readText()))
        return true
    }

    /**
     * Destroys each style that was built; empty slots are skipped.
     */
    override fun destroy() = styles.forEach { it?.destroy() }
    override fun getName(): String = config?.name ?: ""
    override fun getPackageName(): String = config?.packageName ?: ""
    /**
     * Ranges are inclusive: with [3,5] and [7,7], versions 5 and 7 pass and 6 fails. A null config
     * gives false.
     */
    override fun support(version: Int) = config?.supportVersionRange?.any { version >= it[0] && version <= it[1] } ?: false
    override fun needBuy() = config?.needBuy ?: false
    override fun isLoaded() = loaded

    override fun load(): Boolean {
        // all stops at the first failing type, so later styles are not built on a failure.
        loaded = (1..3).all { load(it) }
        return loaded
    }

    override fun load(type: Int): Boolean {
        val part = when (type) {
            IThemePlugin.STYLE_HEAD -> config?.head
            IThemePlugin.STYLE_TRANSITION -> config?.transition
            else -> config?.tail
        } ?: return true
        // Each frame name is joined to the part's imgDir before loading.
        val bitmaps = part.imgs.map { ResourceUtils.loadBitmap(res, ResourceUtils.joinPath(part.imgDir, it)) }
        // A single missing frame fails the part and leaves its slot unchanged.
        if (bitmaps.any { it == null }) return false
        val durations = part.imgDurations.map { it.toLong() }
        styles[type] = Style().apply {
            this.bitmaps = bitmaps
            this.durations = durations
            delay = part.delay
            duration = part.duration
            styleType = part.styleType
            textConfig = part.textConfig
            // The bean reuses the same bitmaps and durations, along with the part's total
            // duration.
            bean = DynamicImage(bitmaps, durations, part.duration)
        }
        return true
    }

    /**
     * Every icon and banner getter returns a new BitmapDrawable of the first smallImg entry, or
     * null if there is none.
     */
    private fun icon(): Drawable? = config?.smallImg?.firstOrNull()?.let { BitmapDrawable(res, ResourceUtils.loadBitmap(res, it)) }
    override fun getSmallIcon() = icon()
    override fun getBigBanner() = icon()
    override fun getMediumBanner() = icon()
    /**
     * A new AudioStyle is returned on each call, with cachePath taken from the config's audio uri;
     * it is null without one.
     */
    override fun getAudioStyle() = AudioStyle().apply { cachePath = config?.audio?.uri }
    override fun getHead() = styles[IThemePlugin.STYLE_HEAD]
    override fun getTransition() = styles[IThemePlugin.STYLE_TRANSITION]
    override fun getTail() = styles[IThemePlugin.STYLE_TAIL]
    override fun getThemeConfig() = config
    override fun getRatio(): String = config?.ratio ?: ""
    override fun getResources() = res
    /**
     * Returns null for any uri.
     */
    override fun get(uri: String?): Any? = null
}
