package com.pribelio.function.music

import com.pribelio.function.AppConstants
import com.pribelio.function.download.DownloadInfo
import com.pribelio.function.download.DownloadListener
import com.pribelio.function.online.OnlineDataManager
import com.pribelio.function.online.OnlineDataSource
import com.pribelio.function.online.OnlineEffect
import java.io.File

/**
 * The songs of the music list besides the device's own: songs kept in the app's music folder
 * ("collected") and the online catalogue's songs, which download next to their cover images.
 */
object MusicManager {
    private val AUDIO_EXTENSIONS = setOf("mp3", "m4a", "aac", "wav", "ogg", "flac")

    /** A song file in the app's collection folder, with the image beside it of the same name. */
    class CollectedSong(val name: String?, val cover: String?, val path: String)

    fun collectedSongs(): List<CollectedSong> {
        // A missing folder lists as null, which gives an empty list.
        val dir = File(AppConstants.dataDir, COLLECT_DIR)
        // Keeps audio files by extension, case-insensitive, sorted by file name; the cover is the
        // .jpg of the same name, else null.
        return dir.listFiles().orEmpty()
            .filter { it.isFile && it.extension.lowercase() in AUDIO_EXTENSIONS }
            .sortedBy { it.name }
            .map { file ->
                val cover = File(dir, file.nameWithoutExtension + ".jpg").takeIf { it.exists() }
                // The song's name is the file name without its extension.
                CollectedSong(file.nameWithoutExtension, cover?.path, file.path)
            }
    }

    fun onlineSongs(): Map<String, OnlineEffect> =
        OnlineDataManager.getInstance().getEffects(OnlineDataManager.MUSIC).associateBy { it.id }

    /**
     * Built-in means the download address is an asset.
     */
    fun isBuiltIn(song: OnlineEffect): Boolean = song.isBuiltIn()

    fun getSongPath(song: OnlineEffect): String = song.localPath()

    /**
     * Checks the download path, so a built-in song's asset does not count.
     */
    fun hasLocalFile(song: OnlineEffect): Boolean = File(song.path).exists()

    /**
     * Null when SongInfo.createFromFile gives null; the catalogue title, if any, replaces the
     * file's own.
     */
    fun toSongInfo(song: OnlineEffect): SongInfo? =
        SongInfo.createFromFile(getSongPath(song))?.also { info -> song.title?.let { info.title = it } }

    /** Where the song's cover image is kept once fetched. */
    fun getCoverPath(song: OnlineEffect): String =
        File(song.dir, OnlineEffect.md5Name(song.coverUrl ?: song.downloadUrl + ".jpg")).path

    /** Fetches the song, then its cover, and reports the song's download. */
    fun download(song: OnlineEffect, callback: OnlineDataSource.DownloadCallback) {
        val cover = song.coverUrl
        if (!cover.isNullOrEmpty()) {
            // Named like getCoverPath: by the MD5 of the cover URL when there is one.
            val file = File(getCoverPath(song))
            // The cover's progress and outcome are ignored; only the song's download reaches the
            // callback.
            OnlineDataSource.download(cover, file.name, song.dir, object : DownloadListener {
                override fun onStart() {}
                override fun onConnected(length: Long) {}
                override fun onProgress(currentBytes: Long, totalBytes: Long) {}
                override fun onCanceled(info: DownloadInfo) {}
                override fun onError(e: Exception) {}
                override fun onCompleted(info: DownloadInfo) {}
            })
        }
        // The song's download starts whether or not there is a cover.
        OnlineDataSource.download(song, callback)
    }

    private const val COLLECT_DIR = "music_collect"
}
