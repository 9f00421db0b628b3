/*
 * Draws a timeline around a fixed playhead and turns touches into seeks, picks, trims and moves.
 * x() maps time to pixels, with the playhead at mid-width and pxPerMs pixels per ms, so changing
 * position scrolls everything drawn. ACTION_DOWN chooses a Drag mode from where the finger lands
 * on the picked clip and records that clip's state. MOVE and UP then apply the finger's offset
 * from that state. Results go out through separate listeners for seeking, picking, editing and the
 * add button, and onProgress keeps the playhead on playback.
 */
package com.pribelio.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.android.absbase.utils.DisplayUtils
import com.pribelio.function.editor.PositionListener
import com.pribelio.function.editor.track.BeanGroup
import com.pribelio.function.editor.track.EditBean
import com.pribelio.function.editor.track.EffectClip
import com.pribelio.function.editor.track.MusicClip
import com.pribelio.function.editor.track.StickerEffect
import com.pribelio.function.editor.track.TextClip
import com.pribelio.function.timer.PlaybackTimer

/**
 * The timeline under the preview: the main track's clips as thumbnails, the overlay clips (music,
 * texts, stickers) as bars below, a fixed playhead in the middle and a "+" after the last clip.
 * Dragging the strip moves the playhead; a tap picks a clip; the picked clip's handles trim it,
 * and a picked overlay clip moves in time when its bar is dragged.
 */
class EffectEditLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs), PlaybackTimer.TimerListener {

    interface EffectEditListener {
        fun onEffectClick(effectBean: EditBean)
        fun onEffectFocus(effectBean: EditBean)
        fun onEffectFocusCleared()
        fun onEffectGestureFinished(effectBean: EditBean?, apply: Boolean, edit: Boolean)
        fun onEffectTrimmed(effectBean: EditBean, originStart: Long, originEnd: Long?, apply: Boolean)
        fun onEffectChanged()
        fun onEffectTimeChanged(effectBean: EditBean, start: Long, end: Long, apply: Boolean)
        fun onAddMediaClick()
        fun deleteEffect(effectBean: EditBean)
        fun onEffectOrderChanged(prevEffectBeanIds: List<Int>)
    }

    interface ItemListener {
        fun onItemSelected()
    }

    private var mainTrack: BeanGroup? = null
    private var overlayTrack: BeanGroup? = null
    /**
     * The listeners are split by role. onTap reports to stateListener, selectListener and
     * itemListener, trims and moves go to editListener, and scrolling goes to dragListener. Any of
     * them may be unset, and calls to a missing one are skipped.
     */
    private var stateListener: EffectEditListener? = null
    private var selectListener: EffectEditListener? = null
    private var editListener: EffectEditListener? = null
    private var dragListener: PositionListener? = null
    private var itemListener: ItemListener? = null
    private var selected: EditBean? = null

    /** The playhead, in ms. */
    private var position = 0L
    /**
     * 60 dp per second of timeline: at density 3 this is 180 px per 1000 ms, so 0.18 px per ms.
     */
    private val pxPerMs = DisplayUtils.dpToPx(context, 60f) / 1000f
    private val rowHeight = DisplayUtils.dpToPx(context, 48f).toFloat()
    private val barHeight = DisplayUtils.dpToPx(context, 20f).toFloat()
    private val handleWidth = DisplayUtils.dpToPx(context, 12f).toFloat()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Filled on ACTION_DOWN from the picked clip and reused by every later move. Deltas therefore
     * always apply to the state at the start of the gesture instead of piling up.
     */
    private var prevStart = 0L

    /** How far the handles of a main clip being trimmed have moved, in ms, until it is applied. */
    private var pendingTrim: Pair<Long, Long>? = null
    private var prevEnd = 0L

    fun setOnEffectStateChangeListener(listener: EffectEditListener) { stateListener = listener }
    fun setOnEffectSelectListener(listener: EffectEditListener) { selectListener = listener }
    fun setOnEffectEditListener(listener: EffectEditListener) { editListener = listener }
    fun setOnDragStateListener(listener: PositionListener) { dragListener = listener }
    fun setOnItemListener(listener: ItemListener) { itemListener = listener }

    fun setTracks(main: BeanGroup, overlay: BeanGroup) {
        mainTrack = main
        overlayTrack = overlay
        updateLayout()
    }

    fun updateLayout() {
        requestLayout()
        invalidate()
    }

    /** Puts the playhead at the start of the [index]th clip of the list. */
    fun scrollToItem(index: Int) {
        // An out-of-range index leaves the playhead where it is. The index counts only the clips
        // that mainClips keeps.
        val clip = mainClips().getOrNull(index) ?: return
        position = clip.timeRange.dstStartTime
        dragListener?.seekTo(position)
        invalidate()
    }

    fun addEffect(bean: EditBean, time: Long) {
        position = time
        updateLayout()
    }

    fun selectEffect(bean: EditBean?) = setSelectedEffect(bean)

    fun setSelectedEffect(bean: EditBean?) {
        selected = bean
        invalidate()
    }

    /** The picked clip's timeline start and end when the current drag began. */
    fun getPrevDstStartTime(): Long = prevStart

    fun getPrevDstEndTime(): Long = prevEnd

    override fun onPlayStart() {}

    override fun onPlayPause() {}

    /**
     * Playback progress moves the playhead, and because every x is relative to it, this scrolls
     * the whole timeline.
     */
    override fun onProgress(duration: Long, position: Long, playing: Boolean) {
        this.position = position
        invalidate()
    }

    override fun onFinish() {}

    /**
     * Main-row clips are the active beans that are not kind 1 and not EffectClip. Main-track
     * EffectClip beans are not drawn, but onTap still hit-tests them.
     */
    private fun mainClips() = mainTrack?.beans.orEmpty().filter { it.isActive && it.kind != 1 && it !is EffectClip }

    private fun overlayClips() = overlayTrack?.beans.orEmpty().filter { it.kind != 1 }

    /**
     * With width 1000, position 5000 and 0.18 px per ms, time 6000 lands at 500 + 180 = 680.
     */
    private fun x(time: Long) = width / 2f + (time - position) * pxPerMs

    private fun rectOf(bean: EditBean): RectF {
        val overlays = overlayClips()
        val row = overlays.indexOf(bean)
        // A bean found in the overlay list gets its own bar row below the main row, and any other
        // bean uses the main row. Row 2 starts at rowHeight + 2 * (barHeight + 4).
        val top = if (row < 0) 0f else rowHeight + row * (barHeight + 4)
        val bottom = if (row < 0) rowHeight else top + barHeight
        return RectF(x(bean.timeRange.dstStartTime), top, x(bean.timeRange.dstEndTime), bottom)
    }

    private fun addRect(): RectF {
        // The add button is a rowHeight square placed 4 px after the latest main clip end, or
        // after time 0 when there are no main clips.
        val end = mainClips().maxOfOrNull { it.timeRange.dstEndTime } ?: 0L
        return RectF(x(end) + 4, 0f, x(end) + 4 + rowHeight, rowHeight)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val rows = overlayClips().size
        // The height fits the main row, one bar plus a 4 px gap for each overlay clip, and 8 px of
        // bottom margin. The width is whatever the parent offers.
        val wanted = (rowHeight + rows * (barHeight + 4) + 8).toInt()
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(wanted, heightMeasureSpec))
    }

    /**
     * Drawing order matters: clips first, then the add button, then the selection frame with its
     * handles, and the playhead last so it stays on top.
     */
    override fun onDraw(canvas: Canvas) {
        paint.style = Paint.Style.FILL
        for (clip in mainClips()) {
            val r = rectOf(clip)
            paint.color = Color.DKGRAY
            canvas.drawRect(r, paint)
            (clip as? StickerEffect)?.let { effect ->
                val thumb = effect.getFrameThumbBitmaps().firstOrNull() ?: effect.bitmaps.firstOrNull()
                // The thumbnail prefers the first frame thumb and falls back to the first bitmap;
                // a recycled bitmap is skipped and leaves only the grey rect.
                if (thumb != null && !thumb.isRecycled) canvas.drawBitmap(thumb, null, r, paint)
            }
        }
        for (clip in overlayClips()) {
            // A StickerEffect's own background colour wins. Otherwise the colour depends on
            // whether the clip is music, text or anything else.
            paint.color = (clip as? StickerEffect)?.backgroundColor ?: when (clip) {
                is MusicClip -> Color.parseColor("#b38ef3")
                is TextClip -> Color.parseColor("#4e9cf3")
                else -> Color.parseColor("#FFB74D")
            }
            canvas.drawRoundRect(rectOf(clip), 6f, 6f, paint)
        }
        paint.color = Color.GRAY
        val add = addRect()
        canvas.drawRect(add, paint)
        paint.color = Color.WHITE
        paint.strokeWidth = 4f
        canvas.drawLine(add.centerX() - add.width() / 4, add.centerY(), add.centerX() + add.width() / 4, add.centerY(), paint)
        canvas.drawLine(add.centerX(), add.centerY() - add.height() / 4, add.centerX(), add.centerY() + add.height() / 4, paint)
        selected?.let { bean ->
            if (bean !is EffectClip) {
                val r = rectOf(bean)
                // While a main clip is being trimmed, its range is applied only on lift. The frame
                // is therefore shifted by the pending offset in pixels, moving only the edge of
                // the current drag.
                pendingTrim?.let { (left, right) ->
                    if (drag == Drag.LEFT) r.left += left * pxPerMs else r.right += right * pxPerMs
                }
                paint.style = Paint.Style.STROKE
                paint.color = Color.parseColor("#FF5722")
                canvas.drawRect(r, paint)
                paint.style = Paint.Style.FILL
                canvas.drawRect(r.left - handleWidth, r.top, r.left, r.bottom, paint)
                canvas.drawRect(r.right, r.top, r.right + handleWidth, r.bottom, paint)
            }
        }
        paint.color = Color.WHITE
        // The playhead is a 4 px bar at mid-width over the full height, matching the centre used
        // by x().
        canvas.drawRect(width / 2f - 2, 0f, width / 2f + 2, height.toFloat(), paint)
    }

    private enum class Drag { NONE, SCROLL, LEFT, RIGHT, MOVE }

    private var drag = Drag.NONE
    private var downX = 0f
    private var downPosition = 0L
    private var downSrcStart = 0L
    private var downSrcEnd = 0L

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downPosition = position
                // Scroll is the default: with no picked clip, or a touch outside its handles and
                // bar, the finger drags the timeline.
                drag = Drag.SCROLL
                val bean = selected?.takeIf { it !is EffectClip }
                if (bean != null) {
                    val r = rectOf(bean)
                    val inRow = event.y in r.top..r.bottom
                    drag = when {
                        // The handles lie just outside the clip's rect, handleWidth wide on each
                        // side, and only beans whose isActive is false can be moved by their body.
                        inRow && event.x in r.left - handleWidth..r.left -> Drag.LEFT
                        inRow && event.x in r.right..r.right + handleWidth -> Drag.RIGHT
                        inRow && !bean.isActive && event.x in r.left..r.right -> Drag.MOVE
                        else -> Drag.SCROLL
                    }
                    // The picked clip's timeline and source ranges are captured once here. Every
                    // later MOVE and the final UP measure from them.
                    prevStart = bean.timeRange.dstStartTime
                    prevEnd = bean.timeRange.dstEndTime
                    downSrcStart = bean.timeRange.srcStartTime
                    downSrcEnd = bean.timeRange.srcEndTime
                }
                // Scroll gestures are bracketed by onPlayStop here and onPlayStart on lift; other
                // drag modes send neither.
                if (drag == Drag.SCROLL) dragListener?.onPlayStop()
            }
            MotionEvent.ACTION_MOVE -> {
                // The finger's offset from touch-down is converted from pixels to ms: 90 px at
                // 0.18 px per ms is 500 ms.
                val deltaMs = ((event.x - downX) / pxPerMs).toLong()
                val bean = selected
                when (drag) {
                    Drag.SCROLL -> {
                        val total = mainTrack?.totalDuration ?: 0L
                        // Dragging right moves back in time. The playhead is clamped to 0..the
                        // main track's total duration, or to 0 with no track.
                        position = (downPosition - deltaMs).coerceIn(0L, maxOf(total, 0L))
                        dragListener?.seekTo(position)
                        invalidate()
                    }
                    Drag.LEFT, Drag.RIGHT -> if (bean != null) trim(bean, deltaMs, false)
                    Drag.MOVE -> if (bean != null) {
                        // A move keeps the clip's length and only stops at 0: start 1000, end 3000
                        // and delta -1500 give 0..2000.
                        val start = (prevStart + deltaMs).coerceAtLeast(0L)
                        editListener?.onEffectTrimmed(bean, start, start + (prevEnd - prevStart), false)
                        invalidate()
                    }
                    Drag.NONE -> {}
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val deltaMs = ((event.x - downX) / pxPerMs).toLong()
                val bean = selected
                // Under 10 px of horizontal travel counts as a tap in every drag mode and goes to
                // onTap, instead of finishing a trim or a move.
                val tap = Math.abs(event.x - downX) < 10
                when {
                    tap -> onTap(event.x, event.y)
                    (drag == Drag.LEFT || drag == Drag.RIGHT) && bean != null -> trim(bean, deltaMs, true)
                    drag == Drag.MOVE && bean != null -> {
                        val start = (prevStart + deltaMs).coerceAtLeast(0L)
                        editListener?.onEffectTrimmed(bean, start, start + (prevEnd - prevStart), true)
                    }
                }
                if (drag == Drag.SCROLL) dragListener?.onPlayStart()
                // Resetting drag here means each gesture's mode comes only from its own
                // ACTION_DOWN.
                drag = Drag.NONE
            }
        }
        return true
    }

    /**
     * A main clip's source range follows the dragged handle and is applied when the finger lifts,
     * as one trim; an overlay clip's time on the timeline follows it as it moves.
     */
    private fun trim(bean: EditBean, deltaMs: Long, apply: Boolean) {
        if (bean.isActive) {
            // A main clip's source end may grow up to the larger of its anchor and its end at
            // touch-down.
            val limit = maxOf(bean.anchor, downSrcEnd)
            // The left handle stays between 0 and MIN_LENGTH before the source end. With source
            // 2000..6000, delta -3000 gives 0 and delta 5000 gives 5500.
            val start = if (drag == Drag.LEFT) (downSrcStart + deltaMs).coerceIn(0L, downSrcEnd - MIN_LENGTH) else downSrcStart
            val end = if (drag == Drag.RIGHT) (downSrcEnd + deltaMs).coerceIn(downSrcStart + MIN_LENGTH, limit) else downSrcEnd
            // pendingTrim holds both edges' offsets from touch-down for onDraw. It is cleared when
            // the trim is applied, so the frame returns to the bean's own range.
            pendingTrim = (start - downSrcStart) to (end - downSrcEnd)
            if (apply) {
                pendingTrim = null
                editListener?.onEffectTimeChanged(bean, start, end, true)
            }
        } else {
            // Beans with isActive false change their timeline range at once. The right edge has no
            // upper limit, only a minimum of MIN_LENGTH after the start.
            val start = if (drag == Drag.LEFT) (prevStart + deltaMs).coerceIn(0L, prevEnd - MIN_LENGTH) else prevStart
            val end = if (drag == Drag.RIGHT) (prevEnd + deltaMs).coerceAtLeast(prevStart + MIN_LENGTH) else prevEnd
            editListener?.onEffectTrimmed(bean, start, end, apply)
        }
        invalidate()
    }

    private fun onTap(x: Float, y: Float) {
        if (addRect().contains(x, y)) {
            stateListener?.onAddMediaClick()
            return
        }
        // Overlay bars are tested before main clips, and main-track EffectClip beans come last. A
        // hit calls onEffectClick and onItemSelected, and a miss clears focus; selected itself
        // changes only through setSelectedEffect.
        val hit = (overlayClips() + mainClips()).firstOrNull { rectOf(it).contains(x, y) }
            ?: mainTrack?.beans.orEmpty().filterIsInstance<EffectClip>().firstOrNull { rectOf(it).contains(x, y) }
        if (hit == null) {
            selectListener?.onEffectFocusCleared()
        } else {
            selectListener?.onEffectClick(hit)
            itemListener?.onItemSelected()
        }
        invalidate()
    }

    companion object {
        /**
         * The shortest length in ms that a trim can leave, for both kinds of clip.
         */
        private const val MIN_LENGTH = 500L
    }
}
