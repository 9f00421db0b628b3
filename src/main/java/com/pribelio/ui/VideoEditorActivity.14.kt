package com.pribelio.ui

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.android.absbase.utils.DisplayUtils
import com.pribelio.R
import com.pribelio.app.Base2Activity
import com.pribelio.function.billing.BillingManager
import com.pribelio.function.editor.ClipSelectionListener
import com.pribelio.function.editor.EditorController
import com.pribelio.function.editor.EffectTrimmer
import com.pribelio.function.editor.PositionListener
import com.pribelio.function.editor.action.ActionApplier
import com.pribelio.function.editor.action.ActionHistory
import com.pribelio.function.editor.action.DurationAction
import com.pribelio.function.editor.track.EditBean
import com.pribelio.function.editor.track.EffectClip
import com.pribelio.function.editor.track.MusicClip
import com.pribelio.function.online.OnlineDataManager
import com.pribelio.function.timer.PlaybackTimer
import com.pribelio.ui.dialog.DialogHelper
import com.pribelio.ui.dialog.ExportSettings
import com.pribelio.ui.widget.EffectEditLayout
import com.pribelio.ui.widget.gesture.CustomGestureFrameLayout

class VideoEditorActivity : Base2Activity(), View.OnClickListener,
    PlaybackTimer.TimerListener, ActionHistory.ChangeListener,
    ActionHistory.ActionListener, ActionApplier, EffectTrimmer,
    PositionListener, ClipSelectionListener, OnlineDataManager.Listener,
    ExportSettings.ThemeListener, EffectEditLayout.EffectEditListener,
    CustomGestureFrameLayout.GestureFrameListener {

    private var bottomFunctionBarVisible = false
    private var isFullScreen = false
    private var isTrimming = false
    private lateinit var mBtnFullScreen: ImageView
    private lateinit var mEffectEditLayout: EffectEditLayout
    private lateinit var mBtnRestore: ImageView
    private var isReady = false
    private lateinit var mTitlePanel: ViewGroup
    private lateinit var mBtnSave: TextView
    private lateinit var mVideoEditorManager: EditorController
    private var currentTrimTarget: EditBean? = null
    private lateinit var mTrimmerBtn: ImageView
    private lateinit var mRevertAndRestoreLayout: ViewGroup
    private lateinit var mBtnRevert: ImageView
    private lateinit var mCustomGestureFrameLayout: CustomGestureFrameLayout
    private var currentAudioBean: MusicClip? = null
    private lateinit var mFunctionContainer: ViewGroup
    private var refreshTrimBarOnTimeChange = false

    companion object Launcher {

        fun start(
            context: Context, dataKey: String, funType: Int
        ) {
            // The data key and function type travel as extras. The activity receiving them must
            // read the same key strings.
            val intent = Intent(context, VideoEditorActivity::class.java)
            intent.putExtra("pick_data_temp_storage_key", dataKey)
            intent.putExtra("fun_type", funType)
            context.startActivity(intent)
        }
    }

    private fun updateViews() {
        mVideoEditorManager.refresh()
        mEffectEditLayout.updateLayout()
        mCustomGestureFrameLayout.refreshEffects()
        // While trimming, seeking again to the current time redraws the preview with the changed
        // clip times without moving the playhead.
        if (isTrimming) {
            val time = mVideoEditorManager.currentTime()
            mVideoEditorManager.seekTo(time, mCustomGestureFrameLayout, false)
        }

        // Keeps the play button in step with the real playback state after every refresh.
        if (mVideoEditorManager.isPlaying()) {
            onPlaybackStart()
        } else {
            onPlaybackStop()
        }

        updateUndoRedoButtons()

        // Premium badge on the save button when the project uses paid content the user does not own
        if (mVideoEditorManager.usesPremiumContent()
            && !BillingManager.isPremiumUser() && BillingManager.isPremiumEnabled()
        ) {
            val drawable = resources.getDrawable(R.drawable.icon_setting_premium)
            val width = drawable.intrinsicWidth
            val height = drawable.intrinsicHeight
            val dx = DisplayUtils.dpToPx(10f)
            // Shifts the badge 10dp to the left of its normal slot. For example, a 48px-wide badge
            // with dx = 30px gets bounds -30 to 18.
            drawable.setBounds(-dx, 0, width - dx, height)
            mBtnSave.setCompoundDrawables(drawable, null, null, null)
        } else {
            mBtnSave.setCompoundDrawables(null, null, null, null)
        }
    }

    override fun onEffectClick(effectBean: EditBean) {
        // Effect clips open their secondary function bar. Every other bean is selected directly in
        // both the timeline and the gesture layer.
        if (effectBean is EffectClip) {
            mEffectEditLayout.setSelectedEffect(effectBean)
            showFunSecondBar(true, effectBean.effectType(), effectBean)
        } else {
            onEffectSelected(effectBean)
            mEffectEditLayout.setSelectedEffect(effectBean)
            mCustomGestureFrameLayout.selectEffect(effectBean)
        }
    }

    override fun onEffectFocus(effectBean: EditBean) {
        onEffectSelected(effectBean)
        mEffectEditLayout.setSelectedEffect(effectBean)
        mCustomGestureFrameLayout.selectEffect(effectBean)
    }

    override fun onEffectFocusCleared() {
        onEffectSelected(null)
        mEffectEditLayout.setSelectedEffect(null)
        mCustomGestureFrameLayout.selectEffect(null)
    }

    override fun onEffectGestureFinished(effectBean: EditBean?, apply: Boolean, edit: Boolean) {
        val time = mVideoEditorManager.currentTime()
        mVideoEditorManager.seekTo(time, mCustomGestureFrameLayout, false)
        if (effectBean != null) {
            applyEffectTime(effectBean)
            updateViews()
        }
    }

    override fun onEffectTrimmed(effectBean: EditBean, originStart: Long, originEnd: Long?, apply: Boolean) {
        mVideoEditorManager.updateEffectTime(effectBean, originStart, originEnd)
        updateViews()
        // Only a finished trim (apply) records an undo step and rebuilds the trim bar for the
        // current target. Intermediate trims just move the clip.
        if (apply) {
            applyEffectTime(effectBean)
            if (bottomFunctionBarVisible) {
                setTrimMode(true, currentTrimTarget)
            }
        }
    }

    // Records an undo step: the previous state carries the layout's previous start and end times
    private fun applyEffectTime(effectBean: EditBean) {
        val prevBean = effectBean.duplicate()
        prevBean.timeRange().setDstStartTime(mEffectEditLayout.getPrevDstStartTime())
        prevBean.timeRange().setDstEndTime(mEffectEditLayout.getPrevDstEndTime())
        val prevDurationAction = DurationAction(prevBean)
        val durationAction = DurationAction(effectBean.duplicate())
        // The current state is linked to the previous one through setNext before recording, so a
        // single action carries both the new and the old start and end times.
        durationAction.setNext(prevDurationAction)
        onAction(durationAction)
    }

    override fun onEffectChanged() {
        updateViews()
    }

    override fun onEffectTimeChanged(effectBean: EditBean, start: Long, end: Long, apply: Boolean) {
        mVideoEditorManager.setEffectTime(effectBean, start, end, apply)
        updateViews()
        // The trim bar is rebuilt on time changes only when refreshTrimBarOnTimeChange is set and
        // the bottom bar is open.
        if (bottomFunctionBarVisible && refreshTrimBarOnTimeChange) {
            setTrimMode(true, currentTrimTarget)
        }
    }

    override fun onAddMediaClick() {
        AlbumActivity.startForResult(
            this, "dlakjsot",
            mVideoEditorManager.selectedMedia(),
            10003
        )
    }

    override fun deleteEffect(effectBean: EditBean) {
        // The play button is reset and the overlay synced before the clip is removed.
        updatePlayButton(false, currentAudioBean)
        mVideoEditorManager.syncOverlay(mCustomGestureFrameLayout)
        mVideoEditorManager.removeEffect(effectBean)
        mCustomGestureFrameLayout.removeEffectView(effectBean)
        // The bottom functions are rebuilt only once the editor is ready.
        if (isReady) {
            setupBottomFunctions(true)
        }
        updateViews()
    }

    private fun _deleteEffect(effectBean: EditBean, run: Runnable?) {
        DialogHelper.showConfirmDialog(
            this, R.string.video_edit_dialog_del_effect_desc, -1,
            R.string.video_edit_dialog_btn_cancel, R.string.video_edit_dialog_btn_yes,
            {
                deleteEffect(effectBean)
                // The follow-up runs only after the user confirms and the deletion is done.
                // Cancelling runs neither.
                run?.run()
            }
        )
    }

    fun removeEffects(beans: List<EditBean>) {
        val ids = beans.map { it.uniqueId() }
        // Views are refreshed only when at least one id was actually removed.
        if (mVideoEditorManager.removeEffectsById(ids)) {
            updateViews()
        }
    }

    private fun updateUndoRedoButtons() {
        // Undo and redo stay visible but are dimmed to 0.2 alpha when unavailable.
        if (mVideoEditorManager.canUndo()) {
            mBtnRevert.setAlpha(1f)
        } else {
            mBtnRevert.setAlpha(0.2f)
        }

        if (mVideoEditorManager.canRedo()) {
            mBtnRestore.setAlpha(1f)
        } else {
            mBtnRestore.setAlpha(0.2f)
        }
    }

    private fun toggleFullScreen() {
        isFullScreen = !isFullScreen
        // Entering full screen clears the selection, blocks editing, hides the panels and pauses
        // playback. Leaving it does not restore the selection, and it shows the overlay only when
        // shouldShowOverlay() allows.
        if (isFullScreen) {
            mCustomGestureFrameLayout.setProhibitEditing(true)
            mCustomGestureFrameLayout.selectEffect(null)
            mEffectEditLayout.setSelectedEffect(null)
            mFunctionContainer.setVisibility(View.GONE)
            mBtnFullScreen.setImageResource(R.drawable.icon_edit_contract)
            mRevertAndRestoreLayout.setVisibility(View.GONE)
            mTitlePanel.setVisibility(View.GONE)
            mVideoEditorManager.pausePlayback(mCustomGestureFrameLayout)
            mVideoEditorManager.setOverlayVisible(false)

        } else {
            mCustomGestureFrameLayout.setProhibitEditing(false)
            mFunctionContainer.setVisibility(View.VISIBLE)
            mBtnFullScreen.setImageResource(R.drawable.icon_edit_pusher)
            mRevertAndRestoreLayout.setVisibility(View.VISIBLE)
            mTitlePanel.setVisibility(View.VISIBLE)
            if (mVideoEditorManager.shouldShowOverlay()) {
                mVideoEditorManager.setOverlayVisible(true)
            }
        }

        // Runs in both directions so the overlay matches the new mode.
        mVideoEditorManager.syncOverlay(mCustomGestureFrameLayout)
    }

    override fun onQualitySelected(quality: ExportSettings.Resolution) {
        // Playback is paused before the clips are examined for export.
        mVideoEditorManager.pausePlayback(mCustomGestureFrameLayout)
        val totalDuration = mVideoEditorManager.videoTrack().totalDuration()
        // Only non-type-1 clips that start before the end of the video and have a length count
        val deletedVideoClips = mVideoEditorManager.videoTrack().clips()
            .filter {
                it.type() != 1
                        && it.timeRange().startTime() < totalDuration && it.timeRange().duration() > 0
            } as MutableList<EditBean>

        val deletedMusicClips = mVideoEditorManager.musicTrack().clips()
            .filter {
                it.type() != 1
                        && it.timeRange().startTime() < totalDuration && it.timeRange().duration() > 0
            }

        deletedVideoClips.addAll(deletedMusicClips)

        // After the merge, deletedVideoClips holds both kinds of clip. Saving starts only when at
        // least one clip qualifies; otherwise this method only pauses playback.
        if (deletedVideoClips.isNotEmpty() || deletedMusicClips.isNotEmpty()) {

            // The save report is sent here only when no ad was shown. Saving goes ahead either way
            // and is told whether an ad appeared.
            val ad = AdLoader.Builder().addPosition(1).show(this)
            if (!ad) {
                reportEditorSave()
            }
            showSaving(true, length = mVideoEditorManager.videoTrack().totalDuration())
            saveVideo(ad, quality)
        }
    }
}
