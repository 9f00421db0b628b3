/*
 * Coordinates a timeline editor made of a main track and an overlay track of beans, a theme state
 * and a playback timer, and keeps an undo/redo history of edits. Editing calls change a track,
 * then call refresh, which strips and rebuilds theme effect clips and recomputes durations, and
 * most of them record an Action through pushAction, which notifies actionListener. undo and redo
 * take an action from the history, replay it onto the tracks and then hand it to each
 * ActionApplier host. beansById keeps one live object per id, so beans restored by undo or redo
 * reuse that object rather than the history copy. Each constructed controller overwrites the
 * companion's instance.
 */
package com.pribelio.function.editor

import android.content.Context
import android.graphics.Bitmap
import com.android.absbase.utils.DebugUtils
import com.pribelio.prefs.AppTimeUtils
import com.pribelio.function.AspectRatio
import com.pribelio.function.editor.action.Action
import com.pribelio.function.editor.action.ActionApplier
import com.pribelio.function.editor.action.ActionHistory
import com.pribelio.function.editor.action.ActionTips
import com.pribelio.function.editor.action.AddAction
import com.pribelio.function.editor.action.ClipAction
import com.pribelio.function.editor.action.DurationAction
import com.pribelio.function.editor.action.ListAction
import com.pribelio.function.editor.action.MoveAction
import com.pribelio.function.editor.action.PropertyAction
import com.pribelio.function.editor.action.RemoveAction
import com.pribelio.function.editor.action.SwapAction
import com.pribelio.function.editor.action.TrimAction
import com.pribelio.function.editor.track.BeanGroup
import com.pribelio.function.editor.track.EditBean
import com.pribelio.function.editor.track.EffectClip
import com.pribelio.function.editor.track.StickerEffect
import com.pribelio.function.editor.track.ThemeEditController
import com.pribelio.function.editor.track.ThumbnailAction
import com.pribelio.function.f.BuiltinTransitions
import com.pribelio.function.timer.PlaybackTimer
import com.pribelio.plugins.theme.IThemePlugin
import com.pribelio.ui.widget.gesture.GestureHost

/**
 * 编辑器控制器 - 管理时间线、轨道、动作历史
 */
class EditorController(private val context: Context) {
    /**
     * Beans placed here get isActive set to true, and getBeanIndex uses that flag to choose which
     * track to search.
     */
    val mainTrack = BeanGroup()
    val overlayTrack = BeanGroup()
    val themeState = ThemeEditController.factory.create()
    /**
     * The timer is built on mainTrack; replaceBeans later hands it the replacement group.
     */
    private val playbackTimer = PlaybackTimer(context, mainTrack)
    /**
     * Every bean ever placed, by id. disableBean leaves entries in place so undo and redo can find
     * removed beans again; only reset clears it.
     */
    private val beansById = hashMapOf<Int, EditBean>()
    private var totalDuration = 0L
    private var selectedIndex = -1
    private val settings = AspectRatio.defaultRatio()

    init {
        // The last controller constructed replaces any earlier one here.
        instance = this
    }

    /** The length a new picture or text clip gets, in ms. */
    fun defaultDuration(): Long = DEFAULT_CLIP_DURATION

    /**
     * Called after each pushAction, undo and redo.
     */
    var actionListener: ActionHistory.ChangeListener? = null
    private val actionHistory = ActionHistory()

    /**
     * Returns this so listener registrations can be chained.
     */
    fun addTimerListener(listener: PlaybackTimer.TimerListener?): EditorController {
        playbackTimer.addListener(listener)
        return this
    }

    val isRendering get() = playbackTimer.isPlaying
    val isPlaybackActive get() = playbackTimer.isActive

    /** 按时间更新各轨道的显示状态 */
    fun applyAtTime(time: Long, view: GestureHost, playing: Boolean) {
        // The timer's state is set first, so the isPlaying passed to the tracks below reflects
        // this call.
        playbackTimer.play(playing)
        // When playing, the tracks apply their full state at that time. Otherwise they only show or hide
        // beans.
        if (playing) {
            mainTrack.applyAtTime(time, view, playbackTimer.isPlaying)
            overlayTrack.applyAtTime(time, view, playbackTimer.isPlaying)
            themeState.applyAtTime(time, view, playbackTimer.isPlaying)
        } else {
            mainTrack.showOrHideAtTime(time, view, playbackTimer.isPlaying)
            overlayTrack.showOrHideAtTime(time, view, playbackTimer.isPlaying)
            themeState.showOrHideAtTime(time, view, playbackTimer.isPlaying)
        }
        // While the overlay is off, the track pass above may show overlay views, so syncOverlay
        // hides them again.
        if (!overlayVisible) syncOverlay(view)
    }

    /** Whether the texts and stickers of the overlay track show on the preview. */
    private var overlayVisible = true

    fun setOverlayVisible(visible: Boolean) {
        overlayVisible = visible
    }

    /** The overlay comes back after full screen only when it holds clips. */
    fun shouldShowOverlay(): Boolean = overlayTrack.beans.any { it.kind != 1 }

    /** Shows the overlay clips' views as at the playhead, or hides them all while the overlay is off. */
    fun syncOverlay(view: GestureHost) {
        // Passes false for playing, so only visibility changes, as in the paused branch of
        // applyAtTime.
        if (overlayVisible) overlayTrack.showOrHideAtTime(getPlaybackPosition(), view, false)
        else overlayTrack.beans.forEach { view.findView(it)?.visibility = android.view.View.INVISIBLE }
    }

    /** 播放中时暂停，并通知各轨道 */
    fun pausePlayback(view: GestureHost) {
        // The tracks are told to pause only when the timer was active.
        if (isPlaybackActive) {
            playbackTimer.pause()
            mainTrack.pausePlayback(view)
            overlayTrack.pausePlayback(view)
            themeState.pausePlayback(view)
        }
    }

    /** 通知主轨道和浮动轨道取消手势 */
    fun restoreView(view: GestureHost) {
        mainTrack.restoreView(view)
        overlayTrack.restoreView(view)
    }

    fun setLocked(locked: Boolean) {
        mainTrack.setAllEnabled(locked)
        overlayTrack.setAllEnabled(locked)
    }

    /** 查找 Bean - 优先主轨道，再在浮动轨道中查找 */
    fun findBeanById(id: Int): EditBean? {
        // Ids are shared across both tracks through beansById; the main track is searched first.
        return mainTrack.findById(id) ?: overlayTrack.findById(id)
    }

    /** 是否存在未保存的编辑操作 */
    val hasChanges: Boolean
        get() {
            // Derived only from the highlighted-clip checks of the two tracks and the theme, not
            // from the action history.
            return (mainTrack.isHighlightedClip() || overlayTrack.isHighlightedClip() || themeState.isHighlightedClip())
        }

    /** 创建 Bean - 可指定添加到主轨道还是浮动轨道，已有相同ID时覆盖（撤销/重做恢复） */
    private fun placeBean(bean: EditBean, onMainTrack: Boolean, index: Int = -1) {
        // index -1 is the default passed on to addBean.
        if (onMainTrack) addToMainTrack(bean, index) else addToOverlayTrack(bean, index)
    }

    private fun addToMainTrack(bean: EditBean, index: Int = -1) {
        // With an id already registered, the incoming bean's data is copied into the registered
        // object and that object is placed, so lookups through beansById and findBeanById keep
        // returning one instance per id.
        var bean = bean
        // 已有相同ID时复用原对象
        val registered = beansById[bean.id]
        if (registered == null) {
            beansById[bean.id] = bean
        } else {
            registered.copyFrom(bean)
            bean = registered
        }
        // true marks main-track membership for getBeanIndex and for undo/redo's placeBean.
        bean.isActive = true
        mainTrack.addBean(bean, index)
        refresh()
    }

    private fun addToOverlayTrack(bean: EditBean, index: Int = -1) {
        var bean = bean
        // 已有相同ID时复用原对象
        val registered = beansById[bean.id]
        if (registered == null) {
            beansById[bean.id] = bean
        } else {
            registered.copyFrom(bean)
            bean = registered
        }
        // false marks overlay membership; placeBean reads it back when the bean is restored.
        bean.isActive = false
        overlayTrack.addBean(bean, index)
        refresh()
    }

    /** 将 Bean 添加到主轨道并创建添加动作 */
    fun addMainBean(bean: EditBean) {
        addToMainTrack(bean)
        // The history keeps a duplicate, so later edits to the live bean do not change the
        // recorded state; redo passes this copy to placeBean, which copies it into the registered
        // bean.
        val copy = bean.duplicate()
        copy.isActive = true
        pushAction(AddAction(copy))
    }

    /** 将 Bean 添加到浮动轨道并创建添加动作 */
    fun addOverlayBean(bean: EditBean) {
        addToOverlayTrack(bean)
        val copy = bean.duplicate()
        copy.isActive = false
        pushAction(AddAction(copy))
    }

    fun getBeanIndex(bean: EditBean): Int {
        return if (bean.isActive) mainTrack.indexOf(bean) else overlayTrack.indexOf(bean)
    }

    /** 将 Bean 标记为已删除 - 从两个轨道中移除 */
    private fun disableBean(bean: EditBean) {
        // The bean stays in beansById with kind 1 so undo can restore it; it is removed from both
        // tracks because the caller need not say which one holds it.
        bean.kind = 1
        mainTrack.removeBean(bean)
        overlayTrack.removeBean(bean)
        refresh()
    }

    private fun disableBeanById(id: Int) {
        beansById[id]?.let { disableBean(it) }
    }

    /** 删除剪贴片 */
    fun deleteBean(bean: EditBean) {
        val action = RemoveAction(bean)
        // The position is read before removal so undo can reinsert at the same place, e.g. the
        // third main clip has index 2 and returns to index 2.
        action.index = getBeanIndex(bean)
        disableBean(bean)
        pushAction(action)
    }

    /** 添加编辑动作到管理器 */
    fun pushAction(action: Action) {
        actionHistory.push(action)
        actionListener?.onChange()
    }

    /** 重做编辑动作 */
    fun redo(context: Context, vararg hosts: ActionApplier?) {
        // redo may yield null; no branch matches and the hosts then receive null.
        var action: Action? = actionHistory.redo()
        ActionTips.showTip(context, action?.tips)
        when (action) {
            is AddAction -> {
                // kind 0 clears the deleted mark, and the track comes from the isActive stored on
                // the copy.
                action.clip?.let { bean ->
                    bean.kind = 0
                    placeBean(bean, bean.isActive)
                }
            }

            is RemoveAction -> {
                action.clip?.let { bean ->
                    bean.kind = 1
                    disableBeanById(bean.id)
                }
            }

            is PropertyAction -> {
                // Only the action is updated here; the hosts apply extraValue.
                action.extraValue = action.newValue
            }

            is ListAction -> {
                action.extraValues = action.newValues
            }

            is SwapAction -> {
                // Target ids give the order recorded after the swap.
                reorderBeans(action.targetIndices)
            }

            is DurationAction -> {}
            is ClipAction -> {
                // The recorded copy overwrites the live bean with the same id.
                action.clip?.let { bean ->
                    findBeanById(bean.id)?.copyFrom(bean)
                }
            }

            is MoveAction -> {}
        }

        // Redo passes flags (false, true); undo passes (true, false).
        hosts.forEach { it?.applyAction(action, false, true) }
        refresh()
        actionListener?.onChange()
    }


    /** 撤销编辑动作 */
    fun undo(context: Context, vararg hosts: ActionApplier?) {
        // A var, because some branches replace the action with its linked next before the hosts
        // see it.
        var action = actionHistory.undo()
        ActionTips.showTip(context, action?.undoTips)
        when (action) {
            is AddAction -> {
                action.clip?.let { bean ->
                    bean.kind = 1
                    disableBeanById(bean.id)
                }
            }

            is RemoveAction -> {
                action.clip?.let { bean ->
                    bean.kind = 0
                    // Uses the index saved by deleteBean.
                    placeBean(bean, bean.isActive, action.index)
                }
            }

            is PropertyAction -> {
                action.extraValue = action.oldValue
            }

            is ListAction -> {
                action.extraValues = action.oldValues
            }

            is SwapAction -> {
                // Source ids give the order before the swap.
                reorderBeans(action.sourceIndices)
            }

            is DurationAction -> {
                // The hosts receive the linked action instead of this one.
                action = action.next
            }

            is TrimAction -> {
                // resizeBean pushes a TrimAction holding the bean after the call, whose next holds
                // a copy taken at the start of that call; this copies that earlier copy into the
                // live bean. E.g. an end moved from 3000 to 5000 in the final call goes back to
                // 3000.
                if (action.next is TrimAction) {
                    (action.next as ClipAction).clip?.let { bean ->
                        findBeanById(bean.id)?.copyFrom(bean)
                    }
                }
            }

            is ClipAction -> {
                action.clip?.let { bean ->
                    findBeanById(bean.id)?.copyFrom(bean)
                }
            }

            is MoveAction -> {
                action = action.next
            }

            else -> {
                // Also reached for null, where action stays null.
                action = action?.next
            }
        }

        hosts.forEach { it?.applyAction(action, true, false) }
        refresh()
        actionListener?.onChange()
    }

    fun canUndo(): Boolean {
        return actionHistory.canUndo()
    }

    fun canRedo(): Boolean {
        return actionHistory.canRedo()
    }

    /** 修剪剪贴片 - 更改开始/结束时间，并记录动作历史 */
    fun resizeBean(bean: EditBean, start: Long, end: Long?, lastDrag: Boolean) {
        // Copy taken before this call changes the bean; it is kept only when lastDrag is true.
        val action = TrimAction(bean.duplicate())
        bean.trimRange(start, end)
        bean.moveRange(start, end)
        refresh()

        // Earlier drag calls change the bean and refresh but record nothing; only the final call
        // pushes one action.
        if (lastDrag) {
            val newAction = TrimAction(bean.duplicate())
            newAction.next = action
            pushAction(newAction)
        }
    }

    /**
     * Changes the range without recording any action.
     */
    fun moveBean(bean: EditBean, startTime: Long?, endTime: Long?) {
        bean.moveRange(startTime, endTime)
        refresh()
    }

    private fun isOrderChanged(prevIds: List<Int>, currentIds: List<Int>): Boolean {
        // A size mismatch throws in debug builds and otherwise counts as unchanged. Equal sizes
        // compare position by position, e.g. [1,2,3] against [1,3,2] is changed.
        if (currentIds.size != prevIds.size) {
            if (DebugUtils.isDebug()) {
                throw RuntimeException("swap beans: different size")
            }
        } else {
            for (i in currentIds.indices) {
                if (currentIds[i] != prevIds[i]) {
                    return true
                }
            }
        }
        return false
    }

    /** 重新排序 Beans 并返回 Boolean 标志，指示是否有变化 */
    private fun reorderBeans(ids: List<Int>): Boolean {
        val orderChanged = isOrderChanged(ids, getActiveBeans().map { it.id })
        if (orderChanged) {
            // Ids not in beansById are dropped. The new group holds only the listed beans, so
            // replaceBeans leaves just these on the main track and refresh rebuilds effect clips.
            val beans = ids.mapNotNull { beansById[it] }
            val newGroup = BeanGroup()
            newGroup.addBeans(beans)
            replaceBeans(newGroup)
        }
        return orderChanged
    }

    /** 更改片段顺序，并记录动作历史 */
    fun changeOrder(currentIds: List<Int>, prevIds: List<Int>): Boolean {
        // Only records a SwapAction; the caller must already have reordered the track, unlike
        // reorderByIds, which does both.
        var changed = false
        // 当前顺序和上次顺序不一样时才记录动作
        if (isOrderChanged(currentIds, prevIds)) {
            val action = SwapAction().apply {
                sourceIndices = prevIds
                targetIndices = currentIds
            }
            pushAction(action)
            changed = true
        }
        return changed
    }

    /** 主轨道中处于激活状态且未删除的片段 */
    fun getActiveBeans(): List<EditBean> {
        return mainTrack.beans.filter { it.isActive && it.kind != 1 }
    }

    /** 重新排序 Beans 并返回 Boolean 标志，指示是否有变化 */
    fun reorderByIds(ids: List<Int>): Boolean {
        // Order captured before the reorder, so the action can restore it on undo.
        val prevIds = getActiveBeans().map { it.id }
        val orderChanged = reorderBeans(ids)
        if (orderChanged) {
            val action = SwapAction().apply {
                sourceIndices = prevIds
                targetIndices = ids
            }
            pushAction(action)
        }
        return orderChanged
    }

    fun replaceBeans(beans: BeanGroup) {
        // The timer gets the new group, and each bean is registered by id before the main track's
        // contents are replaced.
        playbackTimer.updateGroup(beans)
        beans.beans.forEach {
            beansById[it.id] = it
        }
        mainTrack.clearBeans()
        mainTrack.addBeans(beans.beans)
        refresh()
    }

    fun applyTheme(plugin: IThemePlugin?) {
        // The theme state is reset before the plugin is set; removing the theme also releases the
        // built-in transition styles.
        themeState.reset()
        themeState.plugin = plugin
        if (plugin == null) {
            BuiltinTransitions.releaseStyles()
        }
        refresh()
    }

    val hasTheme: Boolean get() = themeState.plugin != null

    /** 刷新时间线 - 计算总时长 */
    fun refresh() {
        // Collects the transition clips in timeline order for layoutTransitions below.
        val transitionList = arrayListOf<EffectClip>()
        run {
            var headBean: EffectClip? = null
            var tailBean: EffectClip? = null
            // index 1 为片头，2 为转场，3 为片尾
            val existingTransitions = arrayListOf<EffectClip>()
            // Existing effect clips are remembered by their index value so their styles and
            // lengths survive the rebuild.
            for (obj in mainTrack.beans) {
                val index = (obj as? EffectClip)?.index
                if (index == 1) headBean =
                    obj as EffectClip else if (index == 2) {
                    existingTransitions.add(obj as EffectClip)
                } else if (index == 3) tailBean =
                    obj as EffectClip
            }

            // All effect clips are stripped; they return only while a theme plugin is set.
            mainTrack.beans.removeAll { it is EffectClip }
            // 处理过渡
            if (themeState.plugin != null) {
                val list = mainTrack.beans
                if (themeState.transitionVisible) {
                    // Inserting from the end keeps earlier positions valid: [A,B,C] becomes
                    // [A,B,T,C] at i=2, then [A,T,B,T,C] at i=1. The transition at i reuses
                    // existingTransitions[i-1], and adding at 0 keeps transitionList in timeline
                    // order.
                    for (i in list.size - 1 downTo 1) {
                        val existingTransition = existingTransitions.getOrNull(i - 1)
                        val bean = (existingTransition ?: EffectClip.create(
                            0,
                            0,
                            2
                        ))
                        bean.style = existingTransition?.style ?: themeState.transitionStyle
                        transitionList.add(0, bean)
                        list.add(i, bean)
                    }
                }
                if (themeState.headVisible) {
                    var l = themeState.headDelay
                    // A negative headDelay gives a head of its magnitude; zero or positive gives
                    // 0, e.g. -2000 gives 2000 and 1500 gives 0.
                    if (l < 0) l = -l else l = 0
                    if (headBean != null) {
                        headBean!!.trimRange(0L, l)
                        headBean!!.moveRange(0L, l)
                    }
                    val bean = (headBean ?: EffectClip.create(0, l, 1))
                    bean.style = headBean?.style ?: themeState.headStyle
                    list.add(0, bean)
                }
                if (themeState.tailVisible) {
                    var l = themeState.tailDelay
                    // A non-positive tailDelay gives 0; a positive one is used as is.
                    if (l <= 0) l = 0
                    if (tailBean != null) {
                        tailBean!!.trimRange(0L, l)
                        tailBean!!.moveRange(0L, l)
                    }
                    val bean = (tailBean ?: EffectClip.create(0, l, 3))
                    bean.style = tailBean?.style ?: themeState.tailStyle
                    list.add(bean)
                }
            }

        }
        mainTrack.relayout()
        overlayTrack.relayout()
        // Taken from the main track after relayout and before its startOffset is updated.
        totalDuration = mainTrack.totalDuration
        // 悬浮轨道最大结束时间
        val endTime = overlayTrack.getMaxEndAfter(mainTrack.totalDuration - mainTrack.startOffset)
        mainTrack.startOffset = endTime
        playbackTimer.refresh()

        if (themeState.plugin != null) {
            // The loop starts at 1, so the first sticker is never marked animated. A start time is
            // collected only for non-EffectClip stickers and only while transitions are visible.
            val list = mainTrack.beans.filter { it is StickerEffect }
            val times = arrayListOf<Long>()
            for (i in 1 until list.size) {
                val bean = list[i]
                if (bean is StickerEffect) {
                    bean.animated = true
                }
                val start = if (bean is EffectClip || !themeState.transitionVisible) null else bean.timeRange.dstStartTime
                start?.let { times.add(it) }
            }
            themeState.layoutTransitions(totalDuration, transitionList, ArrayList(times))
        } else {
            // Without a theme every sticker on the main track is set not animated.
            for (bean in mainTrack.beans) {
                if (bean is StickerEffect) {
                    bean.animated = false
                }
            }
        }
    }

    /** 应用过渡效果到所有片段 */
    fun applyTransition(transitionType: String) {
        // An unknown type changes nothing.
        val transition = BuiltinTransitions.getTransition(transitionType)
        if (transition != null) {
            for (i in mainTrack.beans) {
                if (i is EffectClip) {
                    applyTransitionToBean(i, transitionType)
                }
            }
            // A null or recycled shared style is reloaded before being passed to the theme.
            if (transition.style?.isRecycled != false) {
                BuiltinTransitions.reloadStyle(transition)
            }
            themeState.updateTransitionStyle(transition.style)
        }
    }

    /** 应用过渡效果到单个片段 */
    fun applyTransitionToBean(item: EffectClip, transitionType: String, recycle: Boolean = true) {
        // Only transition clips (index 2) are changed.
        if (item.index == 2) {
            item.style?.let {
                // Returns early when the type already matches, treating an empty type with a null
                // styleType as a match, so the current style is not destroyed.
                if (it.styleType == null && transitionType == "" || it.styleType == transitionType) {
                    return
                }
                if (recycle) {
                    it.destroy()
                }
            }

            // An empty type lets the theme state refresh transitions itself.
            if (transitionType == "") {
                themeState.refreshTransition()
            } else {
                val transition = BuiltinTransitions.getTransition(transitionType)
                if (transition != null && (transition.style == null || transition.style!!.isRecycled)) {
                    BuiltinTransitions.reloadStyle(transition)
                }
                item.style = transition?.style
            }
        }
    }

    /**
     * Starts at 128; setVideoVolume updates it.
     */
    var videoVolume = 128

    fun captureFrame(time: Long, view: GestureHost?): Bitmap? {
        // 将主轨道和悬浮轨道合并渲染
        val beanGroup = BeanGroup()
        beanGroup.addBeans(mainTrack.beans)
        beanGroup.addBeans(overlayTrack.beans)
        val bitmap = beanGroup.renderBitmapAtTime(time, view)
        // 清理临时组
        beanGroup.clearBeans()
        return bitmap
    }

    /** 委托给 playbackTimer */
    fun resumePreview() {
        playbackTimer.resume()
    }

    /** 跳转到指定时间 - 委托给 playbackTimer */
    fun seekTo(time: Long) {
        playbackTimer.seekTo(time)
    }

    /** 委托给 playbackTimer */
    fun pausePreview() {
        // Calls suspend on the timer and, unlike pausePlayback, does not notify the tracks.
        playbackTimer.suspend()
    }

    /** 获取当前播放位置 - 委托给 playbackTimer */
    fun getPlaybackPosition(): Long {
        return playbackTimer.elapsed
    }

    /** 统计两条轨道中符合条件的片段数量 */
    fun countEffectBeans(): Int {
        // 统计主轨道和悬浮轨道中 kind 不为 1 且 layer 为 4 的片段
        var effectCount = 0
        // Counts beans on layer 4 that are not marked deleted with kind 1, in both tracks.
        for (bean in mainTrack.beans) {
            if (bean.kind != 1 && bean.layer == 4) {
                effectCount++
            }
        }
        for (bean in overlayTrack.beans) {
            if (bean.kind != 1 && bean.layer == 4) {
                effectCount++
            }
        }
        return effectCount
    }

    /**
     * 更新等级并应用到主轨道中的 ThumbnailAction 片段
     */
    fun setVideoVolume(volume: Int, view: GestureHost?) {
        videoVolume = volume
        // 更新主轨道中片段的等级
        for (bean in mainTrack.beans) {
            // Only ThumbnailAction beans receive the new volume.
            if (bean is ThumbnailAction) {
                bean.setVolume(volume, view)
            }
        }
    }

    fun reset() {
        // Clears the id registry, the listeners, the history, the timer and the shared transition
        // styles.
        beansById.clear()
        mainTrack.clearListeners()
        overlayTrack.clearListeners()
        playbackTimer.dispose()
        actionHistory.clear()
        themeState.clearListeners()
        BuiltinTransitions.releaseStyles()
        actionListener = null
    }


    companion object {
        /**
         * Length in ms of a new picture or text clip.
         */
        private const val DEFAULT_CLIP_DURATION = 3000L

        /** The controller of the editor screen that was opened last. */
        lateinit var instance: EditorController
            private set

        /** 获取当前时间戳 */
        val timestamp: Long
            get() = AppTimeUtils.now()
    }
}
