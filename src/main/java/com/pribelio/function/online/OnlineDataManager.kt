package com.pribelio.function.online

import android.os.Handler
import android.os.Looper
import com.android.absbase.helper.log.ErrorLogger
import com.android.absbase.utils.PreferenceHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pribelio.function.AppConstants
import com.pribelio.utils.VideoSaver
import java.io.File
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The online catalogue: guide videos, themes, fonts, stickers and music, and the listeners told
 * when it changes.
 *
 * The server is the "online_server" setting (a base URL; empty: no fetch). Its "config" is a
 * [ConfigBean] whose children name a kind of item (packageName: tutorial, theme, font, sticker,
 * music) and the URL of that kind's JSON list; a child URL without a scheme is relative to the
 * server. The config and lists are kept in the app's data folder, and the config's time (minutes)
 * is how long a fetched catalogue stays fresh.
 */
class OnlineDataManager private constructor() {
    /**
     * Copy-on-write, so listeners can be added or removed while a notification loops over them.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val connections = com.liulishuo.okdownload.core.n.DownloadOkHttp3Connection.Factory()
    /**
     * Volatile, because it is written on the executor thread and read on the callers' threads.
     */
    @Volatile
    private var dataReady = false
    @Volatile
    private var effects: Map<String, List<OnlineEffect>> = emptyMap()

    interface Listener {
        fun onLoaded() {}

        fun refreshTutorials() {}

        fun reloadThemeData() {}
    }

    @Volatile
    var localTutorialList: List<EffectInfo> = emptyList()
        private set

    val localThemeBeanList: List<OnlineEffect>
        get() = getEffects(THEME)

    /** The catalogue's items of one kind (theme, font, sticker, music). */
    fun getEffects(kind: String): List<OnlineEffect> = effects[kind].orEmpty()

    fun isDataReady(): Boolean = dataReady

    fun addListener(listener: Listener) {
        // A listener added twice is told only once.
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /** Reads the catalogue kept on the device, then tells the listeners. */
    fun loadData() {
        // Reads on the shared executor; listeners are still told on the main thread.
        VideoSaver.getExecutor().execute {
            readLists()
            notifyLoaded()
        }
    }

    /**
     * Fetches the catalogue from the server, unless there is none set or the kept one is still
     * fresh, then tells the listeners.
     */
    fun refresh() {
        // Trailing slashes are dropped so "$server/config" has a single slash.
        val server = PreferenceHelper.getInstance().getString(KEY_SERVER, null)?.trimEnd('/')
        if (server.isNullOrEmpty()) return
        val prefs = PreferenceHelper.getInstance()
        // Fresh until the last fetch time plus the config's minutes. For example, fetched at T
        // with time 30, it stays fresh until T + 1,800,000 ms. Nothing stored gives 0, so the
        // catalogue is stale.
        val fresh = prefs.getLong(KEY_FETCHED, 0L) + prefs.getInt(KEY_FRESH_MINUTES, 0) * 60_000L
        // Skips only after a catalogue has been read in this run; before that it fetches even when
        // fresh.
        if (dataReady && System.currentTimeMillis() < fresh) return
        VideoSaver.getExecutor().execute {
            try {
                val dir = File(AppConstants.dataDir, "online").apply { mkdirs() }
                val configFile = File(dir, "config")
                // The config is fetched first because its children decide which lists to fetch.
                fetch("$server/config", configFile)
                val config = ConfigBean.parse(configFile.path) ?: throw IOException("unreadable config")
                for (child in config.child.orEmpty()) {
                    // Children missing a kind or a URL are skipped.
                    val kind = child.packageName ?: continue
                    val url = child.url ?: continue
                    // For example, "lists/font.json" becomes "$server/lists/font.json"; a URL with
                    // a scheme is used as is.
                    fetch(if (url.contains("://")) url else "$server/${url.trimStart('/')}", File(dir, "$kind.json"))
                }
                // Saved only after every fetch succeeds. Any failure skips the save and the
                // reload, but files fetched before it are already replaced on disk.
                prefs.putLong(KEY_FETCHED, System.currentTimeMillis())
                prefs.putInt(KEY_FRESH_MINUTES, config.time)
                readLists()
                notifyLoaded()
            } catch (e: Exception) {
                // Logged, not rethrown; listeners are not told of a failed refresh.
                ErrorLogger.log(e)
            }
        }
    }

    private fun fetch(url: String, to: File) {
        val connection = connections.create(url)
        try {
            val connected = connection.execute()
            // Any response outside 2xx fails the whole refresh.
            if (connected.responseCode !in 200..299) throw IOException("HTTP ${connected.responseCode}: $url")
            // Written to a .part file and then renamed, so a broken transfer never replaces the
            // kept file.
            val part = File(to.path + ".part")
            connected.inputStream.use { input -> part.outputStream().use { input.copyTo(it) } }
            if (!part.renameTo(to)) throw IOException("cannot write $to")
        } finally {
            // Released on success and on failure.
            connection.release()
        }
    }

    private fun readLists() {
        val dir = File(AppConstants.dataDir, "online")
        val gson = Gson()
        // Each item's dir is set to the data folder's subfolder for its kind, where it downloads.
        localTutorialList = readList<EffectInfo>(gson, File(dir, "$TUTORIAL.json"), object : TypeToken<List<EffectInfo>>() {})
            .onEach { it.dir = File(AppConstants.dataDir, TUTORIAL).path }
        // Only these kinds and TUTORIAL are read; config children of other kinds are fetched but
        // not read.
        effects = listOf(THEME, FONT, STICKER, MUSIC).associateWith { kind ->
            readList<OnlineEffect>(gson, File(dir, "$kind.json"), object : TypeToken<List<OnlineEffect>>() {})
                .onEach { it.dir = File(AppConstants.dataDir, kind).path }
        }
        // Set even when every list was missing or unreadable.
        dataReady = true
    }

    private fun <T> readList(gson: Gson, file: File, type: TypeToken<List<T>>): List<T> {
        // A missing file gives an empty list without logging; bad JSON or a JSON null also gives
        // an empty list.
        if (!file.exists()) return emptyList()
        return try {
            gson.fromJson<List<T>>(file.readText(), type.type).orEmpty()
        } catch (e: Exception) {
            ErrorLogger.log(e)
            emptyList()
        }
    }

    private fun notifyLoaded() {
        // Posted to the main thread; each listener gets refreshTutorials, reloadThemeData, then
        // onLoaded, in that order.
        mainHandler.post {
            listeners.forEach {
                it.refreshTutorials()
                it.reloadThemeData()
                it.onLoaded()
            }
        }
    }

    companion object {
        const val TUTORIAL = "tutorial"
        const val THEME = "theme"
        const val FONT = "font"
        const val STICKER = "sticker"
        const val MUSIC = "music"
        private const val KEY_SERVER = "online_server"
        private const val KEY_FETCHED = "online_fetched_time"
        private const val KEY_FRESH_MINUTES = "online_fresh_minutes"

        /**
         * The only instance, since the constructor is private.
         */
        private val manager = OnlineDataManager()

        @JvmStatic
        fun getInstance(): OnlineDataManager = manager
    }
}
