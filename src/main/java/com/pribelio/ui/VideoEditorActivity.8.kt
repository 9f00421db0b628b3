package com.pribelio.ui

import android.content.Context
import android.content.Intent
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
import com.pribelio.function.editor.ClipSelectionListener
import com.pribelio.function.editor.EditorController
import com.pribelio.function.editor.EffectTrimmer
import com.pribelio.function.editor.PositionListener
import com.pribelio.function.editor.action.ActionApplier
import com.pribelio.function.editor.action.ActionHistory
import com.pribelio.function.editor.action.ActionType
import com.pribelio.function.editor.action.ListAction
import com.pribelio.function.editor.track.EditBean
import com.pribelio.function.editor.track.MusicClip
import com.pribelio.function.music.MediaUtils
import com.pribelio.function.music.MusicPlayer
import com.pribelio.function.online.OnlineDataManager
import com.pribelio.function.timer.PlaybackTimer
import com.pribelio.ui.dialog.ExportSettings
import com.pribelio.ui.widget.CircleSeekBar
import com.pribelio.ui.widget.CustomNumSeekBar
import com.pribelio.ui.widget.EffectEditLayout
import com.pribelio.ui.widget.IndicativeHorizontalScrollView
import com.pribelio.ui.widget.NumSeekBarListener
import com.pribelio.ui.widget.SoundTrimView
import com.pribelio.ui.widget.gesture.CustomGestureFrameLayout
import com.pribelio.ui.widget.gesture.GestureHost

/**
 * Editor screen: plays the role of listener, action applier and trimmer for its own panels, so the
 * bottom-bar panels below call back into it rather than holding their own state.
 */
class VideoEditorActivity : Base2Activity(), View.OnClickListener,
        PlaybackTimer.TimerListener, ActionHistory.ChangeListener, ActionHistory.ActionListener,
        ActionApplier, EffectTrimmer, PositionListener,
        ClipSelectionListener, OnlineDataManager.Listener,
        ExportSettings.ThemeListener, EffectEditLayout.EffectEditListener, CustomGestureFrameLayout.GestureFrameListener {

    companion object {
        /**
         * Only a storage key travels in the Intent; the picked data is looked up by that key on
         * the other side.
         */
        fun start(context: Context, dataKey: String, funType: Int) {
            context.startActivity(Intent(context, VideoEditorActivity::class.java).apply {
                putExtra("pick_data_temp_storage_key", dataKey)
                putExtra("fun_type", funType)
            })
        }
    }

    private lateinit var mBottomBarSecondContainer: RelativeLayout
    private var bottomFunLayout: LinearLayout? = null
    private lateinit var mBottomFunSecondLayout: LinearLayout
    private var containerLayout: RelativeLayout? = null

    private var eraserPanel: ItemHolder? = null
    private var cropPanel: ItemHolder? = null
    private var mosaicPanel: ItemHolder? = null
    private var deleteItem: ItemHolder? = null
    private var adjustButton: ItemHolder? = null
    private var audioPanel: ItemHolder? = null

    private var previewContainer: ViewGroup? = null
    private var opacitySeekBar: CircleSeekBar? = null
    private var soundtrackSeekBar: CircleSeekBar? = null
    private var hintText: TextView? = null
    private var soundtrackLabel: TextView? = null
    private lateinit var bottomItems: ArrayList<ItemHolder>

    private var confirmIcon: ImageView? = null
    private var closeIcon: ImageView? = null
    private var backIcon: ImageView? = null
    private var soundTrimView: SoundTrimView? = null

    private var saveDialog: ExportSettings? = null
    private var bottomMenuShown: Boolean = false

    private var gestureLayout: CustomGestureFrameLayout? = null
    private var mBtnSave: TextView? = null
    private lateinit var mVideoEditorManager: EditorController
    private val sideMargin = 0f

    private var currentAudioBean: MusicClip? = null
    private var lastAudioBean: MusicClip? = null

    private var allItems = arrayListOf<ItemHolder>()
    private var effectItems = arrayListOf<ItemHolder>()

    private lateinit var mBottomHorizontalScrollView: IndicativeHorizontalScrollView
    private var isDragging: Boolean = false

    private fun showBottomMenu(show: Boolean, currentEffect: MusicClip?, mute: Boolean) {

        if (show) {
            val listener = object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val id = v?.id
                    when (id) {
                        subtitlePanel?.rootViewId -> {
                            applyTrackEdit(false, currentEffect, mute)
                        }
                        eraserPanel?.rootViewId -> {
                            applyTrackOptions(true, true, currentEffect, mute)
                        }
                        cropPanel?.rootViewId -> {
                            applyTrackSelection(true, currentEffect, mute)
                        }
                        mosaicPanel?.rootViewId -> {
                            showTrimBar(true, currentEffect)
                        }
                        timelinePanel?.rootViewId -> {
                            // Does nothing when no clip is selected.
                            if (currentEffect != null) {
                                setTrimTarget(currentEffect as EditBean)
                                applyTrackEdit(false, null, mute)
                                showBottomMusicList(true, false, null, mute)
                            }
                        }
                    }
                }
            }
            // The menu items are created once and reused afterwards
            if (bottomItems.isEmpty()) {
                eraserPanel = ItemHolder.Factory.createFromLayout(
                        this,
                        R.layout.edit_bottom_item_view,
                        R.string.video_edit_bottom_item_music,
                        R.drawable.icon_edit_music,
                        listener)
                cropPanel = ItemHolder.Factory.createFromLayout(
                        this,
                        R.layout.edit_bottom_item_view,
                        R.string.video_edit_bottom_item_music_volume,
                        R.drawable.icon_edit_music_volume,
                        listener)
                mosaicPanel = ItemHolder.Factory.createFromLayout(
                        this,
                        R.layout.edit_bottom_item_view,
                        R.string.video_edit_bottom_item_trim,
                        R.drawable.icon_edit_trim,
                        listener)
                deleteItem = ItemHolder.Factory.createFromLayout(
                        this,
                        R.layout.edit_bottom_item_view,
                        R.string.video_edit_bottom_item_del,
                        R.drawable.icon_edit_del,
                        listener)

                bottomItems.add(eraserPanel!!)
                bottomItems.add(cropPanel!!)
                bottomItems.add(mosaicPanel!!)
                bottomItems.add(deleteItem!!)
            }

            // The mosaicPanel item is hidden for muted clips, so only the other three items show.
            if (mute) {
                mosaicPanel?.setVisibility(View.GONE)
            } else {
                mosaicPanel?.setVisibility(View.VISIBLE)
            }

            // Listeners are re-attached on every call because this listener captures this call's
            // currentEffect and mute; the one passed to the factory still holds the values from
            // when the items were first built.
            eraserPanel?.setOnClickListener(listener)
            cropPanel?.setOnClickListener(listener)
            mosaicPanel?.setOnClickListener(listener)
            deleteItem?.setOnClickListener(listener)

            setupBackItem(show, listener)
            // 8388611 is Gravity.START
            populateSecondBottomLayout(bottomItems, 8388611)
            showMusicInfo(true, currentEffect)

        } else {
            showMusicInfo(false, currentEffect)
            if (mute) {
                toggleEditMenu(true)
            } else {
                createBottomTabItems()
            }
        }

        // Recorded only after the bar has been rebuilt for either state.
        bottomMenuShown = show
    }



    /**
     * A null forcePlay toggles: the clip plays unless its player exists and is already playing,
     * and plays when there is no clip at all.
     */
    private fun updatePlayButton(forcePlay: Boolean?, currentEffect: MusicClip?) {
        // Without an explicit request the button toggles the current playing state
        val playFlag = if (forcePlay != null) forcePlay else if (currentEffect != null) {
            val player = currentEffect.player
            !(player != null && player.isPlaying)
        } else {
            true
        }
        if (playFlag) {
            // Playback restarts from the clip's destination start rather than resuming, and only a
            // started clip becomes currentAudioBean.
            currentEffect?.applyAtTime(currentEffect.timeRange.dstStartTime, null, true)
            confirmIcon?.setImageResource(R.drawable.icon_edit_music_index_pause)
            currentAudioBean = currentEffect
        } else {
            currentEffect?.setGestureHost(null)
            confirmIcon?.setImageResource(R.drawable.icon_edit_music_index_play)
        }
    }

    private fun showMusicInfo(show: Boolean, currentEffect: MusicClip?) {
        // Cleared in both branches, so hiding also empties the second bar.
        mBottomFunSecondLayout.removeAllViews()
        if (show) {
            if (currentEffect != null) {
                setBottomBarSecondVisible(true)

                // The info layout is inflated once and reused; only its contents and tag are
                // refreshed per clip.
                var infoLayout = containerLayout
                if (infoLayout == null) {
                    infoLayout = layoutInflater.inflate(R.layout.layout_music_info, null) as RelativeLayout
                    containerLayout = infoLayout
                }

                infoLayout.visibility = View.VISIBLE
                val playButton = (infoLayout.findViewById<View>(R.id.play_and_pause) as ImageView).apply {
                    confirmIcon = this
                }
                val durationText = infoLayout.findViewById<View>(R.id.title) as TextView
                val currentTimeText = infoLayout.findViewById<View>(R.id.time) as TextView

                currentEffect.player?.addListener(object : MusicPlayer.PlayerListener {

                    override fun onPrepared2() {
                    }

                    override fun onCompletion2() {
                        applyTrackState(false, currentEffect)
                    }

                    override fun onError2(err: String) {
                    }

                    override fun onProgress(progress: Int) {
                        currentTimeText.text = MediaUtils.TimeFormatter.format(progress)
                    }
                })

                val clickListener = View.OnClickListener {
                    when (it.id) {
                        R.id.play_and_pause -> {
                            applyTrackState(null, currentEffect)
                        }
                    }
                }

                playButton.setOnClickListener(clickListener)
                durationText.setOnClickListener(clickListener)
                currentTimeText.setOnClickListener(clickListener)

                durationText.text = currentEffect.songName
                // Starts out showing the full duration; onProgress later replaces it with the
                // playback position.
                currentTimeText.text = MediaUtils.TimeFormatter.format(currentEffect.duration)
                mBottomBarSecondContainer.layoutParams = mBottomBarSecondContainer.layoutParams.apply {
                    height = DisplayUtils.dpToPx(40f)
                }

                infoLayout.tag = currentEffect
                // Full screen width and MATCH_PARENT height, inside a container set to 40dp tall
                // just above.
                mBottomFunSecondLayout.addView(infoLayout, LinearLayout.LayoutParams(DisplayUtils.getScreenWidth(), -1))
            }
        } else {
            setBottomBarSecondVisible(false)
            containerLayout?.visibility = View.GONE
            // Hiding the info always forces the play button into the paused state.
            updatePlayButton(false, currentEffect)
        }
    }

    private fun showVolumeBar(show: Boolean, currentEffect: MusicClip?, mute: Boolean) {
        if (show) {
            val seekBarChangeListener = object : View.OnClickListener, NumSeekBarListener {
                // Volume at the start of the drag, kept for the undo action
                private var oldVolumeValue: Int? = null

                override fun onClick(v: View?) {
                    val id = v?.id
                    when (id) {
                        subtitlePanel?.rootViewId -> {
                            applyTrackSelection(false, currentEffect, mute)
                        }
                    }
                }

                override fun onProgressChanged(seekBar: CustomNumSeekBar, progress: Int, fromUser: Boolean) {
                    // The opacity bar drives the editor's filter level and thumb width; the
                    // soundtrack bar drives this clip's volume.
                    if (seekBar == getOpacitySeekBar(this@VideoEditorActivity)) {
                        setThumbWidth(this@VideoEditorActivity, progress)
                        (getVideoEditorManager(this@VideoEditorActivity)).setFilterLevel(
                                progress,
                                getGestureLayout(this@VideoEditorActivity) as GestureHost
                        )
                    } else if (seekBar == getVolumeSeekBar(this@VideoEditorActivity)) {
                        setThumbHeight(this@VideoEditorActivity, progress)
                        currentEffect?.setVolume(progress)
                    }
                }

                // The value at touch start is the undo value; a single field serves both bars,
                // since only one is dragged at a time.
                override fun onStartTrackingTouch(seekBar: CustomNumSeekBar) {
                    if (seekBar == getOpacitySeekBar(this@VideoEditorActivity)) {
                        oldVolumeValue = (getVideoEditorManager(this@VideoEditorActivity)).thumbnailSize
                    } else if (seekBar == getVolumeSeekBar(this@VideoEditorActivity) && currentEffect != null) {
                        oldVolumeValue = currentEffect.volume
                    }
                }

                override fun onStopTrackingTouch(seekBar: CustomNumSeekBar) {
                    // Both bars record a two-slot action: slot 0 holds the opacity value, slot 1
                    // the clip volume, and the unused slot is null.
                    val action = ListAction(currentEffect?.duplicate())
                    action.setType(ActionType.TYPE_VOLUME_CHANGE)

                    if (seekBar == getOpacitySeekBar(this@VideoEditorActivity)) {
                        action.setNewValues(arrayListOf(getThumbWidth(this@VideoEditorActivity), null))
                        action.setOldValues(arrayListOf(oldVolumeValue, null))
                    } else if (seekBar == getVolumeSeekBar(this@VideoEditorActivity)) {
                        action.setNewValues(arrayListOf(null, currentEffect?.volume))
                        action.setOldValues(arrayListOf(null, oldVolumeValue))
                    }
                    onAction(action)
                }
            }

            // The volume panel is inflated once; the seek-bar listener is attached only at that
            // point.
            if (previewContainer == null) {
                val group = layoutInflater.inflate(R.layout.layout_music_volume, null) as ViewGroup
                previewContainer = group
                opacitySeekBar = group.findViewById<CircleSeekBar>(R.id.seekbar_original)
                soundtrackSeekBar = group.findViewById<CircleSeekBar>(R.id.seekbar_soundtrack)
                opacitySeekBar?.setOnSeekBarChangeListener(seekBarChangeListener)
                soundtrackSeekBar?.setOnSeekBarChangeListener(seekBarChangeListener)
                val originalText = group.findViewById<TextView>(R.id.textview_original)
                val soundtrackText = group.findViewById<TextView>(R.id.textview_soundtrack)

                hintText = originalText
                soundtrackLabel = soundtrackText

                // Example: screen 1080px, margin 24px gives 1080 - 48 - 0 = 1032px wide; -2 is
                // WRAP_CONTENT height.
                val baseMargin = ResourceUtils.getDimension(R.dimen.video_edit_bottom_text_font_opacity_margin) * 2
                val totalWidth = DisplayUtils.getScreenWidth() - baseMargin - sideMargin
                group.layoutParams = LinearLayout.LayoutParams(totalWidth.toInt(), -2)
            }

            opacitySeekBar?.setProgress(mVideoEditorManager.thumbnailSize)
            // Falls back to 128 when there is no clip.
            soundtrackSeekBar?.setProgress(currentEffect?.volume ?: 128)
            setupBackItem(show, seekBarChangeListener)
            // 17 is Gravity.CENTER
            populateBottomViews(arrayListOf(previewContainer!!), 17)
            // The bottom strip stays unscrollable while the volume panel is shown.
            mBottomHorizontalScrollView.setScrollable(false)
        } else {
            // Closing the volume panel returns to the clip's bottom menu, not to the main tabs.
            showBottomMenu(true, currentEffect, mute)
        }
        // Set to true while the volume panel is shown and false when it is closed.
        isDragging = show
    }

    private fun showTrimBar(show: Boolean, currentEffect: MusicClip? = null, mute: Boolean = false) {
        if (show) {
            val trimListener = object : View.OnClickListener, SoundTrimView.TrimChangeListener {
                override fun onClick(v: View?) {
                    val id = v?.id
                    when (id) {
                        subtitlePanel?.rootViewId -> {
                            applyTrackSelection(false, currentEffect, mute)
                        }
                    }
                }

                // The strip cannot scroll while a trim handle is dragged; onTrimEnd turns
                // scrolling back on.
                override fun onTrimStart(left: Boolean, right: Boolean) {
                    getBottomScrollView(this@VideoEditorActivity).setScrollable(false)
                }

                override fun onTrimEnd(left: Boolean, right: Boolean) {
                    getBottomScrollView(this@VideoEditorActivity).setScrollable(true)
                }

                // Both handles keep the source and destination lengths equal. Left: src
                // 2000..10000 with dst 0..8000 and an offset of +500 gives src 2500..10000 and dst
                // 0..7500. Right: an offset of -1000 gives src end 9000 and dst end 7000.
                override fun onTrimChanged(left: Boolean, right: Boolean, offset: Long) {
                    if (currentEffect != null) {
                        if (left) {
                            currentEffect.timeRange.srcStartTime += offset
                            currentEffect.timeRange.dstEndTime -= offset
                        } else if (right) {
                            currentEffect.timeRange.srcEndTime += offset
                            currentEffect.timeRange.dstEndTime += offset
                        }
                        // Refreshes the controls after each change, then sets the arrows back to
                        // white.
                        initControls(this@VideoEditorActivity)
                        getSoundTrimView(this@VideoEditorActivity)?.setArrowColor(
                                ResourceUtils.getColor(R.color.white))
                    }
                }
            }

            // The trim view is created once; 13500 is only its initial duration and is replaced by
            // the clip's anchor whenever a clip is given.
            val trimView = (soundTrimView ?: SoundTrimView(this).apply {
                soundTrimView = this
                setDuration(13500L)
            }).apply {
                setArrowColor(ResourceUtils.getColor(R.color.white))
                // Rebound on every call so that the trim callbacks act on the clip passed in this
                // time.
                setOnTimeChangeLintener(trimListener)
                if (currentEffect != null) {
                    setDuration(currentEffect.anchor)
                    setStartTime(currentEffect.timeRange.srcStartTime)
                    setEndTime(currentEffect.timeRange.srcEndTime)
                }
            }

            setupBackItem(show, trimListener)
            // Same Gravity.START alignment as the clip menu.
            populateBottomViews(arrayListOf(trimView), 8388611)
            showMusicInfo(true, currentEffect)
        } else {
            // Closing the trim bar goes back to the clip's bottom menu.
            showBottomMenu(true, currentEffect, mute)
        }
    }
}
