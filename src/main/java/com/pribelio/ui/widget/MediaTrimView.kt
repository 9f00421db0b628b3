package com.pribelio.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.android.absbase.utils.DisplayUtils
import com.pribelio.function.editor.track.EditBean

/**
 * A bar over a clip's whole source with two handles that pick the part used; reports the handles
 * as they move and the picked range when they are let go.
 */
open class MediaTrimView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    interface OnTimeChangeListener {
        fun onTimeChanged(isStartChanged: Boolean, isEndChanged: Boolean, currentTime: Long)
        fun onTrimStarted(isStartChanged: Boolean, isEndChanged: Boolean)
        fun onTrimFinished(isStartChanged: Boolean, isEndChanged: Boolean, startTime: Long, endTime: Long)
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Each handle is this wide, and the track runs between the two handle widths at the ends.
     */
    private val handleWidth = DisplayUtils.dpToPx(context, 14f).toFloat()
    private var arrowColor = Color.WHITE
    private var listener: OnTimeChangeListener? = null

    /** The whole length and the picked part, in ms. */
    protected var total = 0L
    protected var rangeStart = 0L
    protected var rangeEnd = 0L
    private var dragLeft = false
    private var dragRight = false
    private var downX = 0f
    private var downStart = 0L
    private var downEnd = 0L

    init {
        layoutParams = android.view.ViewGroup.LayoutParams(DisplayUtils.getScreenWidth(), DisplayUtils.dpToPx(context, 56f))
    }

    fun setEffectBean(bean: EditBean?) {
        if (bean == null) return reset()
        // The bar spans the larger of anchor and source end, so the end handle never lies past the
        // bar.
        total = maxOf(bean.anchor, bean.timeRange.srcEndTime)
        rangeStart = bean.timeRange.srcStartTime
        rangeEnd = bean.timeRange.srcEndTime
        invalidate()
    }

    fun setArrowColor(color: Int) {
        arrowColor = color
        invalidate()
    }

    fun setOnTimeChangeListener(listener: OnTimeChangeListener?) {
        this.listener = listener
    }

    fun reset() {
        total = 0
        rangeStart = 0
        rangeEnd = 0
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec).takeIf { it > 0 } ?: DisplayUtils.getScreenWidth(),
            resolveSize(DisplayUtils.dpToPx(context, 56f), heightMeasureSpec))
    }

    /**
     * Maps a time to x on the track. Example: width 1000, handleWidth 40, total 10000, time 5000
     * gives 40 + 920 * 0.5 = 500. With no length, everything sits at the left end.
     */
    private fun xOf(time: Long): Float =
        if (total <= 0) handleWidth else handleWidth + (width - 2 * handleWidth) * time / total

    override fun onDraw(canvas: Canvas) {
        val h = height.toFloat()
        paint.color = Color.DKGRAY
        canvas.drawRect(handleWidth, h / 4, width - handleWidth, h * 3 / 4, paint)
        paint.color = Color.parseColor("#FF5722")
        val l = xOf(rangeStart)
        val r = xOf(rangeEnd)
        canvas.drawRect(l, h / 4, r, h * 3 / 4, paint)
        paint.color = arrowColor
        canvas.drawRect(l - handleWidth, 0f, l, h, paint)
        canvas.drawRect(r, 0f, r + handleWidth, h, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // With no length set, touches are left to the parent.
        if (total <= 0) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Each grab zone reaches a further handle width outward. The left handle is tested
                // first, so it wins when the handles touch.
                dragLeft = event.x in xOf(rangeStart) - 2 * handleWidth..xOf(rangeStart) + handleWidth
                dragRight = !dragLeft && event.x in xOf(rangeEnd) - handleWidth..xOf(rangeEnd) + 2 * handleWidth
                if (!dragLeft && !dragRight) return false
                downX = event.x
                downStart = rangeStart
                downEnd = rangeEnd
                // Keeps a scrolling parent from taking over the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                onHandleDown(dragLeft, dragRight)
            }
            MotionEvent.ACTION_MOVE -> {
                // Measured from the down point rather than the last move, so rounding does not
                // pile up. Example: 92 px on a 920 px track of 10000 ms is 1000 ms.
                val delta = ((event.x - downX) / (width - 2 * handleWidth) * total).toLong()
                val before = if (dragLeft) rangeStart else rangeEnd
                // Both clamps keep at least MIN_LENGTH ms between the handles and keep both inside
                // 0..total.
                if (dragLeft) rangeStart = (downStart + delta).coerceIn(0L, rangeEnd - MIN_LENGTH)
                if (dragRight) rangeEnd = (downEnd + delta).coerceIn(rangeStart + MIN_LENGTH, total)
                val now = if (dragLeft) rangeStart else rangeEnd
                // Reported only when the clamped value really changed. The offset is the change
                // since the last report.
                if (now != before) onHandleMove(dragLeft, dragRight, now - before, now)
                invalidate()
            }
            // A cancel also finishes, so every onTrimStarted is followed by onTrimFinished.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                onHandleUp(dragLeft, dragRight)
                dragLeft = false
                dragRight = false
            }
        }
        return true
    }

    protected open fun onHandleDown(left: Boolean, right: Boolean) {
        listener?.onTrimStarted(left, right)
    }

    protected open fun onHandleMove(left: Boolean, right: Boolean, offset: Long, time: Long) {
        listener?.onTimeChanged(left, right, time)
    }

    protected open fun onHandleUp(left: Boolean, right: Boolean) {
        // A flag is true only when that handle ended somewhere other than where it was grabbed.
        listener?.onTrimFinished(left && rangeStart != downStart, right && rangeEnd != downEnd, rangeStart, rangeEnd)
    }

    companion object {
        const val MIN_LENGTH = 500L
    }
}
