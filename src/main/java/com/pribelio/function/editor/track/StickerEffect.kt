/*
 * Models one sticker clip on an editor track: its timeline placement in a VideoTime, its thumbnail
 * strip, and how its view is shown, animated and rasterized at a given time. Playback reaches
 * showOrHideAtTime through applyAtTime, which toggles view visibility and calls applyAnimation.
 * applyAnimation snapshots the view's original properties into savedState once, and restoreState
 * writes them back when the sticker leaves its visible window. Thumbnail counts and widths come
 * from time values split into 1000-unit frames. copyTo and copyFrom move fields between instances,
 * sharing several mutable objects rather than copying them.
 */
package com.pribelio.function.editor.track

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import com.android.absbase.utils.ResourceUtils
import com.pribelio.R
import com.pribelio.function.animation.InterpolatorUtil
import com.pribelio.function.animation.MotionParams
import com.pribelio.function.bitmap.BitmapUtils
import com.pribelio.ui.widget.gesture.GestureHost

open class StickerEffect : EditBean() {
    companion object

    /**
     * Only copyTo and copyFrom use this in this class.
     */
    private var zOrder: Int = 0

    var bounds = RectF()
        private set

    /**
     * The default sizes below are read from dimension resources at construction; only copyTo and
     * copyFrom overwrite them.
     */
    var defaultBitmapWidth: Float = ResourceUtils.getDimension(R.dimen.bitmap_content_view_default_bitmap_width)
        private set

    var defaultBitmapHeight: Float = ResourceUtils.getDimension(R.dimen.bitmap_content_view_default_bitmap_height)
        private set
    private var defaultPadding: Float = ResourceUtils.getDimension(R.dimen.bitmap_content_view_default_padding)
    var bitmapSize: Int = ResourceUtils.getDimension(R.dimen.effect_edit_sticker_bitmap_size).toInt()
        private set

    var imageUri: Uri? = null
    var text: String? = null
    var backgroundColor: Int? = null
    var strokeColor: Int? = null
    var animated: Boolean = false

    private var drawable: Drawable? = null

    /**
     * Bitmaps owned by this effect; clearListeners recycles each one, and copyTo and copyFrom hand
     * the same list instance to the other object.
     */
    var bitmaps = ArrayList<Bitmap>()
        private set

    var opacity: Float = 0.toFloat()
    /**
     * startTime and endTime bound isVisibleAt, and the other fields feed the interpolations in
     * applyAnimation.
     */
    var keyframes:MotionParams = MotionParams()
    /**
     * Snapshot of the view's pre-animation properties kept in MotionParams slots: startScale holds
     * translationX, startAlpha holds translationY, startRotation holds scaleX (also restored to
     * scaleY) and pivotX holds rotation; isEnabled marks that a snapshot is held.
     */
    private var savedState:MotionParams = MotionParams()

    //
    // Frames
    //
    var frameThumbBitmapList = ArrayList<Bitmap?>()
        private set

    fun getDrawableValue(): Drawable? {
        return drawable
    }

    fun setDrawableValue(value: Drawable?) {
        drawable = value
    }

    /**
     * Returns null for a negative or out-of-range index, and also for a slot that is still a null
     * placeholder.
     */
    open fun getFrameThumb(seq: Int): Bitmap? {
        val size = frameThumbBitmapList.size
        return if (seq < 0 || size <= seq) {
            null
        } else frameThumbBitmapList[seq]
    }

    /**
     * Strip width is frames plus the gaps between them, with the last frame shortened by its
     * unfilled part. Example: sourceLength 2500 gives 3 frames and duration 2500 gives trim
     * fraction 0.5; with frameWidth 100 and boundary 4 that is 300 + 8 = 308, minus 50 = 258. A
     * trim fraction of 0 keeps every frame full width.
     */
    open fun computeWidth(frameWidth: Int, boundary: Int): Int {
        val count = getFrameCount()
        val trimmedRemainder = getTrimFraction()
        var width = frameWidth * count + (count - 1) * boundary
        if (trimmedRemainder > 0) {
            width = width - ((1 - trimmedRemainder) * frameWidth).toInt()
        }

        return width
    }

    /**
     * Same formula over getTotalFrameCount and getFractionalRemainder: a largest time of 3200
     * gives 4 frames and remainder 0.2, so 400 + 12 - 80 = 332 with frameWidth 100 and boundary 4.
     */
    open fun computeCroppedWidth(frameWidth: Int, boundary: Int): Int {
        val count = getTotalFrameCount()
        val trimmedRemainder = getFractionalRemainder()
        var width = frameWidth * count + (count - 1) * boundary
        if (trimmedRemainder > 0) {
            width = width - ((1 - trimmedRemainder) * frameWidth).toInt()
        }

        return width
    }
    /**
     * Counts whole 1000-unit frames in sourceLength, plus one more for a partial frame.
     */
    open fun getFrameCount():Int {
        val count = (sourceLength / 1000L).toInt()
        return if (getStartFraction() != 0.0f) count + 1 else count
    }
    open fun getTotalFrameCount():Int {
        // Uses the largest of anchor, srcEndTime and duration so the strip reaches the furthest
        // point; for example, 3200 gives 3 full frames plus 1 partial frame, which is 4.
        val maxTime = maxOf(anchor, timeRange.srcEndTime, duration)
        val count = (maxTime / 1000L).toInt()
        return if (getFractionalRemainder() != 0.0f) count + 1 else count
    }

    open fun getFractionalRemainder() :Float{
        val anchor = maxOf(anchor, timeRange.srcEndTime, duration)
        val remainder = (anchor % 1000L)
        return remainder * 1.0f / 1000L
    }

    open fun getTrimFraction() :Float{
        val remainder = (duration % 1000L)
        return remainder * 1.0f / 1000L
    }
    open fun getStartFraction() :Float{
        val remainder = (sourceLength % 1000L)
        return remainder * 1.0f / 1000L
    }
    open fun getCount(): Int {
        return getTotalFrameCount()
    }
    /**
     * Pads the list with nulls up to getTotalFrameCount and returns a subList view of the first
     * count entries. Writes through the view reach frameThumbBitmapList, and later structural
     * changes to the list invalidate the view.
     */
    open fun getFrameThumbBitmaps(): List<Bitmap?> {

        val count = getTotalFrameCount()
        val missing = maxOf(count,frameThumbBitmapList.size) - frameThumbBitmapList.size

        if (missing > 0) {
            for (i in 0 until missing) {
                frameThumbBitmapList.add(null)
            }
        }

        return frameThumbBitmapList.subList(0, count)
    }

    /**
     * The length check applies only while visible is false; a visible effect accepts any move. A
     * null bound falls back to the current destination time.
     */
    override fun isValidMove(start: Long?, end: Long?): Boolean {
        if (!visible) {
            val s = start ?: timeRange.dstStartTime
            val e = end ?: timeRange.dstEndTime
            return e - s <= sourceLength
        }
        return true
    }

    /**
     * While hidden, the source range must be non-empty and lie within 0..anchor; for example,
     * start 0 with end equal to anchor passes, while start equal to end fails.
     */
    override fun isValidTrim(start: Long?, end: Long?): Boolean {
        if (!visible) {
            val s = start ?: timeRange.srcStartTime
            val e = end ?: timeRange.srcEndTime
            return 0 <= s && s < e && e <= anchor
        }
        return true
    }

    override fun moveRange(start: Long?, end: Long?) {
        // duration is read before dstStartTime changes; when end is null, the new end keeps that
        // length after the new start.
        val duration = duration
        start?.let {
            timeRange.dstStartTime = it
        }
        timeRange.dstEndTime = end ?: (timeRange.dstStartTime + duration)
    }

    /**
     * A null argument leaves that side unchanged, and nothing is validated here.
     */
    override fun trimRange(start: Long?, end: Long?) {

        start?.let {
            timeRange.srcStartTime = it
        }
        end?.let {
            timeRange.srcEndTime = it
        }
    }

    /**
     * Inclusive at both ends of the destination range.
     */
    override fun containsTime(time: Long): Boolean {
        val st = timeRange.dstStartTime
        val et = timeRange.dstEndTime
        return st <= time && et >= time
    }

    /**
     * Also requires animated; without it the sticker is never inside its keyframe window.
     */
    open fun isVisibleAt(timeUs: Long): Boolean {
        // times before 30000 are treated as 30000
        val correctedTime = if (timeUs < 30000L) 30000L else timeUs
        val st = keyframes.startTime
        val et = keyframes.endTime
        return st <= correctedTime && et >= correctedTime && animated
    }

    open fun applyAnimation(view: View, timeUs: Long) {

        if (isVisibleAt(timeUs)) {
            // The snapshot is taken before any property is overwritten, so the base values come
            // from the un-animated view; saveState does nothing while a snapshot is already held.
            saveState(view)

            // Each output combines a saved base value with an interpolation over the elapsed time
            // timeUs - keyframes.startTime across keyframes.getDuration().
            val scale = savedState.startScale + 
                InterpolatorUtil.interpolateFromBase(
                    keyframes.startScale,
                    keyframes.endScale,
                    keyframes.translateX,
                    keyframes.getDuration(),
                    timeUs - keyframes.startTime,
                    keyframes.interpolator
                )

            val alpha = savedState.startAlpha - 
                InterpolatorUtil.interpolateFromBase(
                    keyframes.startAlpha,
                    keyframes.endAlpha,
                    keyframes.translateY,
                    keyframes.getDuration(),
                    timeUs - keyframes.startTime,
                    keyframes.interpolator
                )
            val rotationMultiplier = InterpolatorUtil.interpolateClamped(
                keyframes.startRotation,
                keyframes.endRotation,
                keyframes.getDuration(),
                timeUs - keyframes.startTime,
                keyframes.interpolator
            )
            val rotationDelta = InterpolatorUtil.interpolateLinear(
                keyframes.pivotX,
                keyframes.pivotY,
                keyframes.getDuration(),
                timeUs - keyframes.startTime,
                keyframes.interpolator
            )

            view.translationX = scale
            view.translationY = alpha
            view.scaleX = savedState.startRotation * rotationMultiplier
            view.scaleY = savedState.startRotation * rotationMultiplier
            view.rotation = savedState.pivotX + rotationDelta

        } else {
            // Outside the window, the snapshot is written back and cleared, so the next visible
            // frame takes a fresh one.
            restoreState(view)
        }
    }

    private fun saveState(view: View) {
        // Takes a snapshot once per visible stretch, and only for animated stickers.
        if (!savedState.isEnabled && animated) {
            savedState.apply {
                startRotation = view.scaleX
                startScale = view.translationX
                startAlpha = view.translationY
                pivotX = view.rotation
                isEnabled = true
            }
        }
    }

    private fun restoreState(view: View) {
        // Does nothing when no snapshot is held.
        if (savedState.isEnabled && animated) {
            view.translationX = savedState.startScale
            view.translationY = savedState.startAlpha
            view.scaleX = savedState.startRotation
            view.scaleY = savedState.startRotation
            view.rotation = savedState.pivotX
            savedState.isEnabled = false
        }
    }

    /**
     * Renders only inside the destination range and returns null otherwise.
     */
    override fun renderBitmapAtTime(timeUs: Long, gestureHost: GestureHost?): Bitmap? {
        if (containsTime(timeUs)) {
            return getEffectBitmap(gestureHost, timeUs)
        }
        return null
    }

    /**
     * The base returns null, so getEffectBitmap draws nothing onto its canvas unless a subclass
     * supplies a frame.
     */
    open fun renderBitmap(gestureHost: GestureHost?, timeUs: Long): Bitmap? {
        return null
    }

    /**
     * With no host, this delegates straight to renderBitmap. With a host, only kind 0 is
     * rasterized: a transparent ARGB_4444 canvas sized to videoRect times scaleX and scaleY, with
     * the frame drawn into the scaled sticker bounds, rotated about their centre and faded by the
     * view's alpha. Other kinds return null.
     */
    open fun getEffectBitmap(gestureHost: GestureHost?, timeUs: Long = -1, scaleX: Float = 1.0f, scaleY: Float = 1.0f, rotate: Boolean = true): Bitmap? {
        if (gestureHost != null) {
            when (kind) {
                0 -> {

                    val rectBounds = gestureHost.videoRect
                    // If the scaled width or height truncates to 0, Bitmap.createBitmap throws
                    // IllegalArgumentException.
                    val bitmap = Bitmap.createBitmap((rectBounds.width() * scaleX).toInt(), (rectBounds.height() * scaleY).toInt(), Bitmap.Config.ARGB_4444)
                    val canvas = Canvas(bitmap)

                    val view = gestureHost.findView(this)
                    if (view != null) {
                        // This local bounds shadows the field, and the rect returned by boundsOf
                        // is scaled in place.
                        val bounds = gestureHost.boundsOf(this)

                        bounds.set(bounds.left * scaleX, bounds.top * scaleY,
                            bounds.right * scaleX, bounds.bottom * scaleY)
                        val rotation = if (rotate) view.rotation else 0f
                        // Maps view alpha 0..1 to Paint alpha 0..255; for example, 0.5 gives 127
                        // after truncation.
                        val alpha = view.alpha * 255
                        val frame = renderBitmap(gestureHost, timeUs)
                        if (frame != null) {
                            val src = Rect(0, 0, frame.width, frame.height)
                            val paint = Paint().apply {
                                this.alpha = alpha.toInt()
                                isAntiAlias = true
                                isFilterBitmap = true
                            }

                            canvas.drawFilter = PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG)
                            canvas.rotate(rotation, bounds.centerX(), bounds.centerY())
                            canvas.drawBitmap(frame, src, bounds, paint)
                        }
                    }

                    // Returned even when the view or frame is missing, in which case it stays
                    // blank.
                    return bitmap
                }

                else -> return null
            }
        } else {
            return renderBitmap(gestureHost, timeUs)
        }
    }

    override fun showOrHideAtTime(time: Long, gestureHost: GestureHost?, direct: Boolean) {

        val view = gestureHost?.findView(this)
        view?.let {
            val containsTime = containsTime(time)
            // Kind 1 stays hidden even inside its range.
            if (containsTime && kind != 1) {
                view.visibility = View.VISIBLE
                // time is multiplied by 1000 to match the timeUs scale that keyframes are compared
                // against.
                applyAnimation(it, time * 1000)
            } else {
                // Hiding also refreshes the host and puts back the view's pre-animation
                // properties.
                view.visibility = View.INVISIBLE
                gestureHost?.refresh()
                restoreState(it)
            }
        }
    }

    override fun applyAtTime(time: Long, gestureHost: GestureHost?, direct: Boolean) {
        showOrHideAtTime(time, gestureHost, direct)
    }

    override fun onViewAttached(view: GestureHost) {
    }

    override fun onViewDetached(view: GestureHost?) {
    }

    /**
     * Returns the view to its snapshot if one is held.
     */
    open fun restoreView(gestureHost: GestureHost?) {

        val view = gestureHost?.findView(this)
        if (view != null) {
            restoreState(view)
        }
    }

    override fun clearListeners() {
        super.clearListeners()
        // Because copyTo and copyFrom share the bitmaps list, recycling here also affects any
        // instance holding that list.
        bitmaps.map {
            BitmapUtils.recycleBitmap(it)
        }
        bitmaps.clear()
        frameThumbBitmapList.map {
            BitmapUtils.recycleBitmap(it)
        }
        frameThumbBitmapList.clear()
        listeners.clear()
    }

    /**
     * Copies field by field: timeRange gets its own VideoTime, but bounds, bitmaps, keyframes,
     * savedState and drawable are the same objects in both instances, so a change to one shows in
     * the other.
     */
    override fun copyTo(action: EditBean):EditBean {
        super.copyTo(action)
        if(action is StickerEffect) {
            action.defaultBitmapWidth = defaultBitmapWidth
            action.defaultBitmapHeight = defaultBitmapHeight
            action.defaultPadding = defaultPadding
            action.bitmapSize = bitmapSize
            action.drawable = drawable
            action.backgroundColor = backgroundColor
            action.strokeColor = strokeColor
            action.imageUri = imageUri
            action.text = text
            action.layer = layer
            action.timeRange = timeRange.copy()
            action.bounds = bounds
            action.opacity = opacity
            action.kind = kind
            action.zOrder = zOrder
            action.enabled = enabled
            action.highlighted = highlighted
            action.bitmaps = bitmaps
            action.keyframes = keyframes
            action.animated = animated
            action.savedState = savedState
        }
        return action
    }

    /**
     * Builds a new StickerEffect through copyTo, so it shares the objects listed there.
     */
    override fun duplicate() : EditBean{
        val eb = StickerEffect()
        return copyTo(eb)
    }

    /**
     * Mirror of copyTo in the other direction; timeRange values are copied into the existing
     * VideoTime, and visible is copied as well.
     */
    override fun copyFrom(eb:EditBean) {
        super.copyFrom(eb)

        if(eb is StickerEffect) {
            defaultBitmapWidth = eb.defaultBitmapWidth
            defaultBitmapHeight = eb.defaultBitmapHeight
            defaultPadding = eb.defaultPadding
            bitmapSize = eb.bitmapSize
            drawable = eb.drawable
            backgroundColor = eb.backgroundColor
            strokeColor = eb.strokeColor
            imageUri = eb.imageUri
            text = eb.text
            layer = eb.layer
            timeRange.copyFrom(eb.timeRange)
            visible = eb.visible
            bounds = eb.bounds
            opacity = eb.opacity
            kind = eb.kind
            zOrder = eb.zOrder
            enabled = eb.enabled
            highlighted = eb.highlighted
            bitmaps = eb.bitmaps
            keyframes = eb.keyframes
            animated = eb.animated
            savedState = eb.savedState
        }
    }

    override fun reset() {
    }
}
