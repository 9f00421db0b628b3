package com.pribelio.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.ad.cache.AdLoader
import com.android.absbase.helper.log.ErrorLogger
import com.android.absbase.utils.DebugUtils
import com.pribelio.R
import com.pribelio.app.Base2Activity
import com.pribelio.function.ad.config.AdConfig
import com.pribelio.function.billing.BillingManager
import com.pribelio.function.editor.ClipSelectionListener
import com.pribelio.function.editor.EditorController
import com.pribelio.function.editor.EffectTrimmer
import com.pribelio.function.editor.PositionListener
import com.pribelio.function.editor.action.ActionApplier
import com.pribelio.function.editor.action.ActionHistory
import com.pribelio.function.export.ShellRunner
import com.pribelio.function.export.VideoExporter
import com.pribelio.function.online.OnlineDataManager
import com.pribelio.function.editor.track.EffectClip
import com.pribelio.function.editor.track.MusicClip
import com.pribelio.function.timer.PlaybackTimer
import com.pribelio.ui.dialog.ExportSettings
import com.pribelio.ui.widget.EffectEditLayout
import com.pribelio.ui.widget.IndicativeHorizontalScrollView
import com.pribelio.ui.widget.SavingVideoView
import com.pribelio.ui.widget.gesture.CustomGestureFrameLayout
import com.pribelio.ui.widget.gesture.GestureHost
import com.pribelio.utils.ActionUtils
import com.pribelio.utils.AsyncTask
import com.pribelio.utils.MediaFiles
import java.io.File

class VideoEditorActivity : Base2Activity(), View.OnClickListener,
        PlaybackTimer.TimerListener, ActionHistory.ChangeListener,
        ActionHistory.ActionListener, ActionApplier,
        EffectTrimmer, PositionListener, ClipSelectionListener, OnlineDataManager.Listener, ExportSettings.ThemeListener,
        EffectEditLayout.EffectEditListener, CustomGestureFrameLayout.GestureFrameListener {

    private lateinit var mVideoEditorManager: EditorController

    private var isMuted = false

    companion object Launcher {
        /**
         * These extra keys must match the ones this activity reads when it starts.
         */
        fun start(context: Context, dataKey: String, funType: Int) {
            val intent = Intent(context, VideoEditorActivity::class.java)
            intent.putExtra("pick_data_temp_storage_key", dataKey)
            intent.putExtra("fun_type", funType)
            context.startActivity(intent)
        }
    }

    private lateinit var mCustomGestureFrameLayout: CustomGestureFrameLayout
    private lateinit var mSaveDialog: ExportSettings

    private lateinit var toolbarLayout: LinearLayout
    private lateinit var toolbarTabsScrollView: IndicativeHorizontalScrollView

    private lateinit var bottomContainer: ViewGroup
    private var bottomBackItem: ItemHolder? = null
    private var filterButton: ItemHolder? = null

    private var effectButton: ItemHolder? = null
    private var adjustButton: ItemHolder? = null
    private var backIcon: ImageView? = null
    private var closeIcon: ImageView? = null
    private var savingView: SavingVideoView? = null
    private var isEditorReady: Boolean = false

    private var audioPanel: ItemHolder? = null

    private var dialogPanel: ItemHolder? = null

    private var fontAlignLeftTab: ItemHolder? = null

    private lateinit var mEffectEditLayout: EffectEditLayout

    private var currentAudioBean: MusicClip? = null
    private var lastAudioBean: MusicClip? = null

    fun saveVideo(shareMode: Boolean, quality: ExportSettings.Resolution) {
        // A null output file means nothing is exported and no saving callback ever fires.
        val videoFile = MediaFiles.getOutputFile(applicationContext, 3, false)
        videoFile?.let { file ->
            object : AsyncTask<Void, Void, ShellRunner.CommandResult>() {
                override fun onPreExecute() {
                    super.onPreExecute()
                }

                override fun doInBackground(vararg params: Void): ShellRunner.CommandResult? {
                    val themeState = if (mVideoEditorManager.hasTheme()) mVideoEditorManager.getThemeState() else null
                    // The start time is taken on the background thread before export begins, so
                    // the debug log covers only the export itself.
                    val start = System.currentTimeMillis()
                    val textTrack = mVideoEditorManager.getMainTrack()
                    val soundTrack = mVideoEditorManager.getOverlayTrack()
                    val videoPath = file.absolutePath
                    VideoExporter.export(themeState, textTrack, soundTrack, mCustomGestureFrameLayout as GestureHost, videoPath, quality,
                        object : VideoExporter.ExportCallback {
                            override fun onStart() {
                            }

                            override fun onFinish(result: ShellRunner.CommandResult) {
                                if (DebugUtils.isDebug()) {
                                    ErrorLogger.debug(className, "save run time: " + (System.currentTimeMillis() - start))
                                }
                                // The export reports through this callback rather than the task
                                // result, so the outcome is posted back to the UI thread here
                                // before any views or bitmaps are touched.
                                runOnUiThread {
                                    var hasFrame = false
                                    val previewBitmap = when (result.exitCode) {
                                        0 -> {
                                            // With a theme applied, no frame is captured, so the
                                            // preview falls back to a thumbnail decoded from the
                                            // exported file.
                                            val frameBitmap = if (mVideoEditorManager.hasTheme()) null else mVideoEditorManager.captureFrame(100L, mCustomGestureFrameLayout as GestureHost)
                                            // Only exit code 0 sets this. Any other code, -2
                                            // included, leaves no preview and never opens the
                                            // share screen.
                                            hasFrame = true
                                            if (frameBitmap == null) ActionUtils.createThumbnail(file.absolutePath, 1) else ActionUtils.scaleBitmap(frameBitmap, mCustomGestureFrameLayout.videoRect.width(), mCustomGestureFrameLayout.videoRect.height(), 0)
                                        }
                                        -2 -> null
                                        else -> null
                                    }
                                    val finishTask = Runnable {
                                        val previewRunnable = if (hasFrame) Runnable {
                                            val path = file.absolutePath
                                            // The media scanner broadcast makes the new file
                                            // visible to gallery apps before the share screen
                                            // opens.
                                            this@VideoEditorActivity.sendBroadcast(Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(File(path))))
                                            ShareActivity.start(this@VideoEditorActivity, previewBitmap, path, shareMode)
                                        } else null

                                        // Share mode never shows an ad. Otherwise, if no cached ad
                                        // is shown, the preview runs at once instead of waiting
                                        // for the ad to close.
                                        if (shareMode || !showAdThen(previewRunnable)) {
                                            previewRunnable?.run()
                                        }
                                    }
                                    // finishTask is handed over to run once the saving overlay is
                                    // hidden, so the ad or share screen opens after it is gone.
                                    showSaving(false, flag2 = true, runnable = finishTask)
                                }
                            }
                        })
                    // This is always null: the task's own result is never used, and completion is
                    // handled only in onFinish.
                    return null
                }

                override fun onPostExecute(result: ShellRunner.CommandResult?) {
                    super.onPostExecute(result)
                }
            }.execute(AsyncTask.executor)
        }
    }

    override fun onClick(view: View?) {
        val viewId = view?.id
        if (viewId == bottomBackItem?.rootViewId) {
            createBottomTabItems()
            return
        } else if (viewId == filterButton?.rootViewId) {
            updateThemeTabs(true)
            return
        } else if (viewId == effectButton?.rootViewId) {
            // Both branches below test the same condition: a selected clip that is not primary
            // opens the trim bar. A primary clip or no selection opens the music list instead.
            var selectedClip = lastAudioBean
            if (selectedClip != null && !selectedClip.isPrimary) {
                mCustomGestureFrameLayout.setSelectedEffect(selectedClip)
                mEffectEditLayout.setSelectedEffect(selectedClip)
            }

            // Check if we should show the trim bar for an existing clip
            if (lastAudioBean != null && lastAudioBean?.isPrimary != true) {
                showTrimBar(true, selectedClip)
                return
            }

            // Otherwise show the music list
            showBottomMusicList(true, selectedClip != null, selectedClip)
            return
        } else if (viewId == audioPanel?.rootViewId) {
            setFrameCropVisible(true)
            return
        } else if (viewId == dialogPanel?.rootViewId) {
            toggleStickerPanel(true)
            return
        } else if (viewId == fontAlignLeftTab?.rootViewId) {
            addTextEffect()
            setFontPanelVisible(true)
            return
        } else if (viewId == adjustButton?.rootViewId) {
            setupBottomFunctions(true)
            return
        } else if (viewId == R.id.back) {
            finish()
            return
        } else if (viewId == R.id.save) {
            // Save Logic
            mVideoEditorManager.endGesture(mCustomGestureFrameLayout as GestureHost)
            updatePlayButton(false, currentAudioBean)

            // The billing screen opens only when there are changes, the user has not purchased,
            // and purchasing is enabled. Any other case goes straight to the save dialog.
            if (!mVideoEditorManager.hasChanges() || BillingManager.isPurchased() || !BillingManager.isPurchaseEnabled()) {
                mSaveDialog.show()
            } else {
                BillingActivity.start(this, "video-edit-theme")
            }
            return
        } else if (viewId == R.id.iv_revert) {
            if (mVideoEditorManager.canRedo()) {
                mVideoEditorManager.redo(this, this)
                val currentPos = mVideoEditorManager.getPlaybackPosition()
                // The state is reapplied at the current position so the preview matches the
                // history step just restored.
                mVideoEditorManager.applyGesture(currentPos, mCustomGestureFrameLayout as GestureHost, false)
            }
            return
        } else if (viewId == R.id.iv_restore) {
            if (mVideoEditorManager.canUndo()) {
                mVideoEditorManager.undo(this, this)
                val currentPos = mVideoEditorManager.getPlaybackPosition()
                mVideoEditorManager.applyGesture(currentPos, mCustomGestureFrameLayout as GestureHost, false)
            }
            return
        } else if (viewId == R.id.iv_play) {
            // Play/Pause Toggle
            if (mVideoEditorManager.isRendering) {
                mVideoEditorManager.endGesture(mCustomGestureFrameLayout as GestureHost)
            } else {
                // The selection is cleared on both layouts so no effect stays selected while
                // playback runs.
                mEffectEditLayout.setSelectedEffect(null)
                mCustomGestureFrameLayout.setSelectedEffect(null)
                val currentPos = mVideoEditorManager.getPlaybackPosition()
                mVideoEditorManager.applyGesture(currentPos, mCustomGestureFrameLayout as GestureHost, true)
                updatePlayButton(false, currentAudioBean)
            }
            return
        } else if (viewId == R.id.iv_full_screen) {
            toggleFullScreen()
            return
        }
    }

    override fun onEffectOrderChanged(prevEffectBeanIds: List<Int>) {
        setupBottomFunctions(isEditorReady)
        showEffectList(isEditorReady, flag = true)
        val newIds = mVideoEditorManager.getActiveBeans().map { it.id }
        // changeOrder returns true only when the order actually changed, and only then do the
        // undo/redo buttons need refreshing.
        if (mVideoEditorManager.changeOrder(newIds, prevEffectBeanIds)) {
            updateUndoRedoButtons()
        }
    }

    data class CutTo(
        val cutType: String,
        val effectBean: EffectClip?
    )

    override fun onBackPressed() {
        /**
         * While saving is shown, back hides the overlay instead of leaving the editor.
         */
        if (savingView?.visibility == View.VISIBLE) {
            showSaving(false, true)
        } else {
            super.onBackPressed()
        }
    }

    override fun onPreviewReady() {
        if (isMuted) {
            updateThemeTabs(true)
        }
    }


    private var eventTracker: AdLoader? = null

    private fun reportEditorSave() {
        // The loader is created lazily and kept, so a later showAdThen can show the ad loaded
        // under "editor_save".
        if (eventTracker == null) {
            eventTracker = AdLoader()
        }
        eventTracker?.loadAd("editor_save", AdConfig.editorSaveConfig())
    }

    /**
     * This is true only when a tracker exists and showCachedAd reports that it showed an ad. When
     * it is false, the caller must run afterAdRunnable itself.
     */
    private fun showAdThen(afterAdRunnable: Runnable?) = eventTracker?.showCachedAd(this, afterAdRunnable) == true

    private fun releaseAd() {
        eventTracker?.clearCache()
    }
}
