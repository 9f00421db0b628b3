package com.pribelio.ui.widget

import android.content.Context
import android.util.AttributeSet

/** The round-thumbed slider of the volume and opacity panels. */
class CircleSeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : CustomNumSeekBar(context, attrs)
