package com.pribelio.ui.widget

import android.content.Context
import android.util.AttributeSet

/** The trim bar of a song: reports each handle step as an offset in ms. */
class SoundTrimView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : MediaTrimView(context, attrs) {
    interface TrimChangeListener {
        fun onTrimStart(left: Boolean, right: Boolean)
        fun onTrimEnd(left: Boolean, right: Boolean)
        fun onTrimChanged(left: Boolean, right: Boolean, offset: Long)
    }

    private var trimListener: TrimChangeListener? = null

    /**
     * Takes a different listener type from the base setter. The overrides below never call the
     * base listener, so only this one is told.
     */
    fun setOnTimeChangeListener(listener: TrimChangeListener?) {
        trimListener = listener
    }

    /**
     * These setters do not clamp. The drag code relies on 0 <= start, start + MIN_LENGTH <= end <=
     * duration.
     */
    fun setDuration(duration: Long) {
        total = duration
        invalidate()
    }

    fun setStartTime(time: Long) {
        rangeStart = time
        invalidate()
    }

    fun setEndTime(time: Long) {
        rangeEnd = time
        invalidate()
    }

    override fun onHandleDown(left: Boolean, right: Boolean) {
        trimListener?.onTrimStart(left, right)
    }

    /**
     * The offset is the ms change since the last report; it is negative when the handle moves
     * left.
     */
    override fun onHandleMove(left: Boolean, right: Boolean, offset: Long, time: Long) {
        trimListener?.onTrimChanged(left, right, offset)
    }

    override fun onHandleUp(left: Boolean, right: Boolean) {
        trimListener?.onTrimEnd(left, right)
    }
}
