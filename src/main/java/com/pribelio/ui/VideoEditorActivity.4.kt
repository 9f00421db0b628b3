package com.pribelio.ui

import android.content.Context
import android.content.Intent
import android.support.v4.content.res.ResourcesCompat
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.android.absbase.utils.MarketUtils
import com.android.absbase.utils.TaskExecutor
import com.pribelio.R
import com.pribelio.app.Base2Activity
import com.pribelio.function.editor.ClipSelectionListener
import com.pribelio.function.editor.EditorController
import com.pribelio.function.editor.EffectTrimmer
import com.pribelio.function.editor.PositionListener
import com.pribelio.function.editor.action.ActionApplier
import com.pribelio.function.editor.action.ActionHistory
import com.pribelio.function.editor.action.ActionType
import com.pribelio.function.editor.action.ListAction
import com.pribelio.function.online.OnlineDataManager
import com.pribelio.function.online.OnlineEffect
import com.pribelio.function.timer.PlaybackTimer
import com.pribelio.plugins.theme.IThemePlugin
import com.pribelio.ui.dialog.DialogHelper
import com.pribelio.ui.dialog.ExportSettings
import com.pribelio.ui.widget.EffectEditLayout
import com.pribelio.ui.widget.gesture.CustomGestureFrameLayout

class VideoEditorActivity : Base2Activity(), View.OnClickListener, PlaybackTimer.TimerListener,
        ActionHistory.ChangeListener, ActionHistory.ActionListener, ActionApplier, EffectTrimmer,
        PositionListener, ClipSelectionListener, OnlineDataManager.Listener, ExportSettings.ThemeListener,
        EffectEditLayout.EffectEditListener, CustomGestureFrameLayout.GestureFrameListener {

    private lateinit var mVideoEditorManager: EditorController
    private lateinit var rootLayout: RelativeLayout
    private lateinit var mCustomGestureFrameLayout: CustomGestureFrameLayout
    private var currentTab: ItemHolder? = null
    private var editTab: ItemHolder? = null
    private val effectItems = ArrayList<ItemHolder>()
    private val effectPanels = ArrayList<ItemHolder>()
    private var onlineEffect: OnlineEffect? = null
    private var themePlugin: IThemePlugin? = null

    companion object Launcher {
        fun start(context: Context, dataKey: String, tab: Int) {
            val intent = Intent(context, VideoEditorActivity::class.java)
            intent.putExtra("pick_data_temp_storage_key", dataKey)
            intent.putExtra("fun_type", tab)
            context.startActivity(intent)
        }
    }

    private fun applyTheme(onlineEffect: OnlineEffect?, themePlugin: IThemePlugin?, local: Boolean) {
        mVideoEditorManager.registerGestureHost(mCustomGestureFrameLayout)
        val oldEffect = this@VideoEditorActivity.onlineEffect
        mVideoEditorManager.unregisterGestureHost(mCustomGestureFrameLayout)

        // Both old values are read before the fields are overwritten below, so the recorded action
        // holds the previous effect and plugin pair.
        val oldThemePlugin = this@VideoEditorActivity.themePlugin
        this@VideoEditorActivity.onlineEffect = onlineEffect
        this@VideoEditorActivity.themePlugin = themePlugin
        // Only non-local changes are recorded as a theme action, with new and old values in the
        // same order: effect, then plugin.
        if (!local) {
            val action = ListAction()
            action.setType(ActionType.TYPE_THEME)
            action.setNewValues(listOf(this@VideoEditorActivity.onlineEffect, this@VideoEditorActivity.themePlugin))
            action.setOldValues(listOf(oldEffect, oldThemePlugin))
            onAction(action)
        }

        // With neither an effect nor a plugin, the theme is cleared and the views refreshed with
        // no loading state and no background task.
        if (onlineEffect == null && themePlugin == null) {
            mVideoEditorManager.applyTheme(null)
            updateViews()
        } else {
            // The current theme is cleared and the views refreshed before the setup task is
            // queued, so the old theme is not shown while loading.
            setLoadingVisible(true)
            mVideoEditorManager.applyTheme(null)
            updateViews()
            val supportCallback = ThemeSetup(this@VideoEditorActivity, onlineEffect, themePlugin)
            TaskExecutor.execute(ThemeRunnable(onlineEffect, supportCallback, themePlugin), 0, 2)
        }
    }

    private fun showUnsupportedDialog() {
        // Confirming opens the market page for this app's own package.
        val okListener: () -> Unit = {
            MarketUtils.openMarket(this@VideoEditorActivity.packageName)
        }
        DialogHelper.showConfirmDialog(this@VideoEditorActivity, R.string.video_edit_dialog_exit_editor_tips, R.string.video_edit_dialog_theme_not_support_desc, R.string.video_edit_dialog_theme_not_support_cancel, R.string.video_edit_dialog_theme_not_support_upgrade, okListener)
    }

    private fun refreshSelection(onlineEffect: OnlineEffect? = null, themePlugin: IThemePlugin? = null, init: Boolean = false) {
        if (!init) {
            for ((index, itemHolder) in effectItems.withIndex()) {
                val e = itemHolder.tag as? OnlineEffect
                val p = itemHolder.tag as? IThemePlugin
                // With the default null arguments, this matches items whose tag is neither an
                // OnlineEffect nor an IThemePlugin.
                if (e == onlineEffect && p == themePlugin && !itemHolder.isChecked()) {
                    itemHolder.setBackgroundResource2(R.drawable.video_edit_rectangle_frame)
                    // The first item never shows its edit layout, even when selected.
                    if (index == 0) {
                        itemHolder.getRootView()?.findViewById<ViewGroup>(R.id.edit_layout)?.visibility = View.GONE
                    } else {
                        itemHolder.getRootView()?.findViewById<ViewGroup>(R.id.edit_layout)?.visibility = View.VISIBLE
                    }
                    currentTab = itemHolder
                    continue
                }
                itemHolder.setBackgroundResource2(null)
                itemHolder.getRootView()?.findViewById<ViewGroup>(R.id.edit_layout)?.visibility = View.GONE

            }
        }
        // The fallback runs only when no selection exists, whether from this pass or an earlier
        // one; with init set it is the only path.
        if (currentTab != null) return
        // Nothing selected: fall back to the first item
        for (item in effectItems.withIndex()) {
            val itemHolder = item.value
            itemHolder.getRootView()?.findViewById<ViewGroup>(R.id.edit_layout)?.visibility = View.GONE
            if (item.index == 0) {
                itemHolder.setBackgroundResource2(R.drawable.video_edit_rectangle_frame)
                currentTab = itemHolder
            } else {
                itemHolder.setBackgroundResource2(null)
            }
        }
    }

    private fun highlightStyle(styleType: String?) {
        // The style type comes from the argument, then from the current theme state, then defaults
        // to "0".
        val selectType = styleType ?: mVideoEditorManager.getThemeState().getStyle()?.styleType ?: "0"
        // The previous panel is reset first, so if no panel matches, none is highlighted but
        // editTab keeps its old reference.
        editTab?.getRootView()?.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.black, null))
        for (panel in effectPanels) {
            // The first panel whose cut type matches wins, and the search stops there.
            if ((panel.tag as? CutTo)?.getCutType() == selectType) {
                panel.getRootView()?.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.video_edit_bottom_selected_background_color, null))
                editTab = panel
                return
            }
        }
    }
}
