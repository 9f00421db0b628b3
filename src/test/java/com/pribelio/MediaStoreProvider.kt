package com.pribelio

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import org.robolectric.Robolectric
import java.io.File

/**
 * The phone's media store, for the runner and tests: Robolectric has none, so this provider
 * answers MediaStore's authority from the image, video and audio files of a folder, with the
 * columns the app reads. As MediaStore does, it wraps the selection in parentheses.
 */
class MediaStoreProvider : ContentProvider() {
    override fun onCreate() = true

    private fun table(uri: Uri) = when (uri.pathSegments.getOrNull(1)) {
        "images" -> "images"
        "video" -> "video"
        "audio" -> "audio"
        else -> null
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val table = table(uri) ?: return null
        val columns = projection?.joinToString(", ") ?: "*"
        val where = if (selection.isNullOrEmpty()) "" else " WHERE ($selection)"
        val order = if (sortOrder.isNullOrEmpty()) "" else " ORDER BY $sortOrder"
        val id = uri.pathSegments.getOrNull(3)
        // The row id in the URI is used only without a selection; with one, the selection alone
        // filters.
        val sql = "SELECT $columns FROM $table" + (if (id != null && where.isEmpty()) " WHERE _id = $id" else where) + order
        return db.rawQuery(sql, selectionArgs?.map { it }?.toTypedArray())
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        private val IMAGE = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp")
        private val VIDEO = setOf("mp4", "3gp", "mkv", "webm", "mov")
        private val AUDIO = setOf("mp3", "m4a", "aac", "wav", "ogg")
        private lateinit var db: SQLiteDatabase

        /** Forgets the file at [path], as the media store does once the file is gone. */
        fun remove(path: String) {
            // Every table is tried, since a path says nothing of its kind; an unknown path deletes
            // nothing.
            for (table in listOf("images", "video", "audio")) db.delete(table, "_data = ?", arrayOf(path))
        }

        /**
         * Installs the provider with the media files under [folder]; [durationOf] gives a video's or
         * song's length in ms. Files are taken as taken at their modification time.
         */
        fun install(folder: File, durationOf: (File) -> Long) {
            // A null path opens an in-memory database, so each install starts empty and drops the
            // previous folder's rows.
            db = SQLiteDatabase.create(null)
            val common = "_id INTEGER PRIMARY KEY, _data TEXT, datetaken INTEGER, date_modified INTEGER, bucket_id TEXT, bucket_display_name TEXT, mime_type TEXT, _size INTEGER, _display_name TEXT"
            db.execSQL("CREATE TABLE images ($common, orientation INTEGER)")
            db.execSQL("CREATE TABLE video ($common, duration INTEGER)")
            db.execSQL("CREATE TABLE audio ($common, duration INTEGER, title TEXT, artist TEXT, album TEXT, is_music INTEGER)")
            // Sorting by path fixes the insert order, and so the _id each file gets, the same on
            // every run.
            folder.walkTopDown().filter { it.isFile }.sortedBy { it.path }.forEach { file ->
                val ext = file.extension.lowercase()
                // The extension is lowercased first, so "PHOTO.JPG" counts as an image; other
                // files are skipped.
                val table = when (ext) { in IMAGE -> "images"; in VIDEO -> "video"; in AUDIO -> "audio"; else -> return@forEach }
                val values = ContentValues().apply {
                    put("_data", file.absolutePath)
                    put("datetaken", file.lastModified())
                    // datetaken stays in ms, date_modified is in seconds: 5_000_999 ms gives 5000.
                    put("date_modified", file.lastModified() / 1000)
                    // Files in the same folder get the same bucket_id, which is what groups them
                    // into one album.
                    put("bucket_id", file.parentFile!!.absolutePath.hashCode().toString())
                    put("bucket_display_name", file.parentFile!!.name)
                    put("_size", file.length())
                    put("_display_name", file.name)
                    when (table) {
                        "images" -> put("orientation", 0)
                        "video" -> put("duration", durationOf(file))
                        else -> {
                            put("duration", durationOf(file))
                            put("title", file.nameWithoutExtension)
                            put("artist", "")
                            put("album", file.parentFile!!.name)
                            put("is_music", 1)
                        }
                    }
                }
                db.insert(table, null, values)
            }
            // The provider is registered only after the rows exist, under the "media" authority.
            Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        }
    }
}
