/*
 * Builds one font choice tile from the font_item layout. It holds an icon loaded for an
 * OnlineEffect, a circular selection background, a progress view and a half-transparent download
 * icon. bind stores the effect and sets the icon and the checked state together. setSel and
 * setColors later change only the selection background. Drawing is smoothed by a draw filter and
 * may use a hardware layer.
 */
package com.pribelio.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import com.android.absbase.AppContext
import com.pribelio.R
import com.pribelio.function.font.FontRepository
import com.pribelio.function.online.OnlineEffect

class FontView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {
    /**
     * Holds the effect last passed to bind, and stays null until the first bind.
     */
    var fontBean: OnlineEffect? = null

    private val progressView: CircleFillProgressView
    private val selectEffectView: CircleBgView
    private val iconView: ImageView
    private val downloadIconView: ImageView
    

    private val accentColor: Int

    init {
        LayoutInflater.from(context).inflate(R.layout.font_item, this, true)

        iconView = findViewById(R.id.iv_icon) as ImageView
        progressView = findViewById(R.id.progress_view) as CircleFillProgressView
        selectEffectView = findViewById(R.id.sel_effect) as CircleBgView
        selectEffectView.setColors(R.color.edit_font_item_bg_normal, R.color.edit_font_item_bg_select)
        selectEffectView.setFillStyle(true)
        downloadIconView = findViewById(R.id.iv_download_icon) as ImageView
        downloadIconView.setAlpha(0.5f)

        // This is checked once, during construction, and the layer type is not revisited
        // afterwards.
        if (isHardwareAccelerated()) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
        }

        // The colour is resolved once from the application context, not from this view's own
        // context.
        accentColor = AppContext.context.getResources().getColor(R.color.accent_color)

    }


    fun bind(bean: OnlineEffect, selected: Boolean) {
        fontBean = bean
        FontRepository.loadIcon(bean, iconView)

        // The checked state is always set, so a recycled tile never keeps the previous item's
        // selection.
        if (selected) {
            selectEffectView.setChecked(true)
        } else {
            selectEffectView.setChecked(false)
        }
    }

    fun setSel(isSel: Boolean) {
        selectEffectView.setChecked(isSel)
    }

    fun setColors(nor: Int, sel: Int) {
        selectEffectView.setColors(nor, sel)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    override fun dispatchDraw(canvas: Canvas) {
        // A new filter is installed on every draw pass. It clears no paint flags and adds
        // anti-aliasing and bitmap filtering to everything the children draw.
        canvas.drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        super.dispatchDraw(canvas)
    }
}
