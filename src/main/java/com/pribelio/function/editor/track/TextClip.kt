/*
 * Holds the state of a text sticker on the timeline and pushes it onto the EffectTextView that the
 * GestureHost finds for this clip. onViewAttached applies the text, hint, font, gravity, colours,
 * background mode and text effect. showOrHideAtTime shows the view while the time falls inside the
 * clip; otherwise it ends editing and hands the view to ViewRecycler. renderBitmap draws the found
 * view into a new bitmap, and copyTo and copyFrom carry the style fields between clips.
 */
package com.pribelio.function.editor.track

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import com.android.absbase.utils.ResourceUtils
import com.pribelio.R
import com.pribelio.function.editor.EditorController
import com.pribelio.ui.widget.EffectTextView
import com.pribelio.ui.widget.gesture.GestureHost
import com.pribelio.utils.MediaTypeChecker
import com.pribelio.utils.ViewRecycler
import kotlin.random.Random

/**
 * 文字片段
 */
class TextClip : StickerEffect() {

    /**
     * create uses this value as both the width and the height of the initial square bounds.
     */
    var itemHeight: Int = ResourceUtils.getDimension(R.dimen.video_edit_frame_text_item_height).toInt()
        private set
    private var itemPadding: Int = ResourceUtils.getDimension(R.dimen.video_edit_frame_text_item_padding).toInt()
    /**
     * 文字内容
     */
    var text2: String = ""

    var hintText: String = ""
    private var tip: String = ""

    var textColor: Int = ResourceUtils.getColor(R.color.video_edit_frame_add_effect_text_color)
    var hintColor: Int = ResourceUtils.getColor(R.color.video_edit_frame_add_effect_text_hint_color)

    private var cursorColor: Int = ResourceUtils.getColor(R.color.video_edit_frame_add_effect_text_cursor_color)

    /**
     * 0普通 1镂空文字 2灰色背景
     */
    var backgroundMode: Int = 0

    private var boldText: Boolean = true
    private var fontSize = ResourceUtils.getDimension(R.dimen.video_edit_frame_text_item_font_size)

    var alpha: Int = 100
    var gravity = Gravity.START
    /**
     * gravityOptions and iconResIds list the three alignments and their icons in matching order.
     */
    var gravityOptions =
        arrayOf(Gravity.START, Gravity.CENTER, Gravity.END)
    var iconResIds =
        arrayOf(R.drawable.icon_edit_font_left, R.drawable.icon_edit_font_middle, R.drawable.icon_edit_font_right)

    var effectPath: String = ""
    var effectName: String = ""

    override fun copyTo(action: EditBean): EditBean {
        super.copyTo(action)
        (action as? TextClip)?.let {
            it.itemHeight = itemHeight
            it.itemPadding = itemPadding
            it.text2 = text2
            it.hintText = hintText
            it.tip = tip
            it.textColor = textColor
            it.hintColor = hintColor
            it.cursorColor = cursorColor
            it.backgroundMode = backgroundMode
            it.boldText = boldText
            it.fontSize = fontSize
            it.alpha = alpha
            it.gravity = gravity
            // The options array is shared by reference with the target, while iconResIds is not
            // carried over.
            it.gravityOptions = gravityOptions
            it.effectPath = effectPath
            it.effectName = effectName
        }

        return action
    }

    override fun duplicate() = copyTo(TextClip())

    override fun copyFrom(eb: EditBean) {
        super.copyFrom(eb)

        (eb as? TextClip)?.let {
            itemHeight = it.itemHeight
            itemPadding = it.itemPadding
            text2 = it.text2
            hintText = it.hintText
            tip = it.tip
            textColor = it.textColor
            hintColor = it.hintColor
            cursorColor = it.cursorColor
            backgroundMode = it.backgroundMode
            boldText = it.boldText
            fontSize = it.fontSize
            alpha = it.alpha
            gravity = it.gravity
            gravityOptions = it.gravityOptions
            effectPath = it.effectPath
            effectName = it.effectName
        }
    }

    override fun onViewAttached(view: GestureHost) {
        view.findView(this)?.let { host ->
            (host as? EffectTextView)?.also { view ->
                view.setText(text2)

                // The hint is set only while there is no text; a hint already on the view is not
                // cleared when text is present.
                if (text2.isEmpty()) {
                    view.setHint(hintText)
                }

                view.setHintTextColor(hintColor)
                view.paint.isFakeBoldText = boldText
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)

                // Scroll is reset only when the alignment actually changes, so reattaching with
                // the same gravity does not call resetScroll.
                if (view.gravity != gravity) {
                    view.resetScroll()
                    view.gravity = gravity
                }

                view.setPadding(itemPadding, itemPadding, itemPadding, itemPadding)

                view.setCursorColor(cursorColor)
                view.alpha = lerp(alpha, 0f, 1f)

                // Mode 1 draws hollow text with textColor as the background fill, mode 2 uses a
                // gray background and mode 0 a transparent one. Any other value leaves the view's
                // hollow mode and colours as they were.
                when (backgroundMode) {
                    1 -> {
                        view.setHollowMode(true)
                        view.setBackgroundColor(textColor)
                    }

                    2 -> {
                        view.setHollowMode(false)
                        view.setTextColor(textColor)
                        view.setHintTextColor(hintColor)
                        view.setBackgroundColor(ResourceUtils.getColor(R.color.video_edit_frame_add_effect_text_background_gray_color))
                    }

                    0 -> {
                        view.setHollowMode(false)
                        view.setTextColor(textColor)
                        view.setHintTextColor(hintColor)
                        view.setBackgroundColor(Color.TRANSPARENT)
                    }
                }

                // Places the cursor after the last character.
                view.setSelection(text2.length)

                // A named effect takes priority; effectPath is used only when effectName is empty.
                if (effectName.isNotEmpty()) {
                    view.applyEffect(effectName, true)
                } else {
                    view.applyEffect(effectPath)
                }
            }
        }
    }

    override fun showOrHideAtTime(time: Long, host: GestureHost?, playing: Boolean) {
        val view = host?.findView(this)

        if (view != null && view is EffectTextView) {
            // Visibility depends only on the time and kind, not on playing.
            if (containsTime(time) && kind != 1) {
                view.visibility = View.VISIBLE
            } else {
                // Leaving the clip's range ends any text editing, hides the cursor and returns the
                // view to ViewRecycler.
                view.visibility = View.INVISIBLE
                host?.exitEditing()
                view.isCursorVisible = false
                ViewRecycler.release(view)
            }
            // Records the visibility just applied, in both branches.
            view.setPrevVisibility(view.visibility)
        }
    }

    /**
     * Draws the view at its current size into a new ARGB_8888 bitmap after laying it out at the
     * origin. The view needs a nonzero width and height, since createBitmap rejects zero sizes.
     */
    private fun saveState(view: View): Bitmap {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val measuredWidth = view.width
        val measuredHeight = view.height

        view.layout(0, 0, measuredWidth, measuredHeight)
        view.draw(canvas)

        return bitmap
    }

    override fun renderBitmap(host: GestureHost?, currentTime: Long): Bitmap? {
        // Returns null when there is no host or the host has no view for this clip.
        return host?.findView(this)
            ?.let { saveState(it) }
    }

    companion object {

        /**
         * The clip starts at startTime and lasts the editor's default duration. It gets square
         * itemHeight bounds and the default hint text, is visible and locked, and has its anchor
         * set to that duration.
         */
        fun create(text: String, startTime: Long, highlighted: Boolean = false): TextClip {
            val clip = TextClip()
            clip.text2 = text
            clip.hintText = ResourceUtils.getString(R.string.effect_text_bean_default_content_tip)

            val totalTime = EditorController.instance.defaultDuration()
            clip.bounds.set(0f, 0f, clip.itemHeight.toFloat(), clip.itemHeight.toFloat())
            clip.layer = MediaTypeChecker.textType()
            clip.timeRange.dstStartTime = startTime
            clip.timeRange.dstEndTime = startTime + totalTime
            clip.timeRange.srcStartTime = 0L
            clip.timeRange.srcEndTime = totalTime
            clip.visible = true
            clip.anchor = totalTime
            clip.locked = true
            clip.setDrawableValue(ResourceUtils.getDrawable(R.drawable.icon_edit_font_s))
            clip.backgroundColor = Color.parseColor("#4e9cf3")
            clip.strokeColor = Color.parseColor("#3c8ae1")

            clip.highlighted = highlighted
            Random(System.currentTimeMillis())

            return clip
        }

    }
}
