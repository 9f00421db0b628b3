/*
 * Turns a theme plugin into drawable head, tail and transition effects plus a looping music track
 * for the editor timeline. Assigning plugin runs refreshFromPlugin, which reloads recycled theme
 * parts, builds missing text beans, reads the ratio and creates the music track once.
 * layoutTransitions must then run to place the head at 0, the tail at the end, and each transition
 * around its cut. On every time update, applyAtTime passes a wrapped time to the music track, and
 * showOrHideAtTime collects the active beans through getActiveBeans and hands them to
 * AssistDrawer, which paints them on the EffectContainerLayout found for this controller.
 */
package com.pribelio.function.editor.track

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.Rect
import com.android.absbase.AppContext
import com.android.absbase.utils.DebugUtils
import com.pribelio.function.AspectRatio
import com.pribelio.function.f.BuiltinTransitions
import com.pribelio.function.f.DynamicText
import com.pribelio.function.music.SongInfo
import com.pribelio.plugins.theme.AudioStyle
import com.pribelio.plugins.theme.IDynamicBean
import com.pribelio.plugins.theme.IThemePlugin
import com.pribelio.plugins.theme.Style
import com.pribelio.ui.widget.gesture.EffectContainerLayout
import com.pribelio.ui.widget.gesture.GestureHost

class ThemeEditController : EditBean() {

    /**
     * Any assignment, null included, runs refreshFromPlugin; with null it returns at once, so the
     * current styles stay until they are cleared elsewhere, as reset does.
     */
    var plugin: IThemePlugin? = null
        set(value) {
            field = value
            refreshFromPlugin()
        }

    var musicTrack: MusicClip? = null
        private set

    /**
     * Period used to wrap timeline time for the music track, taken from the track's anchor; it
     * becomes 1 when the anchor is 0 or missing, so the modulo never divides by zero.
     */
    private var audioDuration = 0L
    var transitionSource: Style? = null
        private set

    /**
     * The setter keeps transitionVisible in step, so a null style hides transitions; the head and
     * tail setters below do the same for their flags, which stay public and can be changed on
     * their own afterwards.
     */
    var transitionStyle: Style? = null
        private set(value) {
            field = value
            transitionVisible = value != null
        }
    /**
     * One start time per entry of transitionItems, matched by index and filled by
     * layoutTransitions.
     */
    private var transitionTimes = mutableListOf<Long>()

    private var transitionType: String? = null

    var headStyle: Style? = null
        private set(value) {
            field = value
            headVisible = value != null
        }
    var tailStyle: Style? = null
        private set(value) {
            field = value
            tailVisible = value != null
        }

    private var transitionItems: ArrayList<EffectClip>? = null

    var audioStyle: AudioStyle? = null
        private set

    var ratioType: Int? = null
        private set

    var aspectRatio: AspectRatio? = null
        private set

    var headVisible: Boolean = false
    var tailVisible: Boolean = false
    var transitionVisible: Boolean = false

    private val assistDrawer = AssistDrawer()

    /**
     * Gives 0 when the head is hidden or has no style, so callers need no separate visibility
     * check.
     */
    val headDelay: Long
        get() = if (headVisible) headStyle?.delay ?: 0L else 0L

    val tailDelay: Long
        get() = if (tailVisible) tailStyle?.delay ?: 0L else 0L

    fun updateTransitionStyle(style: Style?) {
        transitionStyle = style
    }

    /**
     * Expects one cut time per bean, matched by index, and debug builds throw when the sizes
     * differ. transitionBeans is kept by reference, so getActiveBeans later reads this same list.
     */
    fun layoutTransitions(totalDuration: Long, transitionBeans: ArrayList<EffectClip>, transitionTimes: ArrayList<Long>) {
        headStyle?.bean?.let { headStyleBean ->
            headStyleBean.startTime = 0L
            headStyle?.textBean?.startTime = headStyleBean.startTime
        }

        tailStyle?.bean?.let { tailStyleBean ->
            val tailDuration = tailStyle?.bean?.totalDuration ?: 0L
            // Pins the tail to the end: a total of 10000 with a 2000-long tail bean starts it at
            // 8000.
            tailStyleBean.startTime = totalDuration - tailDuration
            tailStyle?.textBean?.startTime = tailStyleBean.startTime
        }

        if (DebugUtils.isDebug() && transitionBeans.size != transitionTimes.size)
            throw RuntimeException("transition beans != times")

        this.transitionTimes.clear()
        this.transitionItems = transitionBeans

        transitionBeans.indices.forEach {
            val editTrack = transitionBeans[it]
            // Items without their own style take the shared transitionStyle, and the result is
            // written back, so a later change to transitionStyle leaves those items as they are.
            editTrack.style = editTrack.style ?: transitionStyle
            val transitionDuration = editTrack.style?.bean?.totalDuration ?: 0L
            // the transition is centred on its cut point
            val time = transitionTimes[it] - transitionDuration / 2
            // A cut at 5000 with a 1000-long transition stores 4500; a style without a bean counts
            // as length 0 and starts at the cut itself.
            this.transitionTimes.add(time)
        }
    }

    override fun applyAtTime(time: Long, gestureHost: GestureHost?, isExporting: Boolean) {
        if (time == 0L) {
            musicTrack?.pausePlayback(gestureHost)
        }

        // The music loops over audioDuration: with an anchor of 30000, timeline time 45000 plays
        // the music at 15000.
        musicTrack?.applyAtTime(time % audioDuration, gestureHost, isExporting)

        showOrHideAtTime(time, gestureHost, isExporting)
    }

    override fun pausePlayback(gestureHost: GestureHost?) {
        super.pausePlayback(gestureHost)

        musicTrack?.pausePlayback(gestureHost)
    }

    /**
     * Reads ratio as "type:label", splitting at most once, so the label keeps any further colons.
     * Type 1 sets ratioType 0 and type 2 sets 1; any other or non-numeric type leaves ratioType
     * unchanged. A label that matches no AspectRatio sets aspectRatio to null, and an empty ratio
     * changes neither value.
     */
    fun refreshFromPlugin() {
        plugin?.let { theme ->
            val ratio = theme.ratio
            if (ratio.isNotEmpty()) {
                val ratioParams = ratio.split(":", limit = 2)
                if (ratioParams.isNotEmpty() && ratioParams.size > 0) {
                    val typeStr = ratioParams[0]
                    val type = typeStr.toIntOrNull()
                    when (type) {
                        1 -> {
                            ratioType = 0
                        }
                        2 -> {
                            ratioType = 1
                        }
                    }
                    if (ratioParams.size > 1) {
                        val aspect = ratioParams[1]
                        aspectRatio = AspectRatio.all().firstOrNull { it.label == aspect }
                    }
                }
            }

            val resources = theme.resources

            var head = theme.head
            // A recycled head is reloaded and read again from the theme. Its text bean is built
            // from textConfig only when it has none, so repeated refreshes reuse it.
            if (head != null) {
                if (head.isRecycled) {
                    // 1 = head part of the theme
                    theme.load(1)
                    head = theme.head
                }

                if (head.textBean == null) {
                    head.textConfig?.let {
                        head.textBean = DynamicText(resources, it)
                    }
                }
            }
            // Assigned even when null, which also sets headVisible through the setter.
            headStyle = head

            var tail = theme.tail
            if (tail != null) {
                if (tail.isRecycled) {
                    // 3 = tail part of the theme
                    theme.load(3)
                    tail = theme.tail
                }

                if (tail.textBean == null) {
                    tail.textConfig?.let {
                        tail.textBean = DynamicText(resources, it)
                    }
                }
            }
            tailStyle = tail

            refreshTransition()

            // Missing name and small image are filled in from the theme; values already set are
            // kept.
            val audio = theme.audioStyle
            if (audio.name == null) {
                audio.name = theme.name
            }
            if (audio.smallImgCachePath == null) {
                audio.smallImgCachePath = theme.themeConfig?.smallImg?.firstOrNull()
            }
            audioStyle = audio

            // The music track is created only while none exists, so a later plugin keeps the
            // earlier track until reset clears it. If the song cannot be read, no track is made
            // and audioDuration keeps its value.
            if (musicTrack == null) {
                val path = theme.audioStyle.cachePath
                path?.let {
                    SongInfo.createFromFile(it)?.let { songInfo ->
                        musicTrack = MusicClip.create(songInfo)
                        audioDuration = if (musicTrack?.anchor == 0L) {
                            1L
                        } else musicTrack?.anchor ?: 1L
                    }
                }
            }
        }
    }

    /**
     * transitionSource keeps the theme's own transition, while transitionStyle may be swapped for
     * a built-in one. If the source has no bean and its styleType has no built-in match,
     * transitionStyle becomes null and transitions are hidden. An empty styleType keeps the
     * beanless source as the style, because return@let leaves only the let block.
     */
    fun refreshTransition() {
        plugin?.let { theme ->
            val resources = theme.resources
            var source = theme.transition
            if (source != null) {
                if (source.isRecycled) {
                    // 2 = transition part of the theme
                    theme.load(2)
                    source = theme.transition
                }

                transitionType = source.styleType

                if (source.textBean == null) {
                    source.textConfig?.let {
                        source.textBean = DynamicText(resources, it)
                    }
                }
            }
            transitionSource = source

            transitionStyle = transitionSource
            if (transitionStyle?.bean == null) {
                transitionStyle?.let {
                    val styleType = it.styleType
                    if (styleType.isNullOrEmpty()) {
                        return@let
                    }

                    // no bean of its own: fall back to the built-in transition of that type
                    val transition = BuiltinTransitions.getTransition(styleType)
                    // A built-in transition whose style is not loaded yet is reloaded before its
                    // style is taken.
                    if (transition != null && transition.style == null) {
                        BuiltinTransitions.reloadStyle(transition)
                    }

                    transitionStyle = transition?.style
                }
            }
        }
    }

    /**
     * Builds the list in order: head, head text, tail, tail text, then transitions. AssistDrawer
     * draws them in that order, so later beans paint over earlier ones. Each added bean gets
     * currentTimeOffset set to the absolute time, and transition beans also have their startTime
     * changed.
     */
    fun getActiveBeans(time: Long): List<IDynamicBean> {
        val beans = arrayListOf<IDynamicBean>()

        if (headVisible && headStyle != null) {
            headStyle?.bean?.let {
                if (it.inTimeLine(time)) {
                    it.currentTimeOffset = time
                    beans.add(it)
                }
            }

            headStyle?.textBean?.let {
                if (it.inTimeLine(time)) {
                    it.currentTimeOffset = time
                    beans.add(it)
                }
            }
        }

        if (tailVisible && tailStyle != null) {
            tailStyle?.bean?.let {
                if (it.inTimeLine(time)) {
                    it.currentTimeOffset = time
                    beans.add(it)
                }
            }

            tailStyle?.textBean?.let {
                if (it.inTimeLine(time)) {
                    it.currentTimeOffset = time
                    beans.add(it)
                }
            }
        }

        if (transitionVisible) {
            val transitions = transitionItems
            if (transitions != null) {
                transitions.forEachIndexed { index, transition ->
                    val absTime = transitionTimes[index]
                    transition.style?.bean?.let {
                        // Transitions that inherited the shared transitionStyle share one bean, so
                        // its start time is reset from transitionTimes for each index before the
                        // range check, until a cut's range holds the time. This lets one bean serve
                        // every cut.
                        if (it in beans) return@let
                        // With starts 4500 and 9500 for two 1000-long cuts and time 9800, index 0
                        // sets 4500 and misses, then index 1 sets 9500 and the bean is added.
                        it.startTime = absTime

                        if (it.inTimeLine(time)) {
                            it.currentTimeOffset = time
                            beans.add(it)
                        }
                    }

                    transition.style?.textBean?.let {
                        if (it in beans) return@let
                        it.startTime = absTime

                        if (it.inTimeLine(time)) {
                            it.currentTimeOffset = time
                            beans.add(it)
                        }
                    }
                }
            }
        }

        return beans
    }

    /**
     * Music is not updated here during export, though applyAtTime still updates it. The method
     * returns early when the host has no view for this controller or that view is not an
     * EffectContainerLayout.
     */
    override fun showOrHideAtTime(time: Long, gestureHost: GestureHost?, isExporting: Boolean) {
        if (!isExporting) {
            musicTrack?.showOrHideAtTime(time % audioDuration, gestureHost, isExporting)
        }

        val moreMenu = gestureHost?.findView(this) ?: return
        val effectLayout = moreMenu as? EffectContainerLayout ?: return
        val drawables = getActiveBeans(time)
        if (drawables.size > 0) {
            assistDrawer.setBeans(drawables)
            effectLayout.onAssistDrawListener = assistDrawer
            effectLayout.postInvalidate()
        } else {
            // When no bean is active, the listener and the bean list are both cleared, so the next
            // redraw paints no effects.
            effectLayout.onAssistDrawListener = null
            assistDrawer.setBeans(null)
            effectLayout.postInvalidate()
        }
    }

    override fun isHighlightedClip(): Boolean {
        // Gives false when no plugin is set, because the comparison is with true.
        return kind == 0 && plugin?.needBuy() == true
    }

    /**
     * Styles are destroyed before their references are dropped. plugin is nulled last; its setter
     * then calls refreshFromPlugin, which does nothing with a null plugin, so the cleared styles
     * stay cleared.
     */
    override fun reset() {
        super.reset()

        headStyle?.destroy()
        tailStyle?.destroy()
        transitionStyle?.destroy()
        musicTrack?.clearListeners()
        plugin?.destroy()

        headStyle = null
        tailStyle = null
        transitionStyle = null
        musicTrack = null
        plugin = null
        ratioType = null
        aspectRatio = null
    }

    override fun clearListeners() {
        super.clearListeners()

        // Clearing listeners also tears down every style and the plugin through reset.
        reset()
    }

    class AssistDrawer : EffectContainerLayout.OnAssistDrawListener {

        /**
         * Holds the list passed to setBeans by reference; null means nothing is drawn.
         */
        private var assistBeans: List<IDynamicBean>? = null
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            isAntiAlias = true
            isFilterBitmap = true
        }
        private val bitmapFilter = PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG)
        private val rectOne = Rect()
        private val rectTwo = Rect()

        fun setBeans(beans: List<IDynamicBean>?) {
            assistBeans = beans
        }

        override fun onAssistDispatchDraw(canvas: Canvas?, width: Int, height: Int, gestureHost: Any?) {
            val canvas = canvas ?: return
            val assistBeans = assistBeans ?: return

            assistBeans.forEach {
                // Bitmap filtering is forced for each bean, and the previous filter is restored
                // afterwards so the canvas is left as it was found.
                val previousDrawFilter = canvas.drawFilter
                canvas.drawFilter = bitmapFilter
                it.draw(canvas, paint, width, height, gestureHost)
                canvas.drawFilter = previousDrawFilter
            }
        }

        /**
         * Left empty: all painting happens in the dispatch pass.
         */
        override fun onAssistDraw(canvas: Canvas?, width: Int, height: Int, gestureHost: Any?) {
        }
    }

    class Factory {
        fun create(): ThemeEditController {
            return ThemeEditController().apply {
                AppContext.context.resources
            }
        }
    }

    companion object {
        /**
         * One shared Factory; each create call returns a new controller.
         */
        val factory = Factory()
    }
}
