package com.pribelio.ui

import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.android.absbase.utils.DisplayUtils
import com.android.absbase.utils.ResourceUtils
import com.pribelio.R
import com.pribelio.app.Base2Activity
import com.pribelio.function.editor.VideoEditorManager
import com.pribelio.function.editor.EffectTrimmer
import com.pribelio.function.editor.ClipSelectionListener
import com.pribelio.function.editor.PositionListener
import com.pribelio.function.editor.action.ActionApplier
import com.pribelio.function.editor.action.ActionHistory
import com.pribelio.function.editor.track.EffectClip
import com.pribelio.function.f.BuiltinTransitions
import com.pribelio.function.online.OnlineDataManager
import com.pribelio.function.timer.PlaybackTimer
import com.pribelio.plugins.theme.IDynamicTextBean
import com.pribelio.ui.dialog.ExportSettings
import com.pribelio.ui.dialog.TextInputDialog
import com.pribelio.ui.widget.EffectEditLayout
import com.pribelio.ui.widget.IndicativeHorizontalScrollView
import com.pribelio.ui.widget.SettingCheck
import com.pribelio.ui.widget.gesture.CustomGestureFrameLayout
import com.pribelio.utils.AsyncTask

class VideoEditorActivity : Base2Activity(),
        View.OnClickListener, PlaybackTimer.TimerListener, ActionHistory.ChangeListener,
        ActionHistory.ActionListener, ActionApplier, EffectTrimmer, PositionListener,
        ClipSelectionListener, OnlineDataManager.Listener,
        ExportSettings.ThemeListener, EffectEditLayout.EffectEditListener,
        CustomGestureFrameLayout.GestureFrameListener {

    private lateinit var mBottomFunSecondLayout: LinearLayout
    private lateinit var mBottomFunSecondScrollView: IndicativeHorizontalScrollView
    private lateinit var mBottomHorizontalScrollView: IndicativeHorizontalScrollView
    private lateinit var mVideoEditorManager: VideoEditorManager
    private lateinit var mBottomBarSecondContainer: RelativeLayout
    private var themeEditItem: ItemHolder? = null
    private var mPendingFunType: Int? = null
    private var transitionItems = ArrayList<ItemHolder>()
    private var infoText: TextView? = null

    companion object {
        /**
         * The extra keys must match what the activity reads for the picked-data key and the
         * function type.
         */
        fun start(context: Context, dataKey: String, funType: Int) {
            val intent = Intent(context, VideoEditorActivity::class.java)
            intent.putExtra("pick_data_temp_storage_key", dataKey)
            intent.putExtra("fun_type", funType)
            context.startActivity(intent)
        }
    }

    // funType: 1 = intro, 3 = outro, 2 = transitions
    private fun showFunSecondBar(show: Boolean, funType: Int?, effectBean: EffectClip? = null) {
        // The cached themeEditItem root is re-added at line 191, so it must first be detached
        // here, or addView would throw because the view already has a parent.
        mBottomFunSecondLayout.removeAllViews()
        // The bar is hidden first and shown again only when the text edit branch runs.
        setBottomBarSecondVisible(false) // will be shown again if need
        if (show) {
            // onTextInput reads this to pick the bean to edit. Hiding resets it to null, so a
            // dialog result that arrives after the panel closes finds no bean and is dropped.
            mPendingFunType = funType

            val onSubPanelClick = object : View.OnClickListener, TextInputDialog.Listener {

                override fun onClick(v: View?) {
                    if (v == null) return
                    val tag = v.tag as? ItemHolder
                    // A click whose tag equals subtitlePanel closes the panel instead of editing.
                    if (tag == subtitlePanel) {
                        showFunSecondBar(false, null)
                        return
                    }
                    val itemId = v.id
                    when (itemId) {
                        R.id.theme_text_edit1 -> {

                            infoText = tag?.findViewById<TextView>(R.id.theme_text1)

                            val bean = tag?.tag as? IDynamicTextBean ?: return
                            val subtitle = bean.texts?.getOrNull(0) ?: ""
                            val dialog = TextInputDialog()

                            // The last argument comes back as the tag in onTextInput and is used
                            // as the index into texts: 0 for the first line, 1 for the second.
                            dialog.show(this@VideoEditorActivity, subtitle, this, 0)
                        }
                        R.id.theme_text_edit2 -> {

                            infoText = tag?.findViewById<TextView>(R.id.theme_text2)

                            val bean = tag?.tag as? IDynamicTextBean ?: return
                            val subtitle2 = bean.texts?.getOrNull(1) ?: ""
                            val dialog = TextInputDialog()

                            dialog.show(this@VideoEditorActivity, subtitle2, this, 1)
                        }
                        R.id.switch_view -> {

                            val switchView = v as SettingCheck
                            // The check is flipped before it is read, so the new state is the one
                            // stored.
                            switchView.setCheck(!switchView.isChecked())

                            when (funType) {
                                1 -> {
                                    mVideoEditorManager.getThemeState().setIntroEnabled(switchView.isChecked())
                                    initControls()
                                }
                                3 -> {
                                    mVideoEditorManager.getThemeState().setOutroEnabled(switchView.isChecked())
                                    initControls()
                                }
                                2 -> {
                                    mVideoEditorManager.getThemeState().setTransitionEnabled(switchView.isChecked())
                                    initControls()
                                }
                            }
                        }
                    }
                }

                override fun onCancel() {

                }

                override fun onTextInput(text: String, tag: Any?) {
                    // A tag that is not an Int ends the call without changing anything.
                    val position: Int = tag as? Int ?: return

                    val bean: IDynamicTextBean? = when (mPendingFunType) {
                        1 -> {
                            mVideoEditorManager.getThemeState().getIntroStyle()?.textBean as? IDynamicTextBean
                        }
                        3 -> {
                            mVideoEditorManager.getThemeState().getOutroStyle()?.textBean as? IDynamicTextBean
                        }
                        2 -> {
                            mVideoEditorManager.getThemeState().getTransitionStyle()?.textBean as? IDynamicTextBean
                        }
                        else -> null
                    }

                    if (bean != null) {
                        // The new text is written into the style's own list, so the change lives
                        // in the theme state and not only in the view. Index 1 is only reachable
                        // when texts has more than one entry, because edit2 is hidden otherwise.
                        bean.texts?.set(position, text)

                        // This is the TextView captured when the edit icon was clicked, so only
                        // the line that was edited is refreshed.
                        val textView = infoText
                        textView?.text = text
                    }
                }

            }

            // The four values are the text bean, the enabled flag, the title string and the switch
            // label. A label of -1 means there is no enable switch, which sends type 2 to the
            // transition list below.
            val (bean, enable, titleId, backBtnId) = when (funType) {
                1 -> {
                    // intro
                    Quadruple(
                            mVideoEditorManager.getThemeState().getIntroStyle()?.textBean as? IDynamicTextBean
                            , mVideoEditorManager.getThemeState().isIntroEnabled()
                            , R.string.video_edit_bottom_theme_edit_title_intro
                            , R.string.video_edit_bottom_theme_edit_enable_intro)
                }

                3 -> {
                    // outro
                    Quadruple(
                            mVideoEditorManager.getThemeState().getOutroStyle()?.textBean as? IDynamicTextBean
                            , mVideoEditorManager.getThemeState().isOutroEnabled()
                            , R.string.video_edit_bottom_theme_edit_title_outro
                            , R.string.video_edit_bottom_theme_edit_enable_outro)
                }

                2 -> {
                    // transitions
                    Quadruple(null, false, -1, -1)
                }

                else -> Quadruple(null, false, -1, -1)
            }

            // The `!!` uses below rely on this check: the bean is non-null and has at least one
            // text, so index 0 exists.
            if (bean?.texts.isNullOrEmpty().not()) {
                // 初始化文本框
                setBottomBarSecondVisible(true)
                val editItem = themeEditItem
                        ?: ItemHolder.Factory.createFromLayout(this, R.layout.edit_bottom_item_theme_edit_view)
                                .also { themeEditItem = it }
                editItem.tag = bean
                val m1 = editItem.rootView
                // The single edit item is as wide as the screen, and scrolling is turned off at
                // line 192, so it fills the row without scrolling.
                val layoutParams = LinearLayout.LayoutParams(
                        DisplayUtils.getScreenWidth(),
                        ViewGroup.LayoutParams.MATCH_PARENT)
                mBottomFunSecondLayout.addView(m1, layoutParams)
                mBottomFunSecondScrollView.setScrollable(false)

                editItem.findViewById<TextView>(R.id.title)?.setText(titleId)

                val textView = editItem.findViewById<TextView>(R.id.theme_text1)
                textView?.apply {
                    visibility = View.VISIBLE
                    text = bean!!.texts!![0]
                }

                val textEdit = editItem.findViewById<ImageView>(R.id.theme_text_edit1)
                textEdit?.apply {
                    visibility = View.VISIBLE
                    setOnClickListener(onSubPanelClick)
                    tag = editItem
                }

                val text2 = editItem.findViewById<TextView>(R.id.theme_text2)
                text2?.apply {
                    if (bean!!.texts!!.size > 1) {
                        visibility = View.VISIBLE
                        text = bean.texts!![1]
                    } else {
                        visibility = View.GONE
                    }
                }

                val textEdit2 = editItem.findViewById<ImageView>(R.id.theme_text_edit2)
                textEdit2?.apply {
                    if (bean!!.texts!!.size > 1) {
                        visibility = View.VISIBLE
                        setOnClickListener(onSubPanelClick)
                        tag = editItem
                    } else {
                        visibility = View.GONE
                    }
                }

                // 调整输入框布局
                val p = mBottomBarSecondContainer.layoutParams
                // Two text lines need a taller container than one. At a density of 2, this is 280
                // px against 180 px.
                if (bean!!.texts!!.size > 1) {
                    p.height = DisplayUtils.dp2px(140F)
                } else {
                    p.height = DisplayUtils.dp2px(90F)
                }

                mBottomBarSecondContainer.layoutParams = p
            }

            toggleEditMenu(false)
            setupBackItem(show, onSubPanelClick)

            if (backBtnId != -1) {
                // 初始化业务控件
                val enableItem = ItemHolder.Factory.createFromLayout(this, R.layout.edit_bottom_item_theme_enable_view)
                enableItem.findViewById<TextView>(R.id.title)?.setText(backBtnId)
                val switchView = enableItem.findViewById<SettingCheck>(R.id.switch_view)
                switchView?.apply {
                    setOnClickListener(onSubPanelClick)
                    tag = enableItem
                    setCheck(enable ?: false)
                }
                populateSecondBottomLayout(mutableListOf(enableItem), Gravity.END, -1)
            } else if (funType == 2) {
                // The panel is rebuilt on every open, so old items are cleared to avoid
                // duplicates.
                transitionItems.clear()
                val effectWidth = ResourceUtils.getDimension(R.dimen.video_edit_bottom_theme_item_width).toInt()
                val effectHeight = ResourceUtils.getDimension(R.dimen.video_edit_bottom_theme_item_height).toInt()
                val effectMargin = ResourceUtils.getDimension(R.dimen.video_edit_bottom_theme_item_margin).toInt()

                val transitions = BuiltinTransitions.getTransitions()
                for (style in transitions.values) {
                    val clickListener = View.OnClickListener {
                        val tag = it.tag as? ItemHolder ?: return@OnClickListener
                        val itemTag = tag.tag as? TrimItemTag
                        // A missing tag gives an empty style type rather than stopping the click.
                        val transition = itemTag?.styleType ?: ""
                        val clip = itemTag?.effectBean
                        object : AsyncTask<Unit, Unit, Unit>() {

                            override fun doInBackground(vararg params: Unit) {
                                // With no clip, applyTransition is used. With a clip,
                                // applyTransitionToBean targets that clip only.
                                if (clip == null) {
                                    mVideoEditorManager.applyTransition(transition)
                                } else {
                                    mVideoEditorManager.applyTransitionToBean(clip, transition, false)
                                }
                            }

                            /**
                             * The controls are refreshed and the applied style is highlighted only
                             * after the apply has finished.
                             */
                            override fun onPostExecute(result: Unit) {
                                super.onPostExecute(result)
                                applyStatus(false)
                                initControls()
                                highlightStyle(transition)
                            }

                            /**
                             * applyStatus(true) runs before the apply and is cleared in
                             * onPostExecute.
                             */
                            override fun onPreExecute() {
                                super.onPreExecute()
                                applyStatus(true)
                            }

                        }.executeOnExecutor(AsyncTask.DEFAULT_EXECUTOR)
                    }
                    val themeItem = ItemHolder.Factory.createFromLayout(this, R.layout.edit_bottom_item_view,
                            style.textResId, style.iconResId, clickListener)

                    // Each item carries the clip the panel was opened for, so a click applies to
                    // that same clip, or to none when effectBean is null.
                    val tag = TrimItemTag(style.styleType, effectBean)
                    themeItem.tag = tag

                    val layoutParams = LinearLayout.LayoutParams(effectWidth, effectHeight)
                    layoutParams.gravity = Gravity.CENTER
                    layoutParams.leftMargin = effectMargin
                    layoutParams.rightMargin = effectMargin
                    themeItem.rootView?.layoutParams = layoutParams
                    transitionItems.add(themeItem)
                }
                populateSecondBottomLayout(transitionItems, Gravity.START, -1)

                // 高亮选择
                val selectedStyle = effectBean?.style?.takeIf {
                    it.styleType != null
                }?.styleType ?: mVideoEditorManager.getThemeState().getTransitionStyle()?.styleType
                        ?: mVideoEditorManager.getThemeState().getDefaultStyle()?.styleType
                highlightStyle(selectedStyle)
            }

            // The main bottom bar stops scrolling while a sub-panel is open.
            mBottomHorizontalScrollView.setScrollable(false)
        } else {
            // hide views
            infoText = null
            mPendingFunType = null
            setBottomBarSecondVisible(false)
            setupBackItem(false)
            toggleEditMenu(true)
        }
    }
}

/**
 * This is used to destructure four values from one `when` expression.
 */
data class Quadruple<out A, out B, out C, out D>(
        val first: A,
        val second: B,
        val third: C,
        val fourth: D
)
