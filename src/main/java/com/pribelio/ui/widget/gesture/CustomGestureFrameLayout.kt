package com.pribelio.ui.widget.gesture

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import com.pribelio.function.AspectRatio
import com.pribelio.function.editor.action.Action
import com.pribelio.function.editor.action.ActionHistory
import com.pribelio.function.editor.action.MoveAction
import com.pribelio.function.editor.track.BeanGroup
import com.pribelio.function.editor.track.EditBean
import com.pribelio.function.editor.track.EffectClip
import com.pribelio.function.editor.track.MusicClip
import com.pribelio.function.editor.track.StickerClip
import com.pribelio.function.editor.track.TextClip
import com.pribelio.function.editor.track.ThemeEditController
import com.pribelio.function.editor.track.ThumbnailAction
import com.pribelio.function.editor.track.ThumbnailClip
import com.pribelio.ui.widget.EffectEditLayout
import com.pribelio.ui.widget.EffectTextView
import com.pribelio.ui.widget.video.TextureVideoView
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * The preview: a frame of the chosen ratio in which each clip has its view (pictures, videos,
 * texts, stickers, the theme's drawing). Texts and stickers are picked by a tap and moved, scaled
 * and turned with one or two fingers; each gesture is recorded as a move.
 */
class CustomGestureFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), GestureHost {

    /** Told when every video of the preview can be shown. */
    interface GestureFrameListener {
        fun onEditStart()
    }

    /**
     * One view per clip id. attach() adds none for an id already here.
     */
    private val views = LinkedHashMap<Int, View>()
    private var mainTrack: BeanGroup? = null
    private var overlayTrack: BeanGroup? = null
    private var themeBean: ThemeEditController? = null
    private var actionListener: ActionHistory.ActionListener? = null
    private var preparedListener: GestureFrameListener? = null
    private var selectListener: EffectEditLayout.EffectEditListener? = null
    private var editListener: EffectEditLayout.EffectEditListener? = null
    private var prohibitEditing = false
    /**
     * Videos added but not yet prepared or failed. onEditStart fires when this drops to 0.
     */
    private var pendingVideos = 0

    /** 0 frames the picture inside the ratio, 1 crops it to fill. */
    var ratioType = 0
        private set
    var ratio: AspectRatio = AspectRatio.getDefault()
        private set

    /** The text or sticker picked on the preview. */
    var currentEditorBean: EditBean? = null
        private set

    override val videoRect = Rect()

    init {
        setBackgroundColor(Color.BLACK)
    }

    fun setOnAddActionListener(listener: ActionHistory.ActionListener) {
        actionListener = listener
    }

    fun setOnVideoPreparedListener(listener: GestureFrameListener) {
        preparedListener = listener
    }

    fun setOnEffectSelectListener(listener: EffectEditLayout.EffectEditListener) {
        selectListener = listener
    }

    fun setOnEffectEditListener(listener: EffectEditLayout.EffectEditListener) {
        editListener = listener
    }

    fun setProhibitEditing(prohibit: Boolean) {
        prohibitEditing = prohibit
        // Leaving edit mode also closes the keyboard on a text being typed.
        if (prohibit) exitEditing()
    }

    fun updateRatio(type: Int, ratio: AspectRatio = this.ratio) {
        ratioType = type
        this.ratio = ratio
        layoutViews()
    }

    fun setTracks(main: BeanGroup, overlay: BeanGroup) {
        mainTrack = main
        overlayTrack = overlay
        refreshEffects()
        // With no video pending, onEditStart fires now; otherwise the last video's prepared
        // callback fires it.
        if (pendingVideos == 0) preparedListener?.onEditStart()
    }

    fun setThemeBean(theme: ThemeEditController) {
        themeBean = theme
        attach(theme)
    }

    /** Makes views for clips that have none and drops those of clips no longer on a track. */
    fun refreshEffects() {
        // Effect clips get no view.
        val beans = (mainTrack?.beans.orEmpty() + overlayTrack?.beans.orEmpty()).filter { it !is EffectClip }
        val ids = beans.map { it.id }.toSet() + listOfNotNull(themeBean?.id)
        // The keys are copied by filter before removal, so the map is not changed while it is
        // iterated. The theme's id is kept so its view survives.
        views.keys.filter { it !in ids }.forEach { id -> removeView(views.remove(id)) }
        beans.forEach { attach(it) }
        // The theme view goes to the front so it draws above clip views added after it.
        themeBean?.let { views[it.id]?.bringToFront() }
        layoutViews()
    }

    fun addEffectView(bean: EditBean) {
        attach(bean)
        layoutViews()
    }

    fun removeEffectView(bean: EditBean) {
        if (bean.id == currentEditorBean?.id) selectEffect(null)
        // The pick is cleared while the view is still in the map, so exitEditing can still find it
        // and close the keyboard.
        views.remove(bean.id)?.let { removeView(it) }
    }

    fun selectEffectView(bean: EditBean) = selectEffect(bean)

    fun setSelectedEffect(bean: EditBean?) = selectEffect(bean)

    /** Picks a text or sticker; other clips only clear the pick. */
    fun selectEffect(bean: EditBean?) {
        currentEditorBean?.let { views[it.id]?.isSelected = false }
        currentEditorBean = bean?.takeIf { it is TextClip || it is StickerClip }
        currentEditorBean?.let { views[it.id]?.isSelected = true }
        // Picking anything but a text, or nothing, closes the keyboard.
        if (currentEditorBean !is TextClip) exitEditing()
    }

    /** Opens the keyboard on the picked text. */
    fun startEditText() {
        val view = currentEditorBean?.let { views[it.id] } as? EffectTextView ?: return
        view.isCursorVisible = true
        view.requestFocus()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(view, 0)
    }

    fun updateEditorBean(clip: TextClip) = clip.onViewAttached(this)

    fun refreshEditorBean(clip: TextClip) = updateEditorBean(clip)

    fun updateEffect(clip: MusicClip) = clip.onViewAttached(this)

    /** Brings the views in line with an undone or redone action. */
    fun applyAction(action: Action?) {
        if (action is MoveAction) {
            val view = action.clip?.let { views[it.id] } ?: return
            // A null field in the action leaves that property as it is.
            view.translationX = action.endX ?: view.translationX
            view.translationY = action.endY ?: view.translationY
            action.scale?.let { view.scaleX = it; view.scaleY = it }
            action.rotation?.let { view.rotation = it }
        }
        // Views are refreshed afterwards so clips added or removed by the action gain or lose
        // theirs. Texts are then reattached to match their restored content.
        refreshEffects()
        (mainTrack?.beans.orEmpty() + overlayTrack?.beans.orEmpty()).forEach { if (it is TextClip) it.onViewAttached(this) }
    }

    override fun findView(bean: EditBean): View? = views[bean.id]

    override fun boundsOf(bean: EditBean): RectF {
        val view = views[bean.id] ?: return RectF()
        // The centre comes from the layout position plus translation, relative to videoRect; scale
        // is applied about the centre and rotation is ignored. Example: left 100, width 200,
        // translationX 30, videoRect.left 50 gives cx 180; scaleX 1.5 spans 30..330.
        val cx = view.left + view.width / 2f + view.translationX - videoRect.left
        val cy = view.top + view.height / 2f + view.translationY - videoRect.top
        val hw = view.width * view.scaleX / 2f
        val hh = view.height * view.scaleY / 2f
        return RectF(cx - hw, cy - hh, cx + hw, cy + hh)
    }

    override fun refresh() = invalidate()

    override fun exitEditing() {
        // Falls back to any focused text, so the keyboard closes even after the pick is cleared.
        val view = currentEditorBean?.let { views[it.id] } as? EffectTextView
            ?: views.values.firstOrNull { it is EffectTextView && it.hasFocus() } ?: return
        (view as EffectTextView).isCursorVisible = false
        view.clearFocus()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    private fun attach(bean: EditBean) {
        if (views.containsKey(bean.id)) return
        val view: View = when (bean) {
            is ThumbnailAction -> TextureVideoView(context).apply {
                // The count and callback are set before setVideoPath because a failed path calls
                // the callback at once; this order keeps the count balanced.
                pendingVideos++
                onPreparedListener = {
                    pendingVideos--
                    if (pendingVideos == 0) preparedListener?.onEditStart()
                }
                setVideoPath(bean.text)
            }
            is ThumbnailClip -> ImageView(context).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                setImageBitmap(bean.thumbnailBitmap)
            }
            is TextClip -> EffectTextView(context).apply {
                background = null
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                    override fun afterTextChanged(s: Editable?) {
                        // Typing writes straight into the clip's text2.
                        bean.text2 = s?.toString() ?: ""
                    }
                })
            }
            is StickerClip -> ImageView(context).apply { setImageBitmap(bean.bitmap) }
            is ThemeEditController -> EffectContainerLayout(context).apply { setWillNotDraw(false) }
            else -> return
        }
        views[bean.id] = view
        addView(view, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // Texts and stickers start invisible. hit() skips invisible views, so they cannot be
        // picked until shown.
        if (bean !is ThumbnailAction && bean !is ThumbnailClip && bean !is ThemeEditController) view.visibility = View.INVISIBLE
        bean.onViewAttached(this)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Posted so the new child sizes apply in a fresh layout pass rather than inside the
        // current one.
        post { layoutViews() }
    }

    /** Fits the ratio's frame in the view and sizes the clip views to it. */
    private fun layoutViews() {
        if (width == 0 || height == 0) return
        // The largest frame of the ratio that fits, rounded down. Example: 1080x1920 at 16:9 gives
        // 1080x607.
        val frameWidth = minOf(width, height * ratio.widthUnits / ratio.heightUnits)
        val frameHeight = frameWidth * ratio.heightUnits / ratio.widthUnits
        videoRect.set((width - frameWidth) / 2, (height - frameHeight) / 2, (width + frameWidth) / 2, (height + frameHeight) / 2)
        // Stickers are square, a quarter of the frame width.
        val stickerSize = frameWidth / 4
        views.forEach { (_, view) ->
            val params = view.layoutParams as LayoutParams
            when (view) {
                is TextureVideoView, is EffectContainerLayout -> { params.width = frameWidth; params.height = frameHeight }
                is ImageView -> if (view.drawable != null && view.parent == this && isClip(view)) {
                    params.width = frameWidth
                    params.height = frameHeight
                    view.scaleType = if (ratioType == 1) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
                } else { params.width = stickerSize; params.height = stickerSize }
                is EffectTextView -> params.width = LayoutParams.WRAP_CONTENT
            }
            view.layoutParams = params
        }
    }

    private fun isClip(view: View): Boolean =
        mainTrack?.beans.orEmpty().any { it is ThumbnailClip && views[it.id] === view }

    // Gestures on the picked text or sticker.
    private var lastX = 0f
    private var lastY = 0f
    private var lastSpan = 0f
    private var lastAngle = 0f
    /**
     * Holds translationX, translationY, scale and rotation at finger-down, for the move entry.
     */
    private var downState: FloatArray? = null
    private var moved = false

    /** Takes a touch that starts on a text or sticker, unless it is the text being typed in. */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (prohibitEditing || ev.actionMasked != MotionEvent.ACTION_DOWN) return false
        val bean = hit(ev.x, ev.y) ?: return false
        // Intercepts only on down. A touch on the text being typed is left to that text, so the
        // cursor can be placed.
        return bean != currentEditorBean?.takeIf { it is TextClip && views[it.id]?.hasFocus() == true }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (prohibitEditing) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val bean = hit(event.x, event.y)
                // Focus is only reported here; currentEditorBean changes only through
                // selectEffect.
                if (bean != currentEditorBean) {
                    if (bean == null) selectListener?.onEffectFocusCleared() else selectListener?.onEffectFocus(bean)
                }
                // A touch off any text or sticker returns false, so the rest of the gesture is not
                // taken.
                val view = bean?.let { views[it.id] } ?: return bean != null
                downState = floatArrayOf(view.translationX, view.translationY, view.scaleX, view.rotation)
                lastX = event.x
                lastY = event.y
                moved = false
            }
            // Span and angle are reset when the second finger lands, so the first two-finger move
            // starts from no change.
            MotionEvent.ACTION_POINTER_DOWN -> if (event.pointerCount == 2) {
                lastSpan = span(event)
                lastAngle = angle(event)
            }
            MotionEvent.ACTION_MOVE -> {
                val view = currentEditorBean?.let { views[it.id] } ?: return true
                if (event.pointerCount >= 2) {
                    val s = span(event)
                    // Scale follows the finger distance and is clamped to 0.2..5. Example: 100 px
                    // to 150 px apart gives ×1.5. The lastSpan check avoids a divide by zero.
                    if (lastSpan > 0) view.scaleX = (view.scaleX * s / lastSpan).coerceIn(0.2f, 5f)
                    view.scaleY = view.scaleX
                    val a = angle(event)
                    view.rotation += a - lastAngle
                    lastSpan = s
                    lastAngle = a
                } else {
                    view.translationX += event.x - lastX
                    view.translationY += event.y - lastY
                }
                // Updated on two-finger moves too, so going back to one finger does not jump.
                lastX = event.x
                lastY = event.y
                moved = true
            }
            MotionEvent.ACTION_UP -> {
                val bean = currentEditorBean
                val view = bean?.let { views[it.id] }
                val before = downState
                if (moved && view != null && before != null) recordMove(bean, view, before)
                // A tap on a text without movement opens the keyboard.
                if (!moved && bean is TextClip) startEditText()
                downState = null
            }
        }
        return true
    }

    /**
     * The entry carries the new state. Its [next] carries the finger-down state in the end fields
     * that applyAction reads.
     */
    private fun recordMove(bean: EditBean, view: View, before: FloatArray) {
        val previous = MoveAction().apply {
            clip = bean; endX = before[0]; endY = before[1]; scale = before[2]; rotation = before[3]
        }
        val action = MoveAction().apply {
            clip = bean; startX = before[0]; startY = before[1]
            endX = view.translationX; endY = view.translationY; scale = view.scaleX; rotation = view.rotation
            next = previous
        }
        actionListener?.onAction(action)
    }

    /** The topmost visible text or sticker under the point. */
    private fun hit(x: Float, y: Float): EditBean? {
        val beans = overlayTrack?.beans.orEmpty().filter { it is TextClip || it is StickerClip }
        // Later clips on the overlay track win as topmost. Bounds are shifted back from videoRect
        // to view coordinates, and the box is unrotated.
        return beans.lastOrNull { bean ->
            val view = views[bean.id] ?: return@lastOrNull false
            view.visibility == View.VISIBLE && boundsOf(bean).apply { offset(videoRect.left.toFloat(), videoRect.top.toFloat()) }.contains(x, y)
        }
    }

    private fun span(e: MotionEvent) = hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1))

    /**
     * Degrees of the line from finger 0 to finger 1, in -180..180.
     */
    private fun angle(e: MotionEvent) = Math.toDegrees(atan2((e.getY(1) - e.getY(0)).toDouble(), (e.getX(1) - e.getX(0)).toDouble())).toFloat()
}
