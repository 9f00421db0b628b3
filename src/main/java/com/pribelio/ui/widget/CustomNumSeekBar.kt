/*
 * Adds an overload of setOnSeekBarChangeListener that wraps a NumSeekBarListener in a standard
 * OnSeekBarChangeListener. Each of the three callbacks is forwarded with this view as the source,
 * and passing null removes the listener.
 */
package com.pribelio.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.SeekBar

/** A slider (0..100 unless its layout sets a max) whose changes go to a [NumSeekBarListener]. */
open class CustomNumSeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SeekBar(context, attrs) {
    fun setOnSeekBarChangeListener(listener: NumSeekBarListener?) {
        // The callbacks pass this@CustomNumSeekBar instead of the SeekBar argument, so the
        // listener receives the subclass type.
        setOnSeekBarChangeListener(if (listener == null) null else object : OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) =
                listener.onProgressChanged(this@CustomNumSeekBar, progress, fromUser)

            override fun onStartTrackingTouch(seekBar: SeekBar) = listener.onStartTrackingTouch(this@CustomNumSeekBar)

            override fun onStopTrackingTouch(seekBar: SeekBar) = listener.onStopTrackingTouch(this@CustomNumSeekBar)
        })
    }
}
