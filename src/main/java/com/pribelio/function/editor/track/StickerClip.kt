/*
 * Holds a sticker's bitmap on top of StickerEffect's fields, returns that same bitmap for any
 * time, and carries it along when clips are copied. create places a new clip at a start time for
 * the editor's default duration, adding random motion only when animated.
 */
package com.pribelio.function.editor.track

import android.graphics.Bitmap
import com.pribelio.function.animation.MotionParams
import com.pribelio.function.editor.EditorController
import com.pribelio.ui.widget.gesture.GestureHost
import com.pribelio.utils.BitmapCache
import com.pribelio.utils.MediaTypeChecker

/** A sticker on the overlay track: an asset image or a pack's bitmap, moving when its pack is animated. */
class StickerClip : StickerEffect() {
    var bitmap: Bitmap? = null

    override fun renderBitmap(gestureHost: GestureHost?, timeUs: Long): Bitmap? = bitmap

    /**
     * super copies the inherited fields first; the bitmap is then shared by reference rather than
     * duplicated, so both clips hold one Bitmap object.
     */
    override fun copyTo(action: EditBean): EditBean {
        super.copyTo(action)
        (action as? StickerClip)?.bitmap = bitmap
        return action
    }

    override fun duplicate(): EditBean = copyTo(StickerClip())

    override fun copyFrom(eb: EditBean) {
        super.copyFrom(eb)
        (eb as? StickerClip)?.let { bitmap = it.bitmap }
    }

    companion object {
        /** [data] is an asset path or a bitmap; the sticker starts at [startTime] for the default length. */
        fun create(data: Any?, startTime: Long, animated: Boolean): StickerClip {
            val clip = StickerClip()
            // Data of any other type leaves the clip without a bitmap, so renderBitmap returns
            // null.
            clip.bitmap = when (data) {
                is Bitmap -> data
                is String -> BitmapCache.loadAssetBitmap(data)
                else -> null
            }
            if (data is String) clip.text = data
            val totalTime = EditorController.instance.defaultDuration()
            clip.bounds.set(0f, 0f, clip.bitmapSize.toFloat(), clip.bitmapSize.toFloat())
            clip.layer = MediaTypeChecker.EffectType.stickerType()
            // For example, startTime 2000 with a default duration of 3000 gives a range from 2000
            // to 5000.
            clip.timeRange = VideoTime(0L, totalTime, startTime, startTime + totalTime)
            clip.anchor = totalTime
            clip.animated = animated
            // The keyframes span the same start and end as the time range.
            if (animated) clip.keyframes = MotionParams.createRandom(startTime, startTime + totalTime)
            clip.visible = true
            clip.locked = true
            return clip
        }
    }
}
