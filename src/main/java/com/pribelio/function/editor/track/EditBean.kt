/*
 * A timeline item whose VideoTime maps a source range (src) onto a destination range (dst), along
 * with its layer, kind and display flags. duration comes from the dst range and sourceLength from
 * the src range. moveRange changes only dst, and trimRange changes only src. Hooks for playback,
 * gestures and rendering are empty here for subclasses to override. copyTo, duplicate and copyFrom
 * carry the same set of fields, id included.
 */
package com.pribelio.function.editor.track

import android.graphics.Bitmap
import com.pribelio.ui.widget.gesture.GestureHost
import com.pribelio.utils.MediaTypeChecker
import java.util.Collections

open class EditBean {
    /**
     * 唯一标识符
     */
    var id: Int = hashCode()
        private set

    var anchor: Long = 0

    var isActive: Boolean = true

    /**
     * copyTo and copyFrom set this to the source's destination duration.
     */
    private var cachedDuration: Long = 0

    /**
     * 图层
     */
    var layer: Int = MediaTypeChecker.EffectType.defaultLayer()

    /**
     * 视频时间坐标系的位移关系
     */
    var timeRange: VideoTime = VideoTime(0, 0, 0, 0)

    /**
     * 自定义类型标签
     */
    var kind = VIDEO

    /**
     * 是否可见
     */
    var visible = true
        protected set

    /**
     * 是否锁定
     */
    var locked = false

    /**
     * 是否高亮
     */
    var highlighted = false

    /**
     * 是否启用
     */
    var enabled = true

    /**
     * Synchronized list. addListener and removeListener check contains and then modify, which are
     * two separate calls.
     */
    protected val listeners = Collections.synchronizedList(mutableListOf<BitmapListener>())

    /**
     * 获取时间长度
     */
    val duration: Long
        get() {
            return timeRange.dstEndTime - timeRange.dstStartTime
        }

    val sourceLength: Long
        get() = timeRange.srcEndTime - timeRange.srcStartTime

    /**
     * 是否是转场
     */
    val isTransition: Boolean
        get() = kind == TRANS

    /**
     * 普通片段且处于高亮状态
     */
    open fun isHighlightedClip(): Boolean {
        return kind == VIDEO && highlighted
    }

    /**
     * 移动时校验
     */
    open fun isValidMove(moveStart: Long?, moveEnd: Long?): Boolean {
        return true
    }

    /**
     * 裁剪时校验
     */
    open fun isValidTrim(trimStart: Long?, trimEnd: Long?): Boolean {
        return true
    }

    /**
     * duration is read before dstStartTime changes, because changing the start would change it.
     * With dst 10..40: (100) gives 100..130, (null, 50) gives 10..50, and (100, 150) gives
     * 100..150.
     */
    open fun moveRange(newStart: Long?, newEnd: Long? = null) {
        val duration = duration
        newStart?.let {
            timeRange.dstStartTime = it
        }
        timeRange.dstEndTime = newEnd ?: (duration + timeRange.dstStartTime)
    }

    /**
     * Changes only the source range, so duration stays the same.
     */
    open fun trimRange(trimStart: Long?, trimEnd: Long?) {
        trimStart?.let {
            timeRange.srcStartTime = it
        }
        trimEnd?.let {
            timeRange.srcEndTime = it
        }
    }

    /**
     * Both ends are inclusive: a 0..100 range contains both 0 and 100.
     */
    open fun containsTime(time: Long): Boolean {
        val start = timeRange.dstStartTime
        val end = timeRange.dstEndTime
        return start <= time && end >= time
    }

    /**
     * 应用状态
     */
    open fun applyAtTime(time: Long, widget: GestureHost?, showGizmo: Boolean) {
        showOrHideAtTime(time, widget, showGizmo)
    }

    open fun showOrHideAtTime(time: Long, widget: GestureHost?, showGizmo: Boolean) {}

    open fun applyGesture(widget: GestureHost?) {}

    open fun renderBitmapAtTime(time: Long, widget: GestureHost?): Bitmap? {
        return null
    }

    /**
     * anchor, isActive, locked and listeners are not carried over.
     */
    open fun copyTo(action: EditBean): EditBean {
        action.layer = layer
        action.id = id
        action.cachedDuration = duration
        action.timeRange = timeRange.copy()
        action.visible = visible
        action.kind = kind
        action.enabled = enabled
        action.highlighted = highlighted
        return action
    }

    open fun duplicate():EditBean{
        return copyTo(EditBean())
    }

    /**
     * Unlike copyTo, this writes into the existing timeRange object with copyFrom instead of
     * assigning a new one.
     */
    open fun copyFrom(eb: EditBean){
        layer = eb.layer
        id = eb.id
        cachedDuration = eb.duration
        timeRange.copyFrom(eb.timeRange)
        visible = eb.visible
        kind = eb.kind
        enabled = eb.enabled
        highlighted = eb.highlighted
    }

    /**
     * A listener that is already registered is not added twice.
     */
    fun addListener(listener: BitmapListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun removeListener(listener: BitmapListener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener)
        }
    }

    open fun clearListeners() {
        listeners.clear()
    }

    interface BitmapListener {
        fun onThumbnails(bitmaps: List<Bitmap?>)
        fun onThumbnail(position: Int, bitmap: Bitmap?)
    }

    open fun reset() {

    }

    open fun onViewAttached(view: GestureHost) {

    }

    open fun onViewDetached(view: GestureHost?) {}

    /** Pauses the media this clip plays on the host. */
    open fun pausePlayback(host: GestureHost?) {}

    /**
     * VIDEO and TRANS are the values compared against kind.
     */
    companion object Interpolator2 {

        const val VIDEO = 0
        const val TRANS = 1

        /**
         * 按百分比在 v1 与 v2 之间线性插值
         */
        fun lerp(percent: Int, v1: Float, v2: Float): Float {
            // Example: percent 25 between 0 and 8 gives 2. A percent outside 0..100 extrapolates
            // beyond v1 or v2.
            return (v2 - v1) * percent / 100f + v1
        }
    }
}
