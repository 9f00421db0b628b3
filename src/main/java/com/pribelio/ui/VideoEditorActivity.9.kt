package com.pribelio.ui

import android.content.Context
import android.content.Intent
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.android.absbase.ui.widget.drawable.TextDrawable
import com.android.absbase.utils.ResourceUtils
import com.pribelio.R
import com.pribelio.app.Base2Activity
import com.pribelio.function.Ratio
import com.pribelio.function.editor.ClipSelectionListener
import com.pribelio.function.editor.EffectTrimmer
import com.pribelio.function.editor.PositionListener
import com.pribelio.function.editor.action.ActionApplier
import com.pribelio.function.editor.action.ActionHistory
import com.pribelio.function.editor.action.ActionType
import com.pribelio.function.editor.action.PropertyAction
import com.pribelio.function.editor.track.TextClip
import com.pribelio.function.online.OnlineDataManager
import com.pribelio.function.timer.PlaybackTimer
import com.pribelio.ui.dialog.ExportSettings
import com.pribelio.ui.widget.EffectEditLayout
import com.pribelio.ui.widget.IndicativeHorizontalScrollView
import com.pribelio.ui.widget.LoadingView
import com.pribelio.ui.widget.SavingVideoView
import com.pribelio.ui.widget.gesture.CustomGestureFrameLayout

class VideoEditorActivity : Base2Activity(), View.OnClickListener,
        PlaybackTimer.TimerListener, ActionHistory.ChangeListener,
        ActionHistory.ActionListener, ActionApplier,
        EffectTrimmer, PositionListener, ClipSelectionListener,
        OnlineDataManager.Listener,
        ExportSettings.ThemeListener,
        EffectEditLayout.EffectEditListener,
        CustomGestureFrameLayout.GestureFrameListener{

    companion object {
        fun start(context: Context, dataKey: String, funType: Int) {
            val intent = Intent(context, VideoEditorActivity::class.java)
            intent.putExtra("pick_data_temp_storage_key", dataKey)
            intent.putExtra("fun_type", funType)
            context.startActivity(intent)
        }
    }

    private val mainColorTone = ResourceUtils.getColor(R.color.main_color_tone)
    private var animPanel: BottomTabHolder? = null
    private var colorPanel: BottomTabHolder? = null
    private var audioPanel: BottomTabHolder? = null
    private var filterButton: BottomTabHolder? = null
    private var effectButton: BottomTabHolder? = null
    private var adjustButton: BottomTabHolder? = null
    private var editTab: BottomTabHolder? = null
    private var colorTabHolder: BottomTabHolder? = null
    private var layoutPanel: BottomTabHolder? = null
    private var overlayPanel: BottomTabHolder? = null
    private var primaryTabs = ArrayList<BottomTabHolder>()
    private var secondaryTabs = ArrayList<BottomTabHolder>()
    private var auxiliaryTabs = ArrayList<BottomTabHolder>()
    private var overflowTabs = ArrayList<BottomTabHolder>()
    private var ratioTabs = ArrayList<BottomTabHolder>()
    private var frameCropTabs = ArrayList<BottomTabHolder>()
    private var brushPanel: BottomTabHolder? = null
    private var cutPanel: BottomTabHolder? = null
    private var dialogPanel: BottomTabHolder? = null
    private var isExporting: Boolean = false
    private var bottomFunLayout: LinearLayout? = null
    private lateinit var mBottomFunSecondLayout: LinearLayout
    private var bottomFunSecondScrollView: IndicativeHorizontalScrollView? = null
    private var rootLayout: RelativeLayout? = null
    private var selectedTab: BottomTabHolder? = null
    private var selectedTab2: BottomTabHolder? = null
    private var frameCropShown = false
    private var savingView: SavingVideoView? = null
    private var loadingView: LoadingView? = null
    private lateinit var mCustomGestureFrameLayout: CustomGestureFrameLayout
    private var fontSizeValue: Int = 0

    /**
     * A null tab leaves the tint alone and only restores the selection while the frame/crop row is
     * shown.
     */
    private fun setSelectedTab2(tab: BottomTabHolder? = null) {
        if (tab != null) {
            // Reselecting the current tab would clear its tint and tint it again, so it returns
            // early.
            if (tab == selectedTab2) return
            selectedTab2?.imageView?.clearColorFilter()

            tab.imageView?.setColorFilter(mainColorTone)
            selectedTab2 = tab
        } else {
            if (frameCropShown) {
                restoreSelection()
            }
        }
    }

    private fun setFrameCropVisible(show: Boolean) {
        // Emptied on every call and refilled only when showing, so hiding leaves no stale
        // frame/crop tabs.
        frameCropTabs.clear()

        if (show) {
            val onClickListener = View.OnClickListener {
                val tab = it.tag as BottomTabHolder
                if (tab == filterButton) {
                    applyVisibility(false)
                } else if (tab == getMainPanel()) {
                    mCustomGestureFrameLayout.updateRatio(0)
                    reloadPanels()
                } else if (tab == getEffectPanel()) {
                    mCustomGestureFrameLayout.updateRatio(1)
                    reloadPanels()
                }
            }
            val frameTab = setupLeftItem1(show, R.string.video_edit_bottom_item_frame, R.drawable.icon_edit_size_format, listener = onClickListener)
            val cropTab = setupLeftItem2(show, R.string.video_edit_bottom_item_crop, R.drawable.icon_edit_size_crop, listener = onClickListener)

            frameTab.tag = 0
            cropTab.tag = 1
            frameCropTabs.add(frameTab)
            frameCropTabs.add(cropTab)

            setupBackItem(true, onClickListener)

            setRatioPanelVisible(true)
            // Restores the selection only when no primary tab is selected, so an existing choice
            // is kept.
            if (selectedTab == null) {
                restoreSelection()
            }
        } else {
            setRatioPanelVisible(false)

            setupLeftItem1(false)
            setupLeftItem2(false)

            createBottomTabItems()
        }

        // Set last, so calls made while switching still see the previous state.
        frameCropShown = show
    }

    private fun setRatioPanelVisible(show: Boolean, onClickListener: View.OnClickListener? = null) {
        // isExporting is set to show at the end of this method, so asking for the state already in
        // place returns without touching the second row.
        if (isExporting == show) return

        // Cleared first so that showing again does not stack a second set of views on the old
        // ones.
        mBottomFunSecondLayout.removeAllViews()

        setBottomBarSecondVisible(show)
        if (show) {
            // Ratio tabs are built once and reused. The tab matching the current ratio is tinted
            // only while building, so later changes rely on selectPanel.
            if (ratioTabs.isEmpty()) {
                val listener = View.OnClickListener {
                    // Clicks whose view tag is not a tab holder are ignored; the holder's own tag
                    // is the Ratio set in the loop below.
                    if (it.tag !is BottomTabHolder) return@OnClickListener
                    val tab = it.tag as BottomTabHolder
                    val ratio = tab.tag as Ratio

                    setConfigManager(ratio)
                    mCustomGestureFrameLayout.updateRatio(mCustomGestureFrameLayout.ratioType, ratio)
                    selectPanel(tab)
                }

                Ratio.all().forEach { r ->
                    val holder = BottomTabHolder.Factory.create(this,
                            R.layout.edit_bottom_item_view, null, r.iconRes, listener)
                    holder.setText(r.title)
                    if (Ratio.isSameRatio(mCustomGestureFrameLayout.ratio, r)) {
                        setSelectedTab2(holder)
                    }

                    holder.tag = r
                    ratioTabs.add(holder)
                }
            }

            populateSecondBottomLayout(ratioTabs, gravity = Gravity.LEFT)
        }

        isExporting = show
    }

    private var fontTabList = ArrayList<BottomTabHolder>()
    private var fontEditTab: BottomTabHolder? = null
    private var fontBackgroundButton: BottomTabHolder? = null

    private var fontPanelShown  = false

    /**
     * Does nothing until the font tabs have been built.
     */
    private fun updateFontBackgroundIcon() {
        val backgroundButton = fontBackgroundButton ?: return
        val curEditor = mCustomGestureFrameLayout.currentEditorBean
        val textClip = curEditor as? TextClip
        if (textClip != null) {
            when (textClip.backgroundMode) {
                0 -> backgroundButton.setImageResource(R.drawable.icon_edit_font_fonttype_1)
                1 -> backgroundButton.setImageResource(R.drawable.icon_edit_font_fonttype_2)
                2 -> backgroundButton.setImageResource(R.drawable.icon_edit_font_fonttype_3)
            }
        } else {
            backgroundButton.setImageResource(R.drawable.icon_edit_font_fonttype_1)
        }
    }

    private fun setFontPanelVisible(show: Boolean) {
        if (show) {
            // Clicks are matched by comparing the view id with each panel's root view id, so each
            // branch returns once it handles its tab.
            val onClickListener = View.OnClickListener tag@{ v ->
                val id = v.id
                if (id == getTrimPanel()?.rootViewId) {
                    mCustomGestureFrameLayout.startEditText()
                    return@tag
                }

                if (id == getFontPanel()?.rootViewId) {
                    applyPageState(true)
                    return@tag
                }

                if (id == getColorPanel()?.rootViewId) {
                    refreshPanels(true)
                    return@tag
                }

                if (id == getLayerPanel()?.rootViewId) {
                    val textClip = mCustomGestureFrameLayout.currentEditorBean as? TextClip
                    if (textClip != null) {
                        val oldMode = textClip.backgroundMode
                        // Background style cycles 0 -> 1 -> 2 -> 0.
                        var newMode: Int = 0
                        // Any mode other than 0 or 1, including 2, falls through and resets to 0.
                        when (textClip.backgroundMode) {
                            0 -> newMode = 1
                            1 -> newMode = 2
                        }

                        // The clip is changed before onAction runs, and the action carries both
                        // the old and the new mode.
                        textClip.backgroundMode = newMode
                        val action = PropertyAction(textClip)
                        action.type = ActionType.TYPE_TEXT_BACKGROUND
                        action.oldValue = oldMode
                        action.newValue = newMode
                        this.onAction(action)

                        mCustomGestureFrameLayout.refreshEditorBean(textClip)
                    }
                    rebuildPanels()

                    return@tag
                }

                if (id == getAnimPanel()?.rootViewId) {
                    applyPlayState(true)
                    return@tag
                }

                if (id == getSubtitlePanel()?.rootViewId) {
                    val deletedTextClip = mCustomGestureFrameLayout.currentEditorBean as? TextClip ?: return@tag
                    val keysource = deletedTextClip.gravityOptions
                    // If the current gravity is in none of the options, nothing changes and no
                    // action is sent, but the clip is still refreshed below.
                    for(i in keysource.indices){
                        if (deletedTextClip.gravity != keysource[i]) {
                            continue
                        }

                        // Wraps to the first option after the last; with three options and the
                        // current gravity at index 2, the next index is (2 + 1) % 3 = 0.
                        val newIndex = (i + 1) % keysource.size
                        val oldGravity = deletedTextClip.gravity
                        val newGravity = keysource[newIndex]

                        deletedTextClip.gravity = newGravity
                        val action = PropertyAction(deletedTextClip)
                        action.type = ActionType.TYPE_TEXT_ALIGN
                        action.oldValue = oldGravity
                        action.newValue = newGravity
                        this.onAction(action)

                        // The icon is looked up by the same index as the gravity, so iconResIds
                        // must line up with gravityOptions entry for entry.
                        getSubtitlePanel()?.setImageResource(deletedTextClip.iconResIds[newIndex])
                        break
                    }
                    mCustomGestureFrameLayout.refreshEditorBean(deletedTextClip)

                    return@tag
                }

                if (id == getDeleteTab()?.rootViewId) {
                    val deletedTextClip = mCustomGestureFrameLayout.currentEditorBean as? TextClip ?: return@tag
                    // The callback passed here hides the font panel.
                    setConfigManagerTrim(deletedTextClip) { setFontPanelVisible(false) }
                }
            }

            // Tabs are created once; the order they are added below is the order they appear in
            // the bottom row.
            if (fontTabList.isEmpty()) {
                fontEditTab = BottomTabHolder.Factory.create(this, R.layout.edit_bottom_item_view,
                        R.string.video_edit_bottom_item_font_edit, R.drawable.icon_edit_font_edit, onClickListener)
                editTab = BottomTabHolder.Factory.create(this, R.layout.edit_bottom_item_view,
                        R.string.video_edit_bottom_item_font_font, R.drawable.icon_edit_font_fonts, onClickListener)
                colorTabHolder = BottomTabHolder.Factory.create(this, R.layout.edit_bottom_item_view,
                        R.string.video_edit_bottom_item_font_color, R.drawable.icon_edit_font_color, onClickListener)
                effectButton = BottomTabHolder.Factory.create(this, R.layout.edit_bottom_item_view,
                        R.string.video_edit_bottom_item_font_opacity, null, onClickListener)
                animPanel = BottomTabHolder.Factory.create(this, R.layout.edit_bottom_item_view,
                        R.string.video_edit_bottom_item_font_align, R.drawable.icon_edit_font_left, onClickListener)

                fontBackgroundButton = BottomTabHolder.Factory.create(this, R.layout.edit_bottom_item_view,
                        R.string.video_edit_bottom_item_font_background, R.drawable.icon_edit_font_fonttype_1, onClickListener)
                adjustButton = BottomTabHolder.Factory.create(this, R.layout.edit_bottom_item_view,
                        R.string.video_edit_bottom_item_del, R.drawable.icon_edit_del, onClickListener)

                fontTabList.add(fontEditTab!!)
                fontTabList.add(editTab!!)
                fontTabList.add(colorTabHolder!!)
                fontTabList.add(effectButton!!)
                fontTabList.add(animPanel!!)
                fontTabList.add(fontBackgroundButton!!)
                fontTabList.add(adjustButton!!)
            }

            // Rebuilt on every show so the opacity tab displays the current fontSizeValue; the
            // drawable text is drawn at 20sp.
            val textDrawable = TextDrawable(this)
            textDrawable.setText(fontSizeValue.toString())
            textDrawable.setTextColor(ResourceUtils.getColor(R.color.video_edit_bottom_text_opacity_text_color, -1))
            textDrawable.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)

            effectButton?.setImageDrawable(textDrawable)
            // Runs after the tabs exist, so the background icon matches the selected clip's mode
            // each time the panel opens.
            updateFontBackgroundIcon()

            setBottomFunVisible(show)
            populateBottomViews(fontTabList, gravity = Gravity.LEFT)
        } else {
            createBottomTabItems()
        }

        fontPanelShown = show
    }

}
