package com.pribelio.utils

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import com.pribelio.function.editor.track.ThumbnailAction
import com.pribelio.function.editor.track.VideoTime

/** Reads video files for the editor: a clip's length, size and first frame; preview bitmaps. */
object ActionUtils {
    private const val MINI_KIND = 1
    private const val MINI_SIZE = 512

    /** Fills a video clip from its file: its whole length as source and timeline range, its size and first frame. */
    fun initAction(action: ThumbnailAction) {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(action.text)
            // The duration is in ms. When it is absent or unreadable, the previous anchor is kept.
            val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: action.anchor
            action.anchor = duration
            action.timeRange = VideoTime(0, duration, 0, duration)
            retriever.getFrameAtTime(0)?.let { frame ->
                action.bitmaps.add(frame)
                action.bounds.set(0f, 0f, frame.width.toFloat(), frame.height.toFloat())
            }
        } catch (e: Exception) {
            // On failure both ranges span the previous anchor, and no frame is added.
            action.timeRange = VideoTime(0, action.anchor, 0, action.anchor)
        } finally {
            // Release errors are swallowed, so they cannot replace the result or the earlier
            // exception.
            try { retriever.release() } catch (ignored: Exception) { }
        }
    }

    /** The first frame of the video at [path]; [kind] 1 scales it down to a small thumbnail. */
    fun createThumbnail(path: String, kind: Int): Bitmap? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            val frame = retriever.getFrameAtTime(0) ?: return null
            if (kind != MINI_KIND) return frame
            // Brings the longer side to 512. Example: 1920x1080 gives 512x288. Frames already
            // smaller are returned as they are, never enlarged.
            val scale = MINI_SIZE.toFloat() / maxOf(frame.width, frame.height)
            if (scale >= 1f) frame else scaleBitmap(frame, (frame.width * scale).toInt(), (frame.height * scale).toInt(), 0)
        } catch (e: Exception) {
            null
        } finally {
            try { retriever.release() } catch (ignored: Exception) { }
        }
    }

    /** [bitmap] scaled to [width] x [height]; mode 0 keeps the whole picture. */
    fun scaleBitmap(bitmap: Bitmap, width: Int, height: Int, mode: Int): Bitmap? {
        // Null on a non-positive size. Example: a 4000x5 frame scales to 512x0.
        if (width <= 0 || height <= 0) return null
        return Bitmap.createScaledBitmap(bitmap, width, height, true)
    }
}
