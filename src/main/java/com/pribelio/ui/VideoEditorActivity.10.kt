package com.pribelio.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.android.absbase.AppContext
import com.android.absbase.utils.DisplayUtils
import com.android.absbase.utils.ResourceUtils
import com.android.absbase.utils.ToastUtils
import com.pribelio.R
import com.pribelio.app.Base2Activity
import com.pribelio.function.editor.ClipSelectionListener
import com.pribelio.function.editor.EffectTrimmer
import com.pribelio.function.editor.PositionListener
import com.pribelio.function.editor.action.ActionApplier
import com.pribelio.function.editor.action.ActionHistory
import com.pribelio.function.editor.action.ActionType
import com.pribelio.function.editor.action.ListAction
import com.pribelio.function.editor.action.PropertyAction
import com.pribelio.function.editor.track.EditBean
import com.pribelio.function.editor.track.TextClip
import com.pribelio.function.font.FontRepository
import com.pribelio.function.online.LocalDataBean
import com.pribelio.function.online.OnlineDataManager
import com.pribelio.function.online.OnlineDataSource
import com.pribelio.function.timer.PlaybackTimer
import com.pribelio.ui.dialog.ExportSettings
import com.pribelio.ui.widget.ColorView
import com.pribelio.ui.widget.EffectEditLayout
import com.pribelio.ui.widget.FontView
import com.pribelio.ui.widget.gesture.CustomGestureFrameLayout

class VideoEditorActivity : Base2Activity(), View.OnClickListener,
    PlaybackTimer.TimerListener, ActionHistory.ChangeListener, ActionHistory.ActionListener,
    ActionApplier, EffectTrimmer, PositionListener, ClipSelectionListener, OnlineDataManager.Listener, ExportSettings.ThemeListener,
    EffectEditLayout.EffectEditListener, CustomGestureFrameLayout.GestureFrameListener {

    companion object {
        /**
         * The extras carry the temp storage key of the picked data and the function type.
         */
        fun start(context: Context, dataKey: String, funType: Int) {
            val intent = Intent(context, VideoEditorActivity::class.java)
            intent.putExtra("pick_data_temp_storage_key", dataKey)
            intent.putExtra("fun_type", funType)
            context.startActivity(intent)
        }
    }

    private var allItems: ArrayList<BottomTabHolder> = ArrayList()
    private var currentTab: BottomTabHolder? = null
    private var colorTabHolder: BottomTabHolder? = null
    private var fontView: FontView? = null
    private var colorView: ColorView? = null
    private var rootLayout: RelativeLayout? = null
    private var onlineEffect: LocalDataBean? = null
    private var currentEditorBean: EditBean? = null
    private lateinit var mCustomGestureFrameLayout: CustomGestureFrameLayout

    private fun fillFontList(show: Boolean) {
        if (show) {
            val clickListener = View.OnClickListener { v ->
                val id = v.id
                val backItem = getSubtitlePanel()
                // The back item shares this listener, so it is tested before the type dispatch.
                if (backItem != null && id == backItem.rootViewId) {
                    applyPageState(true)
                    return@OnClickListener
                }
                when (v) {
                    is FontView -> {
                        val fontBean = v.fontBean as LocalDataBean
                        // The order matters. Built-ins select by path. Cached and downloaded fonts
                        // select by name, and a downloaded font whose file is missing only shows
                        // an error without downloading again. Anything else is downloaded first.
                        when {
                            fontBean.isBuiltIn() -> {
                                val path = v.fontBean?.localPath() ?: ""
                                selectFont(v, path)
                            }
                            FontRepository.isCached(fontBean) -> selectFont(v, FontRepository.getFontName(fontBean), true)
                            fontBean.isDownloaded() -> if (FontRepository.hasFontFile(fontBean)) {
                                selectFont(v, FontRepository.getFontName(fontBean), true)
                            } else {
                                ToastUtils.show(getString(R.string.download_error_tips))
                            }
                            else -> {
                                // The view's tag holds its holder and the holder's tag holds the
                                // bean, both set when the list is built.
                                val holder = v.tag as BottomTabHolder
                                val onlineEffect = holder.tag as LocalDataBean
                                val downloadCallback = object : OnlineDataSource.DownloadCallback {
                                    override fun onStart() {
                                        holder.progressBar?.setMaxProgress(100)
                                        holder.progressBar?.setProgress(0)
                                    }

                                    override fun onProgress(progress: Int) {
                                        holder.progressText?.text = progress.toString()
                                        holder.progressBar?.setProgress(progress)
                                    }

                                    override fun onFailure() {
                                        ToastUtils.show(getString(R.string.download_error_tips))
                                        holder.progressContainer?.visibility = View.GONE
                                        holder.maskView?.visibility = View.GONE
                                        holder.downloadView?.visibility = View.VISIBLE
                                        // On failure, the row returns to its not-downloaded look,
                                        // matching how the list first draws it.
                                        if (onlineEffect.isPremium()) {
                                            holder.crownView?.visibility = View.VISIBLE
                                        } else {
                                            holder.crownView?.visibility = View.GONE
                                        }
                                    }

                                    override fun onSuccess() {
                                        holder.progressContainer?.visibility = View.GONE
                                        holder.downloadView?.visibility = View.GONE
                                        holder.maskView?.visibility = View.GONE
                                        holder.crownView?.visibility = View.VISIBLE
                                        if (FontRepository.hasFontFile(fontBean)) {
                                            selectFont(v, FontRepository.getFontName(fontBean), true)
                                        } else {
                                            ToastUtils.show(getString(R.string.download_error_tips))
                                        }
                                    }
                                }
                                // The row switches to progress mode before the download starts, so
                                // the download and crown icons are hidden while it runs.
                                holder.progressContainer?.visibility = View.VISIBLE
                                holder.maskView?.visibility = View.VISIBLE
                                holder.crownView?.visibility = View.GONE
                                holder.downloadView?.visibility = View.GONE
                                FontRepository.download(fontBean, downloadCallback)
                            }
                        }
                    }
                }
            }
            val list = ArrayList<BottomTabHolder>()
            val fonts = FontRepository.getFonts()
            val editBean = mCustomGestureFrameLayout.currentEditorBean
            // This is null when the bean being edited is not a text clip, which makes the first
            // font the selected one.
            val editText = if (editBean is TextClip) editBean else null
            val size = fonts.size
            for (i in 0 until size) {
                val effectBean = fonts[i]
                val holder = BottomTabHolder.createFromLayout(
                    this, R.layout.edit_bottom_item_view, null, null, null)
                holder.textView?.visibility = View.GONE
                holder.imageView?.visibility = View.GONE
                holder.fontView?.visibility = View.VISIBLE
                holder.fontView?.setColors(R.color.video_edit_bottom_text_font_background_normal,
                    R.color.video_edit_bottom_text_font_background_select)
                holder.tag = effectBean
                holder.fontView?.tag = holder
                holder.fontView?.setOnClickListener(clickListener)
                // Without a text clip in edit, the first font is the selected one
                val isCurrentFont = if (editText != null) {
                    when {
                        // These checks mirror how selectFont stores a font: path only for
                        // built-ins, name only for downloaded ones. A font not yet downloaded is
                        // never marked current.
                        effectBean.isBuiltIn() -> TextUtils.equals(editText.effectPath, effectBean.localPath())
                        effectBean.isDownloaded() -> TextUtils.equals(editText.effectName, FontRepository.getFontName(effectBean))
                        else -> false
                    }
                } else {
                    i == 0
                }
                if (isCurrentFont) {
                    // The selected row is tracked so that `selectFont` can unmark it later.
                    fontView = holder.fontView
                    holder.fontView?.bind(effectBean, true)
                } else {
                    holder.fontView?.bind(effectBean, false)
                }
                if (!effectBean.isBuiltIn() && !effectBean.isDownloaded()) {
                    holder.downloadView?.visibility = View.VISIBLE
                    if (effectBean.isPremium()) {
                        holder.crownView?.visibility = View.VISIBLE
                    } else {
                        holder.crownView?.visibility = View.GONE
                    }
                } else {
                    holder.downloadView?.visibility = View.GONE
                }
                list.add(holder)
            }
            setupBackItem(show, clickListener)
            populateSecondBottomLayout(list, Gravity.START)
        } else {
            applyPageState(true)
            // The selection reference is dropped with the panel so a later `selectFont` won't
            // unmark a detached view.
            fontView = null
        }
    }

    // value: true when str is a font name, false when it is a font path
    private fun selectFont(view: FontView, str: String, value: Boolean = false) {
        var fontPath: String? = null
        var fontName: String? = null
        var originPath: String? = null
        var originName: String? = null
        // The previous selection may be null. It is cleared before the new view is marked, so only
        // one font shows as selected.
        fontView?.setSel(false)
        view.setSel(true)
        fontView = view
        val textClip = mCustomGestureFrameLayout.currentEditorBean
        if (textClip is TextClip) {
            originName = textClip.effectName
            originPath = textClip.effectPath
            // Exactly one of name or path is stored and the other is cleared to "", so built-in
            // fonts are matched by path and downloaded ones by name when the font list is rebuilt.
            if (value) {
                textClip.effectName = str
                textClip.effectPath = ""
                fontName = str
            } else {
                textClip.effectPath = str
                textClip.effectName = ""
                fontPath = str
            }
            // The highlight follows the chosen font's premium flag and is false when the view has
            // no bean.
            textClip.highlighted = view.fontBean?.isPremium() ?: false
            val listAction = ListAction(textClip.duplicate())
            listAction.type = ActionType.TYPE_FONT_CHANGE
            // Values are ordered [name, path], and the unused slot in the new pair is null. The
            // old pair holds whatever the clip had before.
            listAction.newValues = arrayListOf(fontName, fontPath)
            listAction.oldValues = arrayListOf(originName, originPath)
            onAction(listAction)
            mCustomGestureFrameLayout.updateEditorBean(textClip)
        }
    }

    private fun createColorPalette(onColorSelect: View.OnClickListener,
                                   onBackPress: View.OnClickListener?, initialColor: Int?): ColorView? {
        var colorView: ColorView? = null
        // A back-item click goes to `onBackPress`, which does nothing when it is null. Every other
        // click goes to `onColorSelect`.
        val clickListener = View.OnClickListener { v ->
            val id = v.id
            val backItem = getSubtitlePanel()
            if (backItem != null && id == backItem.rootViewId) {
                onBackPress?.onClick(v)
            } else {
                onColorSelect.onClick(v)
            }
        }
        val itemWidth = ResourceUtils.getDimension(R.dimen.video_edit_bottom_text_color_width).toInt()
        val itemMargin = ResourceUtils.getDimension(R.dimen.video_edit_bottom_text_color_margin).toInt()
        // Padding and radius are both half of 30dp. For example, at a density where 30dp is 90px,
        // both are 45px.
        val padding = DisplayUtils.dpToPx(30f) / 2
        val radius = DisplayUtils.dpToPx(30f) / 2
        val strokeWidth = DisplayUtils.dpToPx(2f)
        // The check-mark radius is half of 15dp.
        val checkRadius = DisplayUtils.dpToPx(15f) / 2
        val colorList = ArrayList<ColorView>()
        val colors = AppContext.context.resources.getIntArray(R.array.colors)
        // With no initial color, opaque white is treated as selected. If white is not in the
        // palette, nothing is checked.
        val selectedColor = initialColor ?: 0xFFFFFFFF.toInt()
        for (color in colors) {
            val itemView = ColorView(this)
            colorList.add(itemView)
            itemView.visibility = View.VISIBLE
            itemView.setDimensions(padding, radius, strokeWidth, checkRadius)
            // Transparent (0) and opaque black get #1b1b1b as a second color. Every other color is
            // applied alone.
            if (color == 0 || color == 0xFF000000.toInt()) {
                itemView.applyColor(color, Color.parseColor("#1b1b1b"))
            } else {
                itemView.applyColor(color)
            }
            itemView.setOnClickListener(clickListener)
            val layoutParams = LinearLayout.LayoutParams(itemWidth, itemWidth)
            layoutParams.setMarginStart(itemMargin)
            layoutParams.setMarginEnd(itemMargin)
            itemView.layoutParams = layoutParams
            // The match is an exact ARGB comparison. If the palette repeats a color, every copy is
            // checked, but the field and the return value point at the last one.
            if (selectedColor == color) {
                // The `this.colorView` field and the local `colorView` are different variables.
                // The field keeps the selection for later clicks, while the local is returned.
                this.colorView = itemView
                itemView.setChecked(true)
                colorView = itemView
            } else {
                itemView.setChecked(false)
            }
        }
        setupBackItem(true, clickListener)
        populateBottomViews(colorList, 3, itemWidth)
        // The checked view, or null when no palette color matches
        return colorView
    }

    private fun fillColorPalette(show: Boolean) {
        if (show) {
            val onColorSelect = View.OnClickListener { v ->
                val id = v.id
                val backItem = getSubtitlePanel()
                if (backItem != null && id == backItem.rootViewId) {
                    applyPageState(true)
                } else if (v is ColorView) {
                    colorView?.setChecked(false)
                    v.setChecked(true)
                    colorView = v
                    val color = v.color
                    val editBean = mCustomGestureFrameLayout.currentEditorBean
                    if (editBean is TextClip) {
                        // Text and hint color both change, but the action records only the text
                        // color's old and new values.
                        val originalColor = editBean.textColor
                        editBean.textColor = color
                        editBean.hintColor = color
                        val action = PropertyAction(editBean)
                        action.type = ActionType.TYPE_COLOR
                        action.newValue = color
                        action.oldValue = originalColor
                        onAction(action)
                        mCustomGestureFrameLayout.updateEditorBean(editBean)
                    }
                }
            }
            val editBean = currentEditorBean
            // The same listener serves as both select and back handler, because it handles the
            // back item itself. The initial color is read from this activity's
            // `currentEditorBean`, while clicks edit the gesture layout's bean.
            colorView = createColorPalette(onColorSelect, onColorSelect, if (editBean is TextClip) editBean.textColor else null)
        } else {
            applyPageState(true)
            // The palette selection is dropped with the panel.
            colorView = null
        }
    }

}
