package com.pribelio.ui.widget.gesture

import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import com.pribelio.function.editor.track.EditBean

/**
 * The preview surface that the editor draws on: the rectangle of the video in it, and the view
 * and bounds that each clip (text, sticker, video) has on it.
 */
interface GestureHost {
    /**
     * The frame of the chosen ratio inside the surface, in pixels.
     */
    val videoRect: Rect

    /** The view that shows the clip, or null when it has none. */
    fun findView(bean: EditBean): View?

    /** Where the clip is shown, in the surface's coordinates. */
    fun boundsOf(bean: EditBean): RectF

    fun refresh()

    /** Ends the editing of a text on the surface. */
    fun exitEditing()
}
