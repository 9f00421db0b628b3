/*
 * Describes one audio track. A track is built either from the file itself, through
 * MediaMetadataRetriever, or from a MediaStore row found by content URI or by file path. Both
 * builders return null instead of throwing when the track cannot be read, and both format
 * durationText from duration with MediaUtils.TimeFormatter. The class is Parcelable, so instances
 * can be passed between Android components. The parcel constructor must read fields in exactly the
 * order that writeToParcel writes them.
 */
package com.pribelio.function.music

import android.content.Context
import android.database.Cursor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.provider.MediaStore
import java.io.File

class SongInfo() : Parcelable {

    /**
     * -1 marks a track with no MediaStore row, which is what createFromFile sets.
     */
    var mediaId: Long = -1
    var title = ""
    var fileName = ""
    var size: Long = 0    // 文件大小
    var path = ""

    /**
     * When the value comes from MediaStore it is in milliseconds, because that column is defined
     * that way; durationText holds its formatted form.
     */
    var duration: Long = 0
    var durationText = ""

    // meta tag
    var album = ""
    var artist = ""

    /**
     * Naming the companion CREATOR provides the static CREATOR field that Android's Parcelable
     * mechanism looks up.
     */
    companion object CREATOR : Parcelable.Creator<SongInfo> {
        /**
         * A parcel that fails to read yields null instead of an exception.
         */
        override fun createFromParcel(parcel: Parcel): SongInfo? {
            return try {
                SongInfo(parcel)
            } catch (e: Exception) {
                null
            }
        }

        override fun newArray(size: Int): Array<SongInfo?> {
            return arrayOfNulls(size)
        }

        /**
         * Builds a track from the file alone and returns null when the duration is zero or the
         * metadata cannot be read; the retriever is released on both paths.
         */
        fun createFromFile(path: String): SongInfo? {
            var info: SongInfo? = null

            // 无法播放
            var duration = MediaUtils.getDurationMs(path)
            if (duration == 0L) {
                return null
            }

            // 获取meta
            val mediaMetadataRetriever = MediaMetadataRetriever()
            var title: String? = null
            var album = ""
            var artist = ""
            try {
                mediaMetadataRetriever.setDataSource(path)
                title = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
                album = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM) ?: ""
                artist = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) ?: ""
                mediaMetadataRetriever.release()
            } catch (e: Exception) {
                e.printStackTrace()
                mediaMetadataRetriever.release()
                return null
            }

            // If there is no title tag, the fallback title is the file name up to its first dot,
            // capitalized: "song.live.mp3" becomes "Song".
            val file = File(path)
            val filename = file.name
            val name = filename.split(".")[0]

            info = SongInfo()
            info.mediaId = -1
            @Suppress("DEPRECATION_ERROR")
            info.title = title ?: name.capitalize()
            info.fileName = filename
            info.path = path
            info.duration = duration
            info.durationText = MediaUtils.TimeFormatter.format(info.duration)
            info.album = album
            info.artist = artist
            // java.io.File.length returns 0 for a file that does not exist.
            info.size = file.length()
            return info
        }

        /**
         * Returns null when a plain path has no file, when the query finds no row, or when any
         * exception is thrown, because the empty catch leaves info null.
         */
        fun fromMediaStore(context: Context, filePath: String): SongInfo? {
            var info: SongInfo? = null

            var cursor: Cursor? = null
            try {
                val file = File(filePath)
                // Content URIs skip the existence check because they are not filesystem paths.
                if (!filePath.startsWith("content://media/") && !file.exists()) {
                    return null
                }

                val uri: Uri
                val selection: String?
                val selectionArgs: Array<String>?
                // content URIs are queried directly, plain paths through the _data column
                if (filePath.startsWith("content://media/")) {
                    uri = Uri.parse(filePath)
                    selection = null
                    selectionArgs = null
                } else {
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    selection = "_data=?"
                    selectionArgs = arrayOf(filePath)
                }
                cursor = context.contentResolver.query(uri, null, selection, selectionArgs, null)
                // If several rows match, only the first one is used.
                if (cursor != null && cursor.count != 0) {
                    cursor.moveToFirst()
                    info = readFromCursor(cursor)
                }
            } catch (e: Exception) {
            } finally {
                // The cursor is closed on every path, including the early return and exceptions.
                cursor?.close()
            }
            return info
        }

        /**
         * Expects the cursor to sit on a row that has the standard MediaStore audio columns;
         * fromMediaStore moves it to the first row before calling.
         */
        private fun readFromCursor(cursor: Cursor): SongInfo {
            val info = SongInfo()

            val id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID))
            val title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE))
            val displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME))
            val artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST))
            val album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM))
            val duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION))
            val size = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE))
            val url = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA))
            val isMusic = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC))

            info.mediaId = id
            info.title = title
            info.path = url
            info.size = size
            info.fileName = displayName
            info.duration = duration
            info.album = album
            info.durationText = MediaUtils.TimeFormatter.format(info.duration)
            info.artist = artist
            info.path = url
            return info
        }
    }

    /**
     * Reads mediaId, title, fileName, path, duration, durationText, album, artist and size in that
     * order, matching writeToParcel; null strings become empty strings.
     */
    constructor(parcel: Parcel) : this() {
        mediaId = parcel.readLong()
        title = parcel.readString() ?: ""
        fileName = parcel.readString() ?: ""
        path = parcel.readString() ?: ""
        duration = parcel.readLong()
        durationText = parcel.readString() ?: ""
        album = parcel.readString() ?: ""
        artist = parcel.readString() ?: ""
        size = parcel.readLong()
    }

    /**
     * Any change to this order or to the set of fields must be made in the parcel constructor too,
     * or values will land in the wrong properties.
     */
    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeLong(mediaId)
        parcel?.writeString(title)
        parcel?.writeString(fileName)
        parcel?.writeString(path)
        parcel?.writeLong(duration)
        parcel?.writeString(durationText)
        parcel?.writeString(album)
        parcel?.writeString(artist)
        parcel?.writeLong(size)
    }

    /**
     * Copies field by field, so the caller can change the result without affecting this instance,
     * since every field is a mutable var.
     */
    fun copy(): SongInfo {
        val info = SongInfo()
        info.mediaId = mediaId
        info.title = title
        info.fileName = fileName
        info.path = path
        info.duration = duration
        info.durationText = durationText
        info.album = album
        info.artist = artist
        info.size = size
        return info
    }

    override fun toString(): String {
        return "id: $mediaId, title: $title, fileName: $fileName, path: $path, duration: $duration, durationStr: $durationText, albums: $album, artist: $artist, size: $size"
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }
}
