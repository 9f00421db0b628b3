package com.pribelio.function.music

import android.media.MediaMetadataRetriever

/** Length of a media file and the "mm:ss" text of a length. */
object MediaUtils {
    /** The file's duration in ms, 0 when it cannot be read. */
    fun getDurationMs(path: String): Long {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            // A missing or non-numeric duration gives 0.
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } catch (e: Exception) {
            0L
        } finally {
            // Release errors are swallowed so they can't replace the result.
            try { retriever.release() } catch (ignored: Exception) { }
        }
    }

    object TimeFormatter {
        fun format(millis: Long): String {
            // Minutes aren't capped at 60. For example, 3725000 ms gives "62:05".
            val seconds = millis / 1000
            return String.format("%02d:%02d", seconds / 60, seconds % 60)
        }

        fun format(millis: Int): String = format(millis.toLong())
    }
}
