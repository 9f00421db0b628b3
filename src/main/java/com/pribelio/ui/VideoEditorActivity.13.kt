package com.pribelio.ui

import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.pribelio.R
import com.pribelio.app.Base2Activity
import com.pribelio.function.editor.ClipSelectionListener
import com.pribelio.function.editor.EditorController
import com.pribelio.function.editor.EffectTrimmer
import com.pribelio.function.editor.PositionListener
import com.pribelio.function.editor.action.Action
import com.pribelio.function.editor.action.ActionApplier
import com.pribelio.function.editor.action.ActionHistory
import com.pribelio.function.editor.action.ActionType
import com.pribelio.function.editor.action.AddAction
import com.pribelio.function.editor.action.DurationAction
import com.pribelio.function.editor.action.ListAction
import com.pribelio.function.editor.action.PropertyAction
import com.pribelio.function.editor.track.EditBean
import com.pribelio.function.editor.track.MusicClip
import com.pribelio.function.editor.track.StickerClip
import com.pribelio.function.editor.track.TextClip
import com.pribelio.function.editor.track.ThumbnailAction
import com.pribelio.function.editor.track.ThumbnailClip
import com.pribelio.function.effects.EffectRegistry
import com.pribelio.function.music.SongInfo
import com.pribelio.function.online.OnlineDataManager
import com.pribelio.function.online.OnlineEffect
import com.pribelio.function.timer.PlaybackTimer
import com.pribelio.plugins.theme.IThemePlugin
import com.pribelio.ui.bean.ThumbnailBean
import com.pribelio.ui.dialog.DialogHelper
import com.pribelio.ui.dialog.ExportSettings
import com.pribelio.ui.widget.EffectEditLayout
import com.pribelio.ui.widget.SavingVideoView
import com.pribelio.ui.widget.gesture.CustomGestureFrameLayout
import com.pribelio.utils.MediaTypeChecker

class VideoEditorActivity : Base2Activity(), View.OnClickListener, PlaybackTimer.TimerListener, ActionHistory.ChangeListener, ActionHistory.ActionListener, ActionApplier, EffectTrimmer, PositionListener, ClipSelectionListener, OnlineDataManager.Listener, ExportSettings.ThemeListener, EffectEditLayout.EffectEditListener, CustomGestureFrameLayout.GestureFrameListener {

    /**
     * Extras read back on launch: "pick_data_temp_storage_key" carries the data key and "fun_type"
     * the function type.
     */
    companion object Launcher {
        fun start(context: Context, dataKey: String, funType: Int) {
            val intent = Intent(context, VideoEditorActivity::class.java)
            intent.putExtra("pick_data_temp_storage_key", dataKey)
            intent.putExtra("fun_type", funType)
            context.startActivity(intent)
        }
    }

    private var fontPanelShown = false
    private var bottomPanelVisible = false
    private var isTrimming = false
    private var savingView: SavingVideoView? = null
    private var bottomFunSecondLayout: LinearLayout? = null
    private lateinit var mEffectEditLayout: EffectEditLayout
    private var isEditorReady = false
    private var isTouchLocked = false
    private var isDragging = false
    private lateinit var mVideoEditorManager: EditorController
    private var currentEffect: EditBean? = null
    private var rootLayout: RelativeLayout? = null
    private var currentEditorBean: EditBean? = null
    private var bottomMenuShown = false
    private var blendPanel: ItemHolder? = null
    private lateinit var mCustomGestureFrameLayout: CustomGestureFrameLayout
    private var activeTrackIndex = 0
    private var thumbWidth = 0
    private var thumbHeight = 0

    /**
     * Adds the sticker at the playhead to the editor, the gesture view and the effect timeline,
     * and selects it in both views. A key missing from the registry gives a non-animated sticker.
     */
    private fun addSticker(data: Any?, key: String) {
        val position = mVideoEditorManager.playbackPosition
        val effect: OnlineEffect? = EffectRegistry.effects[key]
        val sticker = StickerClip.create(data, position, effect?.isAnimated ?: false)
        mVideoEditorManager.addEditBean(sticker)
        mCustomGestureFrameLayout.addEffectView(sticker)
        mCustomGestureFrameLayout.selectEffectView(sticker)
        mEffectEditLayout.addEffect(sticker, position)
        mEffectEditLayout.selectEffect(sticker)
    }

    private fun addText() {
        // The gesture view is bound before the clip is added. The text clip starts with an empty
        // string.
        mVideoEditorManager.bindGestureView(mCustomGestureFrameLayout)
        val position = mVideoEditorManager.playbackPosition
        val textClip = TextClip.create("", position)
        mVideoEditorManager.addEditBean(textClip)
        mCustomGestureFrameLayout.addEffectView(textClip)
        mCustomGestureFrameLayout.selectEffectView(textClip)
        mEffectEditLayout.addEffect(textClip, position)
        mEffectEditLayout.selectEffect(textClip)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request 10001 is ignored here. 10002 returns a picked song and 10003 returns picked
        // media.
        if (requestCode != 10001) {
            if (requestCode == 10002) {
                // a song was picked
                if (resultCode == -1 && data != null) {
                    val songInfo = data.getParcelableExtra<Parcelable>("pick_data") as? SongInfo
                    // When no SongInfo extra is present, the result URI string is used as the
                    // path.
                    val path = if (songInfo == null) {
                        data.data.toString()
                    } else {
                        songInfo.path
                    }
                    // A SongInfo is built from the path only when the picker returned none.
                    val info = songInfo ?: SongInfo.CREATOR.fromPath(this, path)
                    // -1 means no effect is being replaced. It is also used when the bundle or key
                    // is absent.
                    val replaceEffectId = data.getBundleExtra("extra_info")?.getInt("replace_effect_id", -1) ?: -1
                    addOrReplaceSong(info, replaceEffectId)
                }
            } else if (requestCode == 10003) {
                // media items were picked
                val picked = data?.getParcelableArrayListExtra<ThumbnailBean>("picked_data")
                val matching = picked?.filter { it.mediaType == MediaTypeChecker.videoType() }
                // Loading shows only if at least one picked item is a video. onEditStart later
                // hides it and sets isTrimming again.
                if ((matching?.size ?: 0) > 0) {
                    setLoadingVisible(true)
                    isTrimming = false
                }
                // Bottom functions and the effect list are refreshed once per picked item while
                // the editor is ready.
                picked?.forEach {
                    addThumbnail(it)
                    if (isEditorReady) {
                        setupBottomFunctions(true)
                        showEffectList(true, flag = true)
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        
        // Unregisters so the data manager drops its reference to this destroyed activity.
        OnlineDataManager.getInstance().removeListener(this)
        mVideoEditorManager.reset()
        savingView?.release()
        releaseAd()
    }

    override fun finish() {
        val runnable = Runnable {
            updatePlayButton(false, getCurrentTrack())
            finishActivity()
        }
        // ask for confirmation when there are edits that would be lost
        if (mVideoEditorManager.canRedo() || mVideoEditorManager.canUndo()) {
            val okListener = { runnable.run() }
            DialogHelper.showConfirm(this, R.string.video_edit_dialog_exit_editor_tips,
                R.string.video_edit_dialog_exit_editor_desc,
                R.string.video_edit_dialog_exit_editor_cancel,
                R.string.video_edit_dialog_exit_editor_discard,
                okListener)
        } else {
            runnable.run()
        }
    }

    override fun onPlayStart() {
        mVideoEditorManager.stopPreview()
    }

    override fun seekTo(position: Long) {
        mVideoEditorManager.seekTo(position)
    }

    override fun onPlayStop() {
        mVideoEditorManager.pausePreview()
    }

    override fun onChange() {
        updateViews()
        selectPanel()
        // Bottom functions are rebuilt only once the editor is ready and touch is not locked.
        if (isEditorReady && !isTouchLocked) {
            setupBottomFunctions(true)
            showEffectList(true, flag = true)
        }
    }

    /**
     * Replays an action from history. fromUndo marks a reversal, and newAction marks a first
     * application. A null action is ignored.
     */
    override fun applyAction(action: Action?, fromUndo: Boolean, newAction: Boolean) {
        if (action == null) return
        when (action) {
            is ListAction -> when (action.type) {
                ActionType.TYPE_VOLUME_CHANGE -> {
                    val clip = action.clip as? MusicClip
                    // Slot 0 sets the thumbnail size and slot 1 the music volume. A missing or
                    // non-Int slot is skipped.
                    val width = action.extraValues?.get(0) as? Int
                    val height = action.extraValues?.get(1) as? Int
                    width?.let {
                        thumbWidth = it
                        mVideoEditorManager.setThumbnailSize(it)
                    }
                    height?.let {
                        thumbHeight = it
                        clip?.setVolume(it)
                    }
                    if (isDragging) showVolumeBar(true, clip)
                }

                ActionType.TYPE_THEME -> {
                    // Slot 0 holds the theme and slot 1 its plugin. The selection is refreshed
                    // before the theme is applied.
                    val theme = action.extraValues?.get(0) as? OnlineEffect
                    val plugin = action.extraValues?.get(1) as? IThemePlugin
                    refreshSelection(theme, plugin)
                    applyTheme(theme, plugin, true)
                }

                else -> {}
            }

            is PropertyAction -> when (action.type) {
                ActionType.TYPE_TEXT_BACKGROUND -> {
                    (action.clip as? TextClip)?.let {
                        // extraValue must be an Int, or the cast throws ClassCastException.
                        it.setBackgroundMode(action.extraValue as Int)
                        if (fontPanelShown) updateFontBackgroundIcon()
                    }
                }

                ActionType.TYPE_COLOR -> {
                    (action.clip as? TextClip)?.let {
                        it.setTextColor(action.extraValue as Int)
                        // Hint and text share the same colour.
                        it.setHintColor(action.extraValue as Int)
                    }
                }

                ActionType.TYPE_TEXT_ALIGN -> {
                    (action.clip as? TextClip)?.let {
                        it.setGravity(action.extraValue as Int)
                    }
                }

                ActionType.TYPE_OPACITY -> {
                    (action.clip as? TextClip)?.let {
                        it.setAlpha(action.extraValue as Int)
                    }
                }

                // Binds the song to the MusicClip the editor holds for this id. Nothing happens if
                // there is no such clip or the value is not a SongInfo.
                ActionType.TYPE_REPLACE -> {
                    (action.clip?.let { mVideoEditorManager.findBeanById(it.id) as? MusicClip })?.let { clip ->
                        (action.extraValue as? SongInfo)?.let { song ->
                            clip.bindSong(song)
                            if (bottomMenuShown) {
                                showVolumeBar(true, clip)
                                updatePlayButton(false, clip)
                            }
                        }
                    }
                }

                else -> {}
            }

            is DurationAction -> when (action.type) {
                ActionType.TYPE_DURATION -> {
                    // These returns leave applyAction entirely, so the gesture layout and bottom
                    // functions are not refreshed.
                    val clip = action.clip ?: return
                    val bean = mVideoEditorManager.findBeanById(clip.id) ?: return
                    // The stored bean takes the durations carried by the action's clip.
                    bean.copyFrom(clip)
                    updateViews()
                }

                else -> {}
            }

            is AddAction -> {
                // Undoing an add removes the clip, so panels showing it are closed. A redo that is
                // not new changes no panels here.
                if (fromUndo) {
                    val clip = action.clip
                    if (clip is MusicClip) {
                        if (bottomMenuShown) {
                            showVolumeBar(false, null)
                            showBottomMusicList(false)
                        }
                    } else if (clip is TextClip && fontPanelShown) {
                        setFontPanelVisible(false)
                    }
                } else if (newAction) {
                    onEffectSelected(action.clip)
                }
            }
        }
        // Every handled action reaches the gesture layout, except the early duration returns.
        mCustomGestureFrameLayout.applyAction(action)
        if (bottomPanelVisible) setTrimMode(true, currentEffect)
        if (isEditorReady) setupBottomFunctions(true)
    }

    override fun onEditStart() {
        isTrimming = true
        mVideoEditorManager.applyGesture(mVideoEditorManager.playbackPosition, mCustomGestureFrameLayout, false)
        setLoadingVisible(false)
    }

    override fun onAction(action: Action) {
        mVideoEditorManager.pushAction(action)
    }

    /**
     * Closes every panel first, then opens only the one for the bean's type. A null bean or
     * thumbnail leaves all panels closed.
     */
    private fun onEffectSelected(editBean: EditBean?) {
        currentEditorBean = editBean
        setTrimMode(false)
        setupBottomFunctions(false)
        setFontPanelVisible(false)
        showVolumeBar(false, null)
        toggleStickerPanel(false)
        setFrameCropVisible(false)
        toggleEditMenu(false)
        // Bottom functions are enabled only for a non-null active bean.
        setupBottomFunctions(editBean != null && editBean.isActive)
        when (editBean) {
            is ThumbnailAction, is ThumbnailClip -> {}
            is TextClip -> setFontPanelVisible(true)
            is MusicClip -> showVolumeBar(true, editBean)
        }
    }

}
