/*
 * An ImageView that is clickable and, when the theme provides one, uses the theme's borderless
 * selectable background.
 */
package com.android.absbase.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.ImageView

/**
 * An image button that shows the platform's borderless ripple when pressed.
 */
class RippleImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        ImageView(context, attrs, defStyleAttr) {
    init {
        val value = TypedValue()
        // When the theme lacks the attribute, the view keeps whatever background it already has.
        if (context.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, value, true)) {
            background = context.getDrawable(value.resourceId)
        }
        // A view enters the pressed state only when it is clickable, and that state is what shows
        // the ripple.
        isClickable = true
    }
}
