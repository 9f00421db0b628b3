package com.pribelio.ui

import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.android.absbase.utils.DisplayUtils
import com.pribelio.R
import com.pribelio.app.Base2Activity
import com.pribelio.function.editor.ClipSelectionListener
import com.pribelio.function.editor.EditorController
import com.pribelio.function.editor.EffectTrimmer
import com.pribelio.function.editor.PositionListener
import com.pribelio.function.editor.action.ActionApplier
import com.pribelio.function.editor.action.ActionHistory
import com.pribelio.function.editor.action.ActionType
import com.pribelio.function.editor.action.PropertyAction
import com.pribelio.function.music.SongInfo
import com.pribelio.function.online.OnlineDataManager
import com.pribelio.function.timer.PlaybackTimer
import com.pribelio.ui.dialog.ExportSettings
import com.pribelio.ui.widget.EffectEditLayout
import com.pribelio.ui.widget.IndicativeHorizontalScrollView
import com.pribelio.ui.widget.gesture.CustomGestureFrameLayout
import com.pribelio.ui.widget.gesture.GestureHost

/**
 * Receives playback timer ticks, action history changes, gesture frame and effect edit callbacks,
 * and supplies action applying and effect trimming for the editor.
 */
class VideoEditorActivity : Base2Activity(), OnClickListener, PlaybackTimer.TimerListener,
    ActionHistory.ChangeListener, ActionHistory.ActionListener, ActionApplier, EffectTrimmer,
    PositionListener, ClipSelectionListener, OnlineDataManager.Listener, ExportSettings.ThemeListener,
    EffectEditLayout.EffectEditListener, CustomGestureFrameLayout.GestureFrameListener {

    companion object Launcher {

        /**
         * The data key and function type go in as intent extras; the editor reads them back under
         * these exact keys, so renaming either key breaks the launch.
         */
        fun start(context: Context, dataKey: String, funType: Int) {
            val intent = Intent(context, VideoEditorActivity::class.java)
            intent.putExtra("pick_data_temp_storage_key", dataKey)
            intent.putExtra("fun_type", funType)
            context.startActivity(intent)
        }
    }

    private lateinit var mBottomFunLayout: LinearLayout

    private lateinit var mBottomFunSecondLayout: LinearLayout

    private lateinit var mBottomFunSecondScrollView: IndicativeHorizontalScrollView

    private lateinit var mBottomHorizontalScrollView: IndicativeHorizontalScrollView

    private lateinit var mVideoEditorManager: EditorController

    private lateinit var mBottomBarSecondContainer: RelativeLayout

    private lateinit var mCustomGestureFrameLayout: CustomGestureFrameLayout

    private var filterButton: ItemHolder? = null

    private var effectButton: ItemHolder? = null

    private var size: ItemHolder? = null

    private var fontAlignLeftTab: ItemHolder? = null

    private var sticker: ItemHolder? = null

    private var trim: ItemHolder? = null

    private var rightTabTwo: ItemHolder? = null

    private var maskPanel: ItemHolder? = null

    private var rightTabFour: ItemHolder? = null

    private val bottomButtonWidth = DisplayUtils.dpToPx(60.0f).toFloat()

    private val bottomTabSpacing = DisplayUtils.dpToPx(50.0f).toFloat()

    private var bottomTabItems = arrayListOf<ItemHolder>()

    /**
     * Creates the tab holder only on the first call and reuses it after that. Every call replaces
     * its click listener with l. A null text or icon keeps the one already shown. When allow is
     * false, only the alpha drops to 0.2; the listener is still set.
     */
    private fun getRightTabTwo(isVisible: Boolean, textResId: Int? = null, iconResId: Int? = null, allow: Boolean = true, l: OnClickListener? = null) {
        if (rightTabTwo == null) {
            rightTabTwo = ItemHolder.createFromId(this@VideoEditorActivity, R.id.bottom_tab_item_right_2, textResId, iconResId, l)
        }
        rightTabTwo?.setOnClickListener(l)
        textResId?.also { rightTabTwo?.setText(it) }
        iconResId?.also { rightTabTwo?.setImageResource(it) }
        if (allow) {
            rightTabTwo?.rootView?.alpha = 1f
        } else {
            rightTabTwo?.rootView?.alpha = .2f
        }
        rightTabTwo?.setVisible(isVisible)
    }

    /**
     * Same contract as getRightTabTwo, for the third right slot, stored in maskPanel.
     */
    private fun getRightTabThree(isVisible: Boolean, textResId: Int? = null, iconResId: Int? = null, allow: Boolean = true, l: OnClickListener? = null) {
        if (maskPanel == null) {
            maskPanel = ItemHolder.createFromId(this@VideoEditorActivity, R.id.bottom_tab_item_right_3, textResId, iconResId, l)
        }
        maskPanel?.setOnClickListener(l)
        textResId?.also { maskPanel?.setText(it) }
        iconResId?.also { maskPanel?.setImageResource(it) }
        if (allow) {
            maskPanel?.rootView?.alpha = 1f
        } else {
            maskPanel?.rootView?.alpha = .2f
        }
        maskPanel?.setVisible(isVisible)
    }

    /**
     * Same contract as getRightTabTwo, for the fourth right slot.
     */
    private fun getRightTabFour(isVisible: Boolean, textResId: Int? = null, iconResId: Int? = null, allow: Boolean = true, l: OnClickListener? = null) {
        if (rightTabFour == null) {
            rightTabFour = ItemHolder.createFromId(this@VideoEditorActivity, R.id.bottom_tab_item_right_4, textResId, iconResId, l)
        }
        rightTabFour?.setOnClickListener(l)
        textResId?.also { rightTabFour?.setText(it) }
        iconResId?.also { rightTabFour?.setImageResource(it) }
        if (allow) {
            rightTabFour?.rootView?.alpha = 1f
        } else {
            rightTabFour?.rootView?.alpha = .2f
        }
        rightTabFour?.setVisible(isVisible)
    }

    // Hides the side tab items and fills the bottom bar with the given items.
    private fun fillTabs(items: MutableList<ItemHolder>, gravity: Int = Gravity.CENTER, width: Int? = null,
                         height: Int? = null) {
        setLeftTabOne(show = false)
        setLeftTabTwo(show = false)
        setRightTabOne(show = false)
        getRightTabTwo(false)
        getRightTabThree(false)
        getRightTabFour(false)
        // Clears the bar before adding views, so calling this again never leaves two copies of an
        // item.
        mBottomFunLayout.removeAllViews()
        mBottomHorizontalScrollView.setScrollable(true)
        for (item in items) {
            // A view that already has layout params keeps them. Otherwise it gets width × full
            // height, with width defaulting to bottomButtonWidth (60 dp), centred vertically.
            item.rootView?.also { view ->
                mBottomFunLayout.addView(view, view.layoutParams ?: LinearLayout.LayoutParams(width
                    ?: bottomButtonWidth.toInt(), height ?: ViewGroup.LayoutParams.MATCH_PARENT).apply {
                    this.gravity = Gravity.CENTER_VERTICAL
                })
            }
        }
        val ll = mBottomFunLayout.layoutParams
        // Gravity only takes effect when the bar sits in a FrameLayout. With any other parent, the
        // gravity argument is ignored.
        if (ll is FrameLayout.LayoutParams) {
            ll.gravity = gravity
        }
    }

    /**
     * Unlike fillTabs, this leaves the side tabs as they are. It also resets the scroll to the
     * start, so a new list never opens scrolled partway through.
     */
    private fun fillView(subList: List<View>, gravity: Int = Gravity.CENTER, width: Int? = null, height: Int? = null) {
        mBottomFunLayout.removeAllViews()
        mBottomHorizontalScrollView.setScrollable(true)
        subList.forEach {
            mBottomFunLayout.addView(it, it.layoutParams ?: LinearLayout.LayoutParams(width
                ?: bottomButtonWidth.toInt(), height ?: ViewGroup.LayoutParams.MATCH_PARENT).apply {
                this.gravity = Gravity.CENTER_VERTICAL
            })
        }
        mBottomHorizontalScrollView.scrollTo(0, 0)
        val lParams = mBottomFunLayout.layoutParams
        if (lParams is FrameLayout.LayoutParams) {
            lParams.gravity = gravity
        }
    }

    private fun fillSecondTabs(items: MutableList<ItemHolder>, gravity: Int = Gravity.CENTER,
                               width: Int? = null, height: Int? = null) {
        // The primary bar is emptied too, so only the second row shows items after this call.
        mBottomFunLayout.removeAllViews()
        mBottomFunSecondLayout.removeAllViews()
        mBottomHorizontalScrollView.setScrollable(true)
        for (item in items) {
            item.rootView?.also { view ->
                mBottomFunSecondLayout.addView(view, view.layoutParams ?: LinearLayout.LayoutParams(width
                    ?: bottomButtonWidth.toInt(), height ?: ViewGroup.LayoutParams.MATCH_PARENT).apply {
                    this.gravity = Gravity.CENTER_VERTICAL
                })
            }
        }
        val ll = mBottomFunSecondLayout.layoutParams
        if (ll is FrameLayout.LayoutParams) {
            ll.gravity = gravity
        }
    }

    private fun setSecondaryBottomVisibility(isVisible: Boolean) {
        // The height is forced to 70 dp on every call, even when hiding. Reassigning the params
        // makes the new height apply on the next layout pass.
        mBottomBarSecondContainer.layoutParams.also {
            it.height = DisplayUtils.dpToPx(70f)
            mBottomBarSecondContainer.layoutParams = it
        }
        mBottomFunSecondScrollView.setScrollable(true)
        if (isVisible) {
            mBottomBarSecondContainer.visibility = View.VISIBLE
        } else {
            mBottomBarSecondContainer.visibility = View.GONE
        }

    }

    private fun createMainTabItems() {
        // The six holders are built once and reused. Later calls only refill the bar with the same
        // instances, so the listeners and state on them survive.
        if (bottomTabItems.isEmpty()) {
            filterButton = ItemHolder.createFromLayout(
                this@VideoEditorActivity,
                R.layout.edit_bottom_item_view,
                R.string.video_edit_bottom_item_theme,
                R.drawable.icon_edit_theme,
                this@VideoEditorActivity
            )
            effectButton = ItemHolder.createFromLayout(
                this@VideoEditorActivity,
                R.layout.edit_bottom_item_view,
                R.string.video_edit_bottom_item_music,
                R.drawable.icon_edit_music,
                this@VideoEditorActivity
            )
            size = ItemHolder.createFromLayout(
                this@VideoEditorActivity,
                R.layout.edit_bottom_item_view,
                R.string.video_edit_bottom_item_format,
                R.drawable.icon_edit_size,
                this@VideoEditorActivity
            )

            fontAlignLeftTab = ItemHolder.createFromLayout(
                this@VideoEditorActivity,
                R.layout.edit_bottom_item_view,
                R.string.video_edit_bottom_item_text,
                R.drawable.icon_edit_font,
                this@VideoEditorActivity
            )
            sticker = ItemHolder.createFromLayout(
                this@VideoEditorActivity,
                R.layout.edit_bottom_item_view,
                R.string.video_edit_bottom_item_sticker,
                R.drawable.icon_edit_sticker,
                this@VideoEditorActivity
            )
            trim = ItemHolder.createFromLayout(
                this@VideoEditorActivity,
                R.layout.edit_bottom_item_view,
                R.string.video_edit_bottom_item_trim,
                R.drawable.icon_edit_trim,
                this@VideoEditorActivity
            )
            // The non-null assertions hold because each holder was assigned just above.
            bottomTabItems.add(filterButton!!)
            bottomTabItems.add(effectButton!!)
            bottomTabItems.add(size!!)
            bottomTabItems.add(fontAlignLeftTab!!)
            bottomTabItems.add(sticker!!)
            bottomTabItems.add(trim!!)
        }
        setupBackItem(false, null)
        // Passes bottomTabSpacing (50 dp) as the item width, so main tabs are narrower than the 60
        // dp default.
        fillTabs(bottomTabItems, Gravity.LEFT, bottomTabSpacing.toInt())
    }

    private fun processSelectedSongResults(music: SongInfo?, songUrl: String?) {
        var oldSong: SongInfo? = null
        val bounded = mVideoEditorManager.getTimeline().getMusicClip()
        // With a null song nothing is changed or recorded, but the play button, bottom menu and
        // gesture state below are still refreshed.
        if (music != null) {
            // The current song must be read before bindSong replaces it, or the action would
            // record the new song as its old value.
            oldSong = bounded?.getSongInfo()
            if (bounded != null) {
                // Volume is zeroed before the new song is bound.
                bounded.setVolume(0)
            }
            if (bounded != null) {
                bounded.bindSong(music)
            }
            // Records the swap as a replace from oldSong to music; oldSong stays null when there
            // was no music clip.
            val action = PropertyAction(bounded)
            action.setType(ActionType.TYPE_REPLACE)
            action.setOldValue(oldSong)
            action.setNewValue(music)
            onAction(action)
        }
        updatePlayButton(false, bounded)
        showBottomMenu(true, bounded, true)
        val gestureHost: GestureHost = mCustomGestureFrameLayout
        mVideoEditorManager.applyGesture(0L, gestureHost, true)
    }
}
