/*
 * Tracks the theme packages listed by OnlineDataManager, loads their plugin code and gathers the
 * audio styles that the plugins and earlier sessions provide. reloadThemeData runs from init and
 * also serves as the OnlineDataManager.Listener callback. It rebuilds the ordered theme list and
 * the id map, then hands rebuildAudioStyles to TaskExecutor. That rebuild merges the audio list
 * stored in preferences with the audio of the theme plugins, writes the merged list back and
 * refills a concurrent queue. Both steps are synchronized on the object, while loadLocalPlugin
 * separately caches loaded plugins by theme id for getThemePlugin.
 */
package com.pribelio.function.f

import android.text.TextUtils
import com.android.absbase.AppContext
import com.android.absbase.utils.SpHelper
import com.android.absbase.utils.TaskExecutor
import com.pribelio.function.AppConstants
import com.pribelio.function.online.OnlineDataManager
import com.pribelio.function.online.OnlineDataSource
import com.pribelio.function.online.OnlineEffect
import com.pribelio.plugins.PluginLoader
import com.pribelio.plugins.theme.AudioStyle
import com.pribelio.plugins.theme.IThemePlugin
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

object ThemeManager : OnlineDataManager.Listener {

    private val pluginDir = AppConstants.dataDirH
    /**
     * Theme entries keyed by id, in the source list's order; rebuildAudioStyles walks these to
     * load each plugin.
     */
    private val localThemeBeans = LinkedHashMap<String, OnlineEffect>()
    /**
     * Holds the same entries as localThemeBeans, ordered as themes with files present, then
     * defaults, then the rest.
     */
    private val localThemeList = ArrayList<OnlineEffect>()
    /**
     * Filled only by loadLocalPlugin and keyed by theme id.
     */
    private val pluginCache = ConcurrentHashMap<String, ThemePluginData>()
    private val themePlugins = ArrayList<IThemePlugin>()
    /**
     * Concurrent so that getAudioStyles can copy it while a rebuild replaces its contents.
     */
    private val audioStyles = ConcurrentLinkedQueue<AudioStyle>()

    /**
     * Init both subscribes to data changes and fills the lists, so they are populated as soon as
     * the object is first used.
     */
    init {
        OnlineDataManager.getInstance().addListener(this)
        reloadThemeData()
    }

    @Synchronized
    private fun rebuildAudioStyles() {
        var s: AudioStyle?
        val list = ArrayList<AudioStyle>()
        val existFilePath = LinkedHashSet<String>()
        val prefs = SpHelper.getInstance("theme_audio")
        // A missing key and a null value both become an empty string, which skips parsing.
        val list_ = prefs.getString("list", "")?.trim() ?: ""
        if (!TextUtils.isEmpty(list_)) {
            // Stored entries have the form name:iconPath:audioPath, separated by commas
            list_.split(Regex("\\s*,\\s*")).forEach {
                val parts = it.split(Regex("\\s*:\\s*"))
                val name = parts.getOrNull(0) ?: ""
                val iconPath = parts.getOrNull(1) ?: ""
                val audioPath = parts.getOrNull(2) ?: ""
                // An entry is kept only if its audio path is non-empty, the file exists and no
                // earlier entry used the same path. Missing parts default to empty strings, so an
                // entry without a third field is dropped.
                s = if (!TextUtils.isEmpty(audioPath) && File(audioPath).exists() && !existFilePath.contains(audioPath)) {
                    AudioStyle().apply {
                        this.name = name
                        this.cachePath = audioPath
                        this.smallImgCachePath = iconPath
                        existFilePath.add(audioPath)
                    }
                } else {
                    null
                }
                s?.let { list.add(it) }
            }
        }
        // Plugin audio is added only when its file exists and its path was not already taken by a
        // stored entry.
        themePlugins.forEach { it.getAudioStyle()?.let {
            if (!TextUtils.isEmpty(it.cachePath)
                    && !existFilePath.contains(it.cachePath)
                    && File(it.cachePath).exists()) {
                list.add(it)
            }
        }}
        localThemeBeans.values.forEach {
            // Each local theme is loaded afresh through PluginLoader here rather than taken from
            // pluginCache.
            val pI = PluginLoader.loadPlugin(AppContext.context, it.path)
            if (null != pI) {
                val p = pI.instantiate("com.pribelio.plugins.theme.ThemePlugin")
                if (p is IThemePlugin) {
                    p.init(pI.resources, pluginDir)
                    p.getAudioStyle()?.let { st ->
                        if (!TextUtils.isEmpty(st.cachePath)
                                && !existFilePath.contains(st.cachePath)
                                && File(st.cachePath).exists()) {
                            list.add(st)
                        }
                    }
                }
            }
        }

        val sBuilder = StringBuilder()
        list.forEachIndexed { index, it ->
            if (0 != index) {
                sBuilder.append(",")
            }
            // Written back in the same name:icon:audio form, so stored entries whose files have
            // vanished drop out of preferences on each rebuild.
            sBuilder.append(it.name + ":" + it.smallImgCachePath + ":" + it.cachePath)
        }

        val sList = sBuilder.toString()
        prefs.putString("list", sList)
        audioStyles.clear()
        // The queue is cleared and refilled rather than replaced, since the field is a val that
        // readers share.
        audioStyles.addAll(list)
    }

    @Synchronized
    override fun reloadThemeData() {
        val listReady: MutableList<OnlineEffect> = ArrayList()
        val listDefault: MutableList<OnlineEffect> = ArrayList()
        val listOther: MutableList<OnlineEffect> = ArrayList()
        val tempMap: MutableMap<String, OnlineEffect> = LinkedHashMap()
        for (localDataBean in OnlineDataManager.getInstance().localThemeBeanList) {
            // Themes already on the device lead the list.
            if (isLocalFileReady(localDataBean)) {
                listReady.add(localDataBean)
            } else if (localDataBean.isDefault) {
                listDefault.add(localDataBean)
            } else {
                listOther.add(localDataBean)
            }
            // When an id repeats, the map keeps the last bean, while both beans stay in the
            // ordered list.
            tempMap[localDataBean.id] = localDataBean
        }
        localThemeList.clear()
        localThemeList.addAll(listReady)
        localThemeList.addAll(listDefault)
        localThemeList.addAll(listOther)
        localThemeBeans.clear()
        localThemeBeans.putAll(tempMap)
        // The audio rebuild is handed to TaskExecutor rather than run inline. It is synchronized
        // on the same object, so it cannot overlap another rebuild or a reload.
        TaskExecutor.execute({
            rebuildAudioStyles()
        }, 0L, 2)
    }

    fun getThemePlugins(): List<IThemePlugin> {
        return themePlugins
    }

    fun getLocalThemeList(): ArrayList<OnlineEffect> {
        // An empty list triggers a reload on every call until OnlineDataManager supplies at least
        // one theme.
        if (localThemeList.size == 0) {
            reloadThemeData()
        }
        return localThemeList
    }

    fun getAudioStyles(): List<AudioStyle> {
        return ArrayList<AudioStyle>(audioStyles)
    }

    fun isLocalFileReady(localDataBean: OnlineEffect): Boolean {
        return File(localDataBean.path).exists()
    }

    fun loadThemePlugin(themePlugin: IThemePlugin, callback: LoadCallback?) {
        // The callback gets load()'s result on first use and true if the plugin is already loaded.
        val loaded = if (!themePlugin.isLoaded())
            themePlugin.load()
        else
            true
        callback?.onResult(loaded)
    }

    fun loadLocalPlugin(localDataBean: OnlineEffect, callback: LoadCallback?) {
        // A missing package file returns false before any cache lookup.
        if (!File(localDataBean.path).exists()) {
            callback?.onResult(false)
            return
        }
        var pluginData = pluginCache[localDataBean.id]
        if (null == pluginData) {
            val pI = PluginLoader.loadPlugin(AppContext.context, localDataBean.path)
            if (null != pI) {
                val p = pI.instantiate("com.pribelio.plugins.theme.ThemePlugin")
                if (p is IThemePlugin) {
                    p.init(pI.resources, pluginDir)
                    // These getters run once, when the plugin is first created; their results are
                    // discarded here.
                    p.getSmallIcon()
                    p.getMediumBanner()
                    p.getBigBanner()
                    pluginData = ThemePluginData(pI, p)
                    pluginCache[localDataBean.id] = pluginData
                }
            }
        }
        // A cached plugin that is not yet loaded gets load() called here. The callback then
        // reports whether plugin data exists, not what load() returned.
        if (null != pluginData && !pluginData.themePlugin.isLoaded()) {
            pluginData.themePlugin.load()
        }
        callback?.onResult(null != pluginData)
    }

    fun getThemePlugin(localDataBean: OnlineEffect): IThemePlugin? {
        // Returns null until loadLocalPlugin has cached a plugin for this theme id.
        val pluginData = pluginCache[localDataBean.id]
        if (null != pluginData) {
            return pluginData.themePlugin
        }
        return null
    }

    fun downloadResource(localDataBean: OnlineEffect, downloadResourceCallback: OnlineDataSource.DownloadCallback) {
        OnlineDataSource.download(localDataBean, downloadResourceCallback)
    }

    interface LoadCallback {
        fun onResult(result: Boolean)
    }

    /**
     * Pairs the loaded plugin package with the theme instance created from it.
     */
    data class ThemePluginData(val pluginInfo: PluginLoader.Plugin, val themePlugin: IThemePlugin)
}
