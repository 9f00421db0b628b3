/*
 * Keeps an image sticker clip's full bitmap and a cropped placeholder bitmap. renderBitmap decodes
 * the image from the path in text when no usable bitmap is cached. The placeholder fills the
 * timeline frame strip. create builds the clip from a ThumbnailBean with the default duration and
 * random keyframes.
 */
package com.pribelio.function.editor.track

import android.graphics.Bitmap
import com.pribelio.function.animation.MotionParams
import com.pribelio.function.bitmap.BitmapUtils
import com.pribelio.function.editor.EditorController
import com.pribelio.ui.bean.ThumbnailBean
import com.pribelio.ui.widget.gesture.GestureHost
import kotlin.math.max

/**
 * 图片贴纸片段
 */
open class ThumbnailClip : StickerEffect() {

    private var placeholderBitmap: Bitmap? = null

    var thumbnailBitmap: Bitmap? = null

    override fun getFrameThumbBitmaps(): List<Bitmap?> {
        val totalCount = getTotalFrameCount()
        // Pads the list with the placeholder up to the frame count, then returns a subList view of
        // the first totalCount entries. Example: 5 frames with 3 stored adds 2 placeholders; 7
        // stored adds none and returns the first 5.
        val diffCount = max(totalCount, frameThumbBitmapList.size) - frameThumbBitmapList.size

        // 缩略图不足时用占位图补齐
        if (diffCount > 0) {
            for (i in 0 until diffCount) {
                frameThumbBitmapList.add(placeholderBitmap)
            }
        }

        return frameThumbBitmapList.subList(0, totalCount)
    }

    /**
     * Every index returns the placeholder.
     */
    override fun getFrameThumb(index: Int): Bitmap? {
        return placeholderBitmap
    }

    override fun copyTo(action: EditBean): EditBean {
        super.copyTo(action)

        (action as? ThumbnailClip)?.let {
            it.placeholderBitmap = placeholderBitmap
            it.thumbnailBitmap = thumbnailBitmap
        }

        return action
    }

    override fun duplicate() = copyTo(ThumbnailClip())

    override fun copyFrom(eb: EditBean) {
        super.copyFrom(eb)

        (eb as? ThumbnailClip)?.let {
            placeholderBitmap = it.placeholderBitmap
            thumbnailBitmap = it.thumbnailBitmap
        }
    }

    override fun renderBitmap(host: GestureHost?, currentTime: Long): Bitmap? {
        // Returns the cached bitmap when there is no path, or when one is held and not recycled. A
        // bean bitmap passed to create therefore skips decoding and leaves the placeholder null.
        if (text == null || thumbnailBitmap != null && !thumbnailBitmap!!.isRecycled) {
            return thumbnailBitmap
        }

        return try {
            // Decodes within 1080 by 1080 and crops the placeholder to the default size; any
            // exception returns null.
            thumbnailBitmap = BitmapUtils.decodeSampledBitmap(text, 1080, 1080)
            placeholderBitmap = BitmapUtils.cropToRatio(thumbnailBitmap, defaultBitmapWidth, defaultBitmapHeight)
            thumbnailBitmap
        } catch (e: Exception) {
            null
        }
    }

    override fun clearListeners() {
        super.clearListeners()

        BitmapUtils.recycleBitmap(placeholderBitmap)
        BitmapUtils.recycleBitmap(thumbnailBitmap)
    }

    companion object {

        fun create(value: Any, startTime: Long, highlighted: Boolean = false): ThumbnailClip {
            val clip = ThumbnailClip()

            if (value is ThumbnailBean) {
                clip.thumbnailBitmap = value.bitmap
                clip.text = value.path

                clip.renderBitmap(null, 0L)

                val totalTime = EditorController.instance.defaultDuration()

                // The bounds take the bitmap's size, or 300 by 300 when no bitmap is available.
                clip.bounds.set(0f, 0f,
                    clip.thumbnailBitmap?.width?.toFloat() ?: 300f,
                    clip.thumbnailBitmap?.height?.toFloat() ?: 300f)

                clip.layer = value.layer
                clip.timeRange.dstStartTime = startTime
                clip.timeRange.dstEndTime = startTime + totalTime
                clip.timeRange.srcStartTime = 0L
                clip.timeRange.srcEndTime = totalTime
                clip.anchor = totalTime

                clip.visible = true
                clip.locked = true

                clip.keyframes = MotionParams.createRandom(startTime, startTime + totalTime)
            }

            clip.highlighted = highlighted


            return clip
        }

    }
}
