package com.pribelio.ui

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.android.absbase.utils.Ft
import com.android.absbase.utils.RF
import com.pribelio.R
import com.pribelio.app.Base2Activity
import com.pribelio.function.editor.ClipSelectionListener
import com.pribelio.function.editor.EditorController
import com.pribelio.function.editor.EffectTrimmer
import com.pribelio.function.editor.PositionListener
import com.pribelio.function.editor.action.ActionApplier
import com.pribelio.function.editor.action.ActionHistory
import com.pribelio.function.online.OnlineDataManager
import com.pribelio.function.online.OnlineDataSource
import com.pribelio.function.online.OnlineEffect
import com.pribelio.function.f.ThemeManager
import com.pribelio.function.timer.PlaybackTimer
import com.pribelio.plugins.theme.IThemePlugin
import com.pribelio.ui.theme.ThemePanel
import com.pribelio.ui.widget.EffectEditLayout
import com.pribelio.ui.widget.gesture.CustomGestureFrameLayout
import com.pribelio.utils.ImageLoader

class VideoEditorActivity : Base2Activity(), View.OnClickListener, PlaybackTimer.TimerListener, ActionHistory.ChangeListener, ActionHistory.ActionListener, ActionApplier, EffectTrimmer, PositionListener, ClipSelectionListener, OnlineDataManager.Listener, ThemePanel.ThemeListener, EffectEditLayout.EffectEditListener, CustomGestureFrameLayout.GestureFrameListener {

    /**
     * Both extras are read back under these exact keys, so renaming one here means renaming it
     * where it is read.
     */
    companion object Launcher {
        fun start(context: Context, dataKey: String, funType: Int) {
            val intent = Intent(context, VideoEditorActivity::class.java)
            intent.putExtra("pick_data_temp_storage_key", dataKey)
            intent.putExtra("fun_type", funType)
            context.startActivity(intent)
        }
    }

    private lateinit var bottomFunLayout: LinearLayout
    private lateinit var effectEditLayout: EffectEditLayout
    private lateinit var bottomContainer: ViewGroup
    private lateinit var mVideoEditorManager: EditorController

    // Theme Edit
    private val effectItems = ArrayList<BottomTabHolder>()
    private var isMuted = false
    private var activeTrackIndex = 0


    /**
     * When flag is true, the theme tabs are swapped for the edit menu. When it is false, the
     * right-hand items are removed and the theme tabs come back.
     */
    private fun toggleEditMenu(flag: Boolean) {
        if (flag) {
            // The tag must be a BottomTabHolder, because a plain cast throws on anything else. A
            // holder that matches none of the cases does nothing.
            val click = View.OnClickListener { v ->
                val holder = v.tag as BottomTabHolder
                when (holder) {
                    subtitlePanel -> {
                        applyFlag(false)
                    }

                    speedPanel -> {
                        val audioTrack =
                            mVideoEditorManager.themeState.musicTrack
                        applyTrackEdit(true, audioTrack, true)
                    }

                    transitionPanel -> {
                        showFunSecondBar(true, 3)
                    }

                    maskPanel -> {
                        showFunSecondBar(true, 2)
                    }

                    undoPanel -> {
                        showFunSecondBar(true, 1)
                    }
                }
            }

            // The second bar is emptied before the edit items are set up, so no theme items stay
            // behind the menu.
            showBottomThemeFun(false)
            populateSecondBottomLayout(java.util.ArrayList(), Gravity.START)

            setupBackItem(flag, click)
            val themeState = mVideoEditorManager.themeState
            updateRightTabFour(
                flag, R.string.video_edit_bottom_theme_item_intro, R.drawable.icon_edit_intro,
                themeState.headStyle != null, click
            )
            updateRightTabThree(
                flag, R.string.video_edit_bottom_theme_item_cut_to,
                R.drawable.icon_edit_transfer, themeState.transitionStyle != null, click
            )
            updateRightTabTwo(
                flag, R.string.video_edit_bottom_theme_item_outro, R.drawable.icon_edit_outro,
                themeState.tailStyle != null, click
            )

            setupRightItem1(
                flag, R.string.video_edit_bottom_theme_item_music, R.drawable.icon_edit_music,
                themeState.transitionStyle != null, click
            )
        } else {
            setupRightItem1(false)
            updateRightTabTwo(false)
            updateRightTabThree(false)
            updateRightTabFour(false)

            showBottomThemeFun(true)
        }
    }

    /**
     * When showBottomtabs is true, the theme items are shown, and rebuilt only if needed. When it
     * is false, the other tab set is built instead.
     */
    private fun showBottomThemeFun(showBottomtabs: Boolean) {
        if (showBottomtabs) {
            val themePlugins = ThemeManager.themePlugins
            val onlineEffects = ThemeManager.localThemeList
            val selected = ArrayList<BottomTabHolder>().also {
                effectItems.forEach { item ->
                    if (item.isChecked) it.add(item)
                }
            }
            // The items are rebuilt when their count no longer matches the available themes,
            // or when checked items exist while online themes are available
            if (onlineEffects.size + themePlugins.size + 1 != effectItems.size
                || selected.isNotEmpty() && onlineEffects.isNotEmpty()
            ) {
                // The expected count is one default item, plus the plugins, plus the online
                // themes. For example, 2 plugins and 3 online themes give 6 items. The three
                // placeholders never fit this count while the online list is empty, and they are
                // marked checked, so they get replaced once online themes exist.
                effectItems.clear()

                // Tapping the item that is already topPanel opens editing for a real theme.
                // Otherwise a plugin applies at once, an online theme downloads first if its file
                // is missing, and the default item (no tag) applies null.
                val itemClick = View.OnClickListener { v ->
                    val holder = v.tag as? BottomTabHolder ?: return@OnClickListener
                    val data = holder.tag as? OnlineEffect
                    val plugin = holder.tag as? IThemePlugin

                    when (topPanel) {
                        holder -> if (data != null || plugin != null) {
                            applyFlag(true)
                        }

                        else -> if (plugin != null) {
                            refreshSelection(null, plugin)
                            applyTheme(null, plugin)
                        } else if (data != null && !ThemeManager.isLocalFileReady(data)) {
                            val callback = object : OnlineDataSource.DownloadCallback {
                                override fun onStart() {
                                    // Progress is shown on a 0..100 scale.
                                    holder.progressBar?.setMaxProgress(100)
                                    holder.progressBar?.setProgress(0)
                                }

                                override fun onProgress(progress: Int) {
                                    holder.progressText?.text = progress.toString()
                                    holder.progressBar?.setProgress(progress)
                                }

                                override fun onComplete() {
                                    // The file is checked again, because completion alone does not
                                    // mean it is usable. If the check fails, the item stays in its
                                    // progress state.
                                    if (ThemeManager.isLocalFileReady(data)) {
                                        holder.progressContainer?.visibility = View.GONE
                                        holder.downloadView?.visibility = View.GONE
                                        holder.maskView?.visibility = View.GONE

                                        // The finished theme moves to index 1, directly after the
                                        // default item at index 0.
                                        effectItems.remove(holder)
                                        effectItems.add(1, holder)
                                        // activeTrackIndex counts the default item, the plugins,
                                        // the default online themes and the finished downloads.
                                        activeTrackIndex++
                                        if (isMuted) {
                                            populateSecondBottomLayout(effectItems, Gravity.START)
                                        }

                                        Ft.c(data.title + " " + getString(R.string.download_finish_tips))

                                        refreshSelection(data)
                                        applyTheme(data)
                                    }
                                }

                                // The download icon comes back, and the crown too for paid themes,
                                // so the item can be tapped again.
                                override fun onError() {
                                    holder.downloadView?.visibility = View.VISIBLE
                                    if (data.isPaid)
                                        holder.crownView?.visibility = View.VISIBLE
                                    holder.progressContainer?.visibility = View.GONE
                                    holder.maskView?.visibility = View.GONE
                                }
                            }
                            // The item switches to its progress state before the download starts,
                            // which blocks a second tap from showing the download icon.
                            holder.progressContainer?.visibility = View.VISIBLE
                            holder.maskView?.visibility = View.VISIBLE
                            holder.downloadView?.visibility = View.GONE

                            ThemeManager.downloadResource(data, callback)
                        } else {
                            refreshSelection(data)
                            applyTheme(data)
                        }
                    }
                }

                // Dimension values are truncated to whole pixels.
                val itemWidth = RF.F(R.dimen.video_edit_bottom_theme_item_width).toInt()
                val itemHeight = RF.F(R.dimen.video_edit_bottom_theme_item_height).toInt()
                val itemMargin = RF.F(R.dimen.video_edit_bottom_theme_item_margin).toInt()

                // Every item starts untagged, with bold text and the same fixed size and side
                // margins.
                fun createItem(): BottomTabHolder {
                    val holder: BottomTabHolder =
                        BottomTabHolder.createFromLayout(
                            this,
                            R.layout.edit_bottom_item_theme_view,
                            listener = itemClick
                        ).apply {
                            tag = null
                            textView?.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                        }

                    val params = LinearLayout.LayoutParams(itemWidth, itemHeight).apply {
                        gravity = Gravity.CENTER
                        leftMargin = itemMargin
                        rightMargin = itemMargin
                    }
                    holder.rootView?.layoutParams = params
                    return holder
                }

                // This starts at 1 to count the default item.
                activeTrackIndex = 1
                // Default theme
                val defaultItem = createItem()
                defaultItem.textView?.visibility = View.VISIBLE
                defaultItem.setImageResource(R.drawable.icon_edit_size_original)
                defaultItem.scaleType = ImageView.ScaleType.CENTER_INSIDE

                // The default item hides the edit layout and keeps a null tag, so tapping it
                // applies no theme.
                defaultItem.setBackgroundResource(R.drawable.shape_main_theme_select_none)
                defaultItem.rootView?.findViewById<ViewGroup>(R.id.edit_layout)?.visibility=View.GONE
                defaultItem.tag = null
                effectItems.add(defaultItem)

                themePlugins.forEach { plugin ->
                    val item = createItem()
                    item.textView?.visibility = View.GONE
                    item.tag = plugin
                    item.imageView?.setImageDrawable(plugin.smallIcon)

                    if (plugin.needBuy()) {
                        item.crownView?.visibility = View.VISIBLE
                    } else {
                        item.crownView?.visibility = View.GONE
                    }
                    activeTrackIndex++
                    effectItems.add(item)
                }
                // Online themes
                if (onlineEffects.size == 0 && !OnlineDataManager.getInstance().isDataReady()) {
                    // Grey placeholders stand in while the online list is empty and its data is
                    // not ready yet.
                    val placeColor = resources.getColor(R.color.video_edit_bottom_placeholder_background_color)
                    val originalDrawable = resources.getDrawable(R.drawable.icon_edit_theme)
                    // place holder
                    for (idx in 0..2) {
                        val item = createItem()
                        // mutate() keeps the colour filter off the drawable state shared with
                        // other users of this resource.
                        val d1 = originalDrawable.mutate()
                        d1.setColorFilter(placeColor, PorterDuff.Mode.SRC_IN)

                        item.setImageDrawable(d1)
                        item.scaleType = ImageView.ScaleType.CENTER_INSIDE
                        item.setImageBackgroundColor(placeColor)
                        item.tag = null
                        // Marking placeholders as checked makes the rebuild condition catch them
                        // once online themes arrive.
                        item.isChecked = true

                        // Placeholders take no clicks and draw no selection background.
                        item.setOnClickListener(null)
                        item.setBackground(null)
                        item.rootView?.findViewById<ViewGroup>(R.id.edit_layout)?.visibility=View.GONE
                        effectItems.add(item)
                    }
                } else {
                    onlineEffects.forEach { effect ->
                        val item = createItem()
                        item.tag = effect

                        if (effect.isDefault) activeTrackIndex++
                        ImageLoader.load(effect.iconUrl, R.drawable.icon_album_default, item.imageView)
                        // The download icon and mask stay until the theme's file is available
                        // locally.
                        if (ThemeManager.isLocalFileReady(effect)) {
                            item.downloadView?.visibility = View.GONE
                            item.maskView?.visibility = View.GONE
                        } else {
                            item.downloadView?.visibility = View.VISIBLE
                            item.maskView?.visibility = View.VISIBLE
                        }

                        if (effect.isPaid) {
                            item.crownView?.visibility = View.VISIBLE
                        } else {
                            item.crownView?.visibility = View.GONE
                        }
                        effectItems.add(item)
                    }
                }
            }

            // Selection and the bar are refreshed on every show, even when the items were not
            // rebuilt.
            refreshSelection(flag = true)
            setupBackItem(showBottomtabs)
            populateSecondBottomLayout(effectItems, Gravity.START)

        } else {
            createBottomTabItems()
        }
        // Remembers whether the theme tabs are visible. The download callback reads this.
        isMuted = showBottomtabs
    }
}
