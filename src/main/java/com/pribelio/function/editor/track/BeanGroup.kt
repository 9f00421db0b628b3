/*
 * Keeps an ordered list of child EditBeans and places the active VIDEO children end to end on the
 * destination timeline. Changes to order or membership end in relayout, which rewrites each
 * laid-out child's destination range and moves StickerEffect keyframes with it. Playback, gesture,
 * width and render calls are passed to the children in list order, so list order sets both
 * timeline order and drawing order.
 */
package com.pribelio.function.editor.track

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import com.pribelio.ui.widget.gesture.GestureHost
import java.util.LinkedList

class BeanGroup : StickerEffect() {

    /**
     * 按照顺序排列的实体类集合
     */
    val beans = ArrayList<EditBean>()

    /**
     * 额外计入总时长的偏移量
     */
    var startOffset: Long = 0

    /**
     * relayout writes this to the first child's enabled flag. It starts false and nothing here
     * changes it, so after any relayout the first child's enabled is false, even though the loop
     * had just set it to true.
     */
    private var firstEnabled = false

    /**
     * 启用的普通片段时长之和加上偏移量
     */
    val totalDuration: Long
        get() {
            // The 1-unit gaps that relayout leaves are not counted. For example, active clips of
            // 100 and 200 with startOffset 50 give 350, even though the laid-out clips end at 301.
            return beans.filter { it.isActive && it.kind == EditBean.VIDEO }.sumOf { it.duration } + startOffset
        }

    /**
     * 未启用且图层不为 1 的片段中，结束时间相对 start 的最大差值，最小为 0
     */
    fun getMaxEndAfter(start: Long): Long {
        // Example: inactive beans ending at 500 and 300 with start 400 give max(100, -100) = 100.
        // If every match ends before start the result is 0, and with no match the result is also
        // 0.
        return beans.filter { it.layer != 1 && !it.isActive }.maxOfOrNull { it.timeRange.dstEndTime - start }?.coerceAtLeast(0L) ?: 0L
    }

    /**
     * 将启用的普通片段依次首尾相接排列
     */
    fun relayout() {
        // Running start position for the next laid-out clip. Inactive and TRANS children keep
        // their old ranges and do not move this forward.
        var duration = 0L
        beans.forEach {
            if (it.isActive && it.kind == EditBean.VIDEO) {
                it.enabled = true
                // newEnd is null, so moveRange keeps each clip's length.
                it.moveRange(duration)
                if (it is StickerEffect) {
                    // Runs after moveRange so the keyframes get the updated destination range.
                    it.keyframes.shiftTime(it.timeRange.dstStartTime, it.timeRange.dstEndTime)
                }
                // Example: durations 100 and 200 give ranges 0..100 and 101..301. The +1 keeps
                // neighbouring clips from sharing a boundary time under the inclusive containsTime
                // check.
                duration += it.duration + 1
            }
        }
        beans.firstOrNull()?.enabled = firstEnabled
    }

    /**
     * Matches by id, not by object, and returns -1 when absent. Copies made by copyTo keep their
     * id, so a copy counts as contained.
     */
    fun indexOfId(id: Int): Int {
        return beans.indexOfFirst { it.id == id }
    }

    fun containsBean(bean: EditBean): Boolean {
        return -1 != indexOf(bean)
    }

    fun indexOf(bean: EditBean): Int {
        return indexOfId(bean.id)
    }

    override fun getCount(): Int {
        return beans.size
    }

    fun findById(id: Int): EditBean? {
        return beans.firstOrNull { it.id == id }
    }

    fun getIds(): List<Int> {
        return beans.map { it.id }
    }

    /**
     * The default index of -1, or any index outside 0..size, appends the bean. An inactive bean is
     * inserted without a relayout.
     */
    fun addBean(bean: EditBean, index: Int = -1) {
        if (beans.contains(bean)) {
            return
        }
        if (index in 0..beans.size) beans.add(index, bean) else beans.add(bean)
        if (bean.isActive) {
            relayout()
        }
    }

    fun removeBean(bean: EditBean) {
        if (beans.contains(bean)) {
            beans.remove(bean)
            if (bean.isActive) {
                relayout()
            }
        }
    }

    fun clearBeans(){
        beans.clear()
        relayout()
    }

    /**
     * Unlike addBean, duplicates are not checked and relayout always runs. A null list does
     * nothing.
     */
    fun addBeans(beans: List<EditBean>?) {
        if (beans == null) {
            return
        }
        this.beans.addAll(beans)
        relayout()
    }

    /**
     * Only sets animated on StickerEffect children. The enabled flags stay as they are.
     */
    fun setAllEnabled(enabled: Boolean) {
        beans.forEach {
            if (it is StickerEffect) {
                it.animated = enabled
            }
        }
    }

    fun moveBean(effectBean: EditBean, toEnd: Boolean = true) {
        if (beans.size > 1) {
            val index = indexOf(effectBean)
            if (index >= 0) {
                beans.removeAt(index)
                if (toEnd) {
                    beans.add(effectBean)
                } else {
                    beans.add(0, effectBean)
                }
                relayout()
            }
        }
    }

    /**
     * Example with next=true: [A, T, B] rotates to [T, B, A]. T is a transition, so it rotates
     * again to [B, A, T]. count < size caps the loop at one full turn, so an all-transition list
     * ends in its starting order.
     */
    fun rotate(next: Boolean = true) {
        if (beans.size > 1) {
            val updateBeans = LinkedList<EditBean?>(beans)
            // 头部为转场时继续旋转
            var head: EditBean?
            var count = 0
            do {
                if (next) {
                    updateBeans.addLast(updateBeans.pollFirst())
                } else {
                    updateBeans.addFirst(updateBeans.pollLast())
                }
                count++
                head = updateBeans.peekFirst()
            } while (head != null && head.kind == EditBean.TRANS && count < beans.size)
            beans.clear()
            beans.addAll(updateBeans.filterNotNull())
            relayout()
        }
    }

    /**
     * Transitions, inactive children and children that are not StickerEffect add 0 width.
     */
    override fun computeWidth(widthMeasureSpec: Int, heightMeasureSpec: Int): Int {
        var width = 0
        beans.forEach {
            if (it is StickerEffect && it.isActive && it.kind != EditBean.TRANS) {
                width += it.computeWidth(widthMeasureSpec, heightMeasureSpec)
            }
        }
        return width
    }

    override fun computeCroppedWidth(widthMeasureSpec: Int, heightMeasureSpec: Int): Int {
        var croppedWidth = 0
        beans.forEach {
            if (it is StickerEffect && it.isActive && it.kind != EditBean.TRANS) {
                croppedWidth += it.computeCroppedWidth(widthMeasureSpec, heightMeasureSpec)
            }
        }
        return croppedWidth
    }

    /**
     * Only children are checked. The group's own highlighted flag is not used.
     */
    override fun isHighlightedClip(): Boolean {
        beans.forEach {
            if (it.isHighlightedClip()) {
                return true
            }
        }
        return false
    }

    override fun applyAtTime(time: Long, widget: GestureHost?, showGizmo: Boolean) {
        beans.forEach {
            it.applyAtTime(time, widget, showGizmo)
        }
    }

    override fun showOrHideAtTime(time: Long, widget: GestureHost?, showGizmo: Boolean) {
        beans.forEach {
            it.showOrHideAtTime(time, widget, showGizmo)
        }
    }

    override fun applyGesture(widget: GestureHost?) {
        beans.forEach {
            it.applyGesture(widget)
        }
    }

    override fun restoreView(widget: GestureHost?) {
        beans.forEach {
            if (it is StickerEffect) {
                it.restoreView(widget)
            }
        }
    }

    override fun pausePlayback(host: GestureHost?) {
        beans.forEach { it.pausePlayback(host) }
    }

    /**
     * Returns null if there is no widget or if videoRect has zero width or height. Otherwise each
     * non-null child bitmap is drawn unscaled at the origin, in list order, so later children
     * paint over earlier ones.
     */
    override fun renderBitmapAtTime(time: Long, widget: GestureHost?): Bitmap? {
        widget ?: return null
        val videoRect = widget.videoRect
        val vw = videoRect.width()
        val vh = videoRect.height()
        if (vw == 0 || vh == 0) {
            return null
        }
        val bitmap = Bitmap.createBitmap(vw, vh, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        val drawFilter = PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG)
        paint.isAntiAlias = true
        paint.isFilterBitmap = true
        canvas.drawFilter = drawFilter
        beans.forEach { bean ->
            bean.renderBitmapAtTime(time, widget)?.also { bmp ->
                canvas.drawBitmap(bmp, 0f, 0f, paint)
            }
        }
        return bitmap
    }

    /**
     * When the target is a BeanGroup, its children are replaced by duplicates of this group's
     * children and then laid out again.
     */
    override fun copyTo(action: EditBean): EditBean {
        super.copyTo(action)
        val group = action as? BeanGroup
        group?.let {
            it.beans.clear()
            it.beans.addAll(beans.map { b -> b.duplicate() }.toMutableList())
            it.relayout()
        }
        return action
    }

    override fun duplicate(): EditBean {
        return copyTo(BeanGroup())
    }

    /**
     * Matching indexes update the existing children in place. Source children beyond this list's
     * length are added as the same objects, not duplicated. Local children beyond the source
     * length are dropped. Example: local 3 and source 2 keeps and updates two children; local 1
     * and source 3 updates one and shares two.
     */
    override fun copyFrom(eb: EditBean) {
        super.copyFrom(eb)
        val group = eb as? BeanGroup
        group?.let {
            for (index in it.beans.indices) {
                val targetBean = it.beans[index]
                if (index >= beans.size) {
                    beans.add(targetBean)
                } else {
                    val oldBean = beans[index]
                    oldBean.copyFrom(targetBean)
                }
            }
            beans.removeAll(beans.subList(it.beans.size, beans.size))
            relayout()
        }
    }

    /**
     * Clears this bean's listeners and each child's, then empties the child list.
     */
    override fun clearListeners() {
        super.clearListeners()
        for (bean in beans) {
            bean.clearListeners()
        }
        beans.clear()
    }
}
