package com.pribelio.function.sticker

import android.content.res.Resources
import com.android.absbase.AppContext
import com.pribelio.R
import com.pribelio.function.online.OnlineDataManager
import com.pribelio.function.online.OnlineDataSource
import com.pribelio.function.online.OnlineEffect
import com.pribelio.function.sticker.model.StickerType
import com.pribelio.plugins.PluginLoader
import java.io.File

/**
 * The sticker packs: groups installed with the app (image files under assets/sticker/<key>/) and
 * online packs, which download as plugin packages whose drawables named sticker_N are the stickers.
 */
class StickerManager private constructor() {
    /** An installed group of asset stickers. */
    class Group(private val key: String, private val paths: List<String>) {
        fun iconRes(): Int = R.drawable.icon_edit_sticker

        fun isAvailable(): Boolean = paths.isNotEmpty()

        /**
         * Only the group keyed "emoji" is of emoji type; every other group is a picture group.
         */
        fun type(): Int = if (key == EMOJI_KEY) StickerType.EMOJI else StickerType.PICTURE

        fun stickerPaths(): List<String>? = paths
    }

    /** An online pack of the catalogue. */
    class Item(val effect: OnlineEffect) {
        fun isNew(): Boolean = effect.isNew

        /**
         * Checks the file only, so a built-in item reads as not downloaded.
         */
        fun isDownloaded(): Boolean = File(effect.path).exists()

        fun iconUrl(): String? = effect.iconUrl
    }

    /** A downloaded pack, read from its package. */
    class Pack(private val packageName: String, private val resources: Resources?) {
        fun isAvailable(): Boolean = resources != null

        fun resources(): Resources? = resources

        fun packageName(): String = packageName

        /**
         * getIdentifier returns 0 when there is no such drawable; that becomes null here.
         */
        fun iconResId(): Int? = resources?.getIdentifier("icon", "drawable", packageName)?.takeIf { it != 0 }

        fun stickerResIds(): List<Number> {
            val res = resources ?: return emptyList()
            // Counts up from sticker_1 and stops at the first missing number. For example,
            // sticker_1, sticker_2 and sticker_4 give two ids.
            return generateSequence(1) { it + 1 }
                .map { res.getIdentifier("sticker_$it", "drawable", packageName) }
                .takeWhile { it != 0 }
                .toList()
        }
    }

    /**
     * Read once, on first use.
     */
    private val groups: Map<String, Group> by lazy {
        val assets = AppContext.context.assets
        // Some asset managers list the files below a folder rather than its sub-folders.
        (assets.list(STICKER_DIR) ?: emptyArray()).map { it.substringBefore('/') }.distinct().sorted().associateWith { key ->
            Group(key, (assets.list("$STICKER_DIR/$key") ?: emptyArray()).map { it.substringAfterLast('/') }.sorted().map { "$STICKER_DIR/$key/$it" })
        }
    }
    /**
     * Loaded packs by item id, kept for the manager's lifetime.
     */
    private val packs = HashMap<String, Pack>()

    /** The keys of the installed groups. */
    fun packageNames(): List<String> = groups.keys.toList()

    fun getStickerGroup(key: String): Group? = groups[key]

    /** The online packs by key, in the catalogue's order. */
    fun onlineStickers(): Map<String, Item> =
        OnlineDataManager.getInstance().getEffects(OnlineDataManager.STICKER).associate { it.id to Item(it) }

    fun getPackForItem(item: Item): Pack? {
        if (!item.isDownloaded()) return null
        // Loaded once per item id; a failed plugin load is cached too, as a pack with no
        // resources.
        return packs.getOrPut(item.effect.id) {
            val path = item.effect.path
            // Newer Android versions load code only from read-only files.
            File(path).setReadOnly()
            val plugin = PluginLoader.loadPlugin(AppContext.context, path)
            // The package name is read from the archive; the item id is used when it can't be
            // read.
            val name = AppContext.context.packageManager.getPackageArchiveInfo(path, 0)?.packageName ?: item.effect.id
            Pack(name, plugin?.resources)
        }
    }

    /**
     * An unknown key, or a pack that isn't downloaded, gives null.
     */
    fun getPack(key: String): Pack? = onlineStickers()[key]?.let { getPackForItem(it) }

    fun download(item: Item, callback: OnlineDataSource.DownloadCallback) = OnlineDataSource.download(item.effect, callback)

    companion object {
        private const val STICKER_DIR = "sticker"
        private const val EMOJI_KEY = "emoji"

        // The only instance, since the constructor is private.
        val instance = StickerManager()
    }
}
