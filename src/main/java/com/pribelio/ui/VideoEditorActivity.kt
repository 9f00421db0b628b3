/*
 * Runs a video editor screen that builds a timeline from media handed over through TimedCache and
 * shows it in the gesture preview (mCustomGestureFrameLayout) and the timeline
 * (mEffectEditLayout), with EditorController doing the actual editing and playback. The bottom
 * area is one shared strip (mBottomFunLayout) plus a second row (mBottomBarSecondContainer); each
 * panel method empties these, refills them with ItemHolder views and installs a back item whose
 * listener leads to the previous panel. Every user edit becomes an Action passed through onAction
 * into the controller's history, and undo or redo come back through applyAction, which restores
 * the value and refreshes whichever panel is open. Playback state arrives through the timer
 * callbacks, and saving runs VideoExporter on a worker, then shows the saving overlay and opens
 * ShareActivity with the result.
 */
package com.pribelio.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.Parcelable
import android.support.v4.content.res.ResourcesCompat
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.ad.cache.AdLoader
import com.pribelio.ui.AdLoader as EditorAdGate
import com.android.absbase.AppContext
import com.android.absbase.helper.log.ErrorLogger
import com.android.absbase.ui.widget.drawable.TextDrawable
import com.android.absbase.utils.DebugUtils
import com.android.absbase.utils.DisplayUtils
import com.android.absbase.utils.MarketUtils
import com.android.absbase.utils.ResourceUtils
import com.android.absbase.utils.TaskExecutor
import com.android.absbase.utils.ToastUtils
import com.pribelio.R
import com.pribelio.app.Base2Activity
import com.pribelio.function.AspectRatio
import com.pribelio.function.TimedCache
import com.pribelio.function.ad.config.AdConfig
import com.pribelio.function.billing.BillingManager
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
import com.pribelio.function.editor.track.BeanGroup
import com.pribelio.function.editor.track.EditBean
import com.pribelio.function.editor.track.EffectClip
import com.pribelio.function.editor.track.MusicClip
import com.pribelio.function.editor.track.StickerClip
import com.pribelio.function.editor.track.TextClip
import com.pribelio.function.editor.track.ThumbnailAction
import com.pribelio.function.editor.track.ThumbnailClip
import com.pribelio.function.effects.EffectRegistry
import com.pribelio.function.export.ExportPipeline
import com.pribelio.function.export.ShellRunner
import com.pribelio.function.export.VideoExporter
import com.pribelio.function.f.BuiltinTransitions
import com.pribelio.function.f.ThemeManager
import com.pribelio.function.font.FontRepository
import com.pribelio.function.music.MediaUtils
import com.pribelio.function.music.MusicManager
import com.pribelio.function.music.MusicPlayer
import com.pribelio.function.music.SongInfo
import com.pribelio.function.online.OnlineDataManager
import com.pribelio.function.online.OnlineDataSource
import com.pribelio.function.online.OnlineEffect
import com.pribelio.function.sticker.StickerManager
import com.pribelio.function.sticker.model.StickerType
import com.pribelio.function.timer.PlaybackTimer
import com.pribelio.plugins.theme.AudioStyle
import com.pribelio.plugins.theme.IDynamicTextBean
import com.pribelio.plugins.theme.IThemePlugin
import com.pribelio.ui.bean.ThumbnailBean
import com.pribelio.ui.dialog.DialogHelper
import com.pribelio.ui.dialog.ExportSettings
import com.pribelio.ui.dialog.TextInputDialog
import com.pribelio.ui.widget.CircleSeekBar
import com.pribelio.ui.widget.ColorView
import com.pribelio.ui.widget.CustomNumSeekBar
import com.pribelio.ui.widget.EffectEditLayout
import com.pribelio.ui.widget.EffectListView
import com.pribelio.ui.widget.FontView
import com.pribelio.ui.widget.IndicativeHorizontalScrollView
import com.pribelio.ui.widget.LoadingView
import com.pribelio.ui.widget.MediaTrimView
import com.pribelio.ui.widget.NumSeekBarListener
import com.pribelio.ui.widget.SavingVideoView
import com.pribelio.ui.widget.SettingCheck
import com.pribelio.ui.widget.SoundTrimView
import com.pribelio.ui.widget.gesture.CustomGestureFrameLayout
import com.pribelio.ui.widget.gesture.GestureHost
import com.pribelio.utils.ActionUtils
import com.pribelio.utils.AsyncTask
import com.pribelio.utils.BitmapCache
import com.pribelio.function.bitmap.BitmapUtils
import com.pribelio.utils.ImageLoader
import com.pribelio.utils.MediaFiles
import com.pribelio.utils.MediaTypeChecker
import java.io.File
import java.util.ArrayList
import java.util.Collections

/**
 * The activity implements the timer, history, timeline, gesture, online-data and export-dialog
 * callbacks itself, so `this` is the listener handed to most widgets and to EditorController, and
 * undo or redo call straight back into applyAction here.
 */
class VideoEditorActivity : Base2Activity(),
        View.OnClickListener,
        PlaybackTimer.TimerListener,
        ActionHistory.ChangeListener,
        ActionHistory.ActionListener,
        ActionApplier,
        EffectTrimmer,
        ClipSelectionListener,
        OnlineDataManager.Listener,
        ExportSettings.ThemeListener, EffectEditLayout.EffectEditListener, CustomGestureFrameLayout.GestureFrameListener {


    /**
     * start only passes a cache key and a mode; the picked media list itself is fetched from
     * TimedCache under that key by loadEffectsFromIntent, so the caller must have stored the list
     * there first.
     */
    companion object {
        /**
         * The fully qualified class name is used, so the tag is
         * "com.pribelio.ui.VideoEditorActivity".
         */
        private val logTag = VideoEditorActivity::class.java.name

        /**
         * funType is read in onCreate and checked in initViews: 1 opens the music list and 2 opens
         * the frame and crop panel as soon as the screen is built; any other value leaves the main
         * tabs showing.
         */
        fun start(context: Context, dataKey: String, funType: Int) {
            context.startActivity(Intent(
                    context, VideoEditorActivity::class.java
            ).also {
                // loadEffectsFromIntent reads this extra back with getStringExtra under the same
                // key, so the two names must stay equal.
                it.putExtra(
                        "pick_data_temp_storage_key", dataKey
                )
                it.putExtra("fun_type", funType)
            })
        }
    }

    /**
     * True while the music clip menu from showBottomMenu is up; applyAction checks it before
     * reopening the volume bar or closing the music list after an undo or a song replacement.
     */
    private var bottomMenuShown = false
    private var volumeItem: ItemHolder? = null
    private var secondaryMenuShown = false
    private var trimItem: ItemHolder? = null
    private var stickerPanelShown = false
    private var bottomMenuContainer: ViewGroup? = null
    private var bottomRightItem3: ItemHolder? = null
    private var itemCount = 0
    private var isPlaying = false
    private var bottomContainer: LinearLayout? = null
    private var fontAlignItem: ItemHolder? = null
    private var fontDeleteItem: ItemHolder? = null
    private var ratioPanelShown = false
    private var speedPanel: ItemHolder? = null
    private var playPauseButton: ImageView? = null
    private var themePlugin: IThemePlugin? = null
    private var reversePanel: ItemHolder? = null
    private var musicPanel: ItemHolder? = null
    private var transitionPanel: ItemHolder? = null
    private var savingView: SavingVideoView? = null
    private var secondaryMenuContainer: LinearLayout? = null
    private var beautyPanel: ItemHolder? = null
    private var thumbnails: ArrayList<ThumbnailBean>? = null
    private var fontView: FontView? = null
    private lateinit var mEffectEditLayout: EffectEditLayout
    private var selectedTab: ItemHolder? = null
    private var backButton: ImageView? = null
    private var copyPanel: ItemHolder? = null
    private var readyForSaving = false
    private var secondaryMenuScrollView: IndicativeHorizontalScrollView? = null
    private var adLoader: AdLoader? = null
    private lateinit var mRevertAndRestoreLayout: ViewGroup
    private lateinit var mBtnSave: TextView
    private lateinit var mBottomHorizontalScrollView: IndicativeHorizontalScrollView
    private var fontPanelShown = false
    private var musicItem: ItemHolder? = null
    private var dialogPanel: ItemHolder? = null
    private var mBtnTitle: TextView? = null
    private var fontOpacityItem: ItemHolder? = null
    private var fontFaceItem: ItemHolder? = null
    private var toolPanel: ItemHolder? = null
    private var filterPanel: ItemHolder? = null
    private var fontSecondMenuShown = false
    private var mergePanel: ItemHolder? = null
    private var progressBar: CircleSeekBar? = null
    private var effectEditTag = false
    private lateinit var mVideoEditorManager: EditorController
    /**
     * showBottomThemeFun sets this to whether the theme strip is showing; onLoaded and a finished
     * theme download refill that strip only while it is true.
     */
    private var isMuted = false
    private var selectedPosition = 0
    private var audioPanel: ItemHolder? = null
    private var soundtrackPanel: ItemHolder? = null
    private var currentEditorBean: EditBean? = null
    private var colorView: ColorView? = null
    private var functionName: String? = null
    private var musicTab: ItemHolder? = null
    private var infoText: TextView? = null
    private var slowMotionPanel: ItemHolder? = null
    /**
     * Holds the funType of the open intro, outro or transition bar so that onTextInput, which runs
     * later from the text dialog, knows which theme style's text bean to write into; it is cleared
     * when the bar hides.
     */
    private var mPendingFunType: Int? = null
    private var mediaTrimView: MediaTrimView? = null
    private var fullScreenButton: ImageView? = null
    private var backIcon: ImageView? = null
    private var secondaryMenuRoot: ViewGroup? = null
    private var undoButton: ImageView? = null
    private var adjustPanel: ItemHolder? = null
    private var soundTrimView: SoundTrimView? = null
    private var layoutContainer: RelativeLayout? = null
    private var colorTab: ItemHolder? = null
    private var adjustButton: ItemHolder? = null
    /**
     * Copied from the start intent in onCreate before initViews runs, because initViews branches
     * on it to open the first panel.
     */
    private var funType = 0
    private var effectListView: EffectListView? = null
    private var colorPanel: ItemHolder? = null
    private var onlineEffect: OnlineEffect? = null
    private var selectedEditBean: EditBean? = null
    private var loadingView: LoadingView? = null
    private var frameCropShown = false
    private var speedSeekbar: CircleSeekBar? = null
    private var savedThumbnails: ArrayList<ThumbnailBean>? = null
    private var opacityText: TextView? = null
    private var fontSecondMenuRoot: ViewGroup? = null
    private var fontColorTab: ItemHolder? = null
    private lateinit var mCustomGestureFrameLayout: CustomGestureFrameLayout
    private var saveDialog: ExportSettings? = null
    private var timeText: TextView? = null
    private var selectedFrameCropTab: ItemHolder? = null
    private var currentAudioBean: MusicClip? = null
    private var selectedIndex = 0
    private var volumeSeekBar: CircleSeekBar? = null
    private var backItem: ItemHolder? = null
    private var funItem: ItemHolder? = null
    private var rootLayout: RelativeLayout? = null
    private var fontEditTab: ItemHolder? = null
    private var lastAudioBean: MusicClip? = null
    private var topBarLayout: ViewGroup? = null
    private var redoButton: ImageView? = null
    private val mainColorTone = ResourceUtils.getColor(R.color.main_color_tone)
    private var allItems: ArrayList<ItemHolder> = ArrayList()
    private var topPanels: ArrayList<ItemHolder> = ArrayList()
    private var frameCropTabs: ArrayList<ItemHolder> = ArrayList()
    private var ratioTabs: ArrayList<ItemHolder> = ArrayList()
    private val maxColumns = 4
    private val defaultMode = 1
    private val secondaryMode = 2
    private var speedTabs: ArrayList<ItemHolder> = ArrayList()
    /**
     * Last value of the original-audio bar, kept in step by the volume bar and by applyAction on
     * undo; 128 is also the fallback the soundtrack bar shows when no clip is given.
     */
    private var originalVolume = 128
    private var soundtrackVolume = 128
    private var animTabs: ArrayList<ItemHolder> = ArrayList()
    private var maskTabs: ArrayList<ItemHolder> = ArrayList()
    private var selectedRatio: AspectRatio = AspectRatio.getDefault()
    private var beautyTabs: ArrayList<ItemHolder> = ArrayList()
    /**
     * Shown as text on the font opacity tab each time the font panel opens; the opacity bar writes
     * each drag position here.
     */
    private var fontOpacityValue = 100
    private var bottomItems: ArrayList<ItemHolder> = ArrayList()
    private var secondaryPanels: ArrayList<ItemHolder> = ArrayList()
    private val cornerRadius = DisplayUtils.dpToPx(10f)
    /**
     * Default item width in fillTabs, fillView and fillSecondTabs for a view that has no layout
     * params of its own.
     */
    private val bottomButtonWidth = ResourceUtils.getDimension(R.dimen.video_edit_bottom_btn_width)
    /**
     * Width passed to fillTabs for the six main tabs, so they use this instead of
     * bottomButtonWidth.
     */
    private val bottomTabSpacing = ResourceUtils.getDimension(R.dimen.video_edit_bottom_main_btn_width)
    /**
     * Subtracted from the screen width along with the double side margin when the volume and
     * opacity panels are sized.
     */
    private val sideMargin = ResourceUtils.getDimension(R.dimen.video_edit_bottom_second_btn_width)
    private var frameBitmaps: List<List<Bitmap>> = ArrayList()
    private var currentPage = 1

    /**
     * The order matters: the controller must exist before initViews registers listeners on it,
     * funType must be read before initViews branches on it, and savedFilterList must be set before
     * loadEffectsFromIntent, which falls back to it.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_video_edit)

        // EditorController receives the activity as its host; this activity also registers as a
        // timer listener so the play icon follows onPlayStart, onPlayPause and onFinish.
        mVideoEditorManager = EditorController(this)
        mVideoEditorManager.addTimerListener(this)

        funType = intent?.getIntExtra("fun_type", 0) ?: 0
        // After a recreation this is the list saved by onSaveInstanceState; loadEffectsFromIntent
        // uses it when TimedCache no longer holds a list under the key.
        savedFilterList = bundle?.getParcelableArrayList("save_restore_thumb")

        // initViews inflates nothing heavy but wires every fixed view, fills the main tab strip
        // and shows the loading view, which stays up until onEditStart hides it.
        initViews()
        loadEffectsFromIntent()

        // Registered here and removed in onDestroy; the manager calls onLoaded when online data
        // arrives, which rebuilds the theme strip if it is showing.
        OnlineDataManager.getInstance().addListener(this)
    }

    private var bottomTabItem1: ItemHolder? = null
    private lateinit var bottomFunSecondLayout: LinearLayout
    private lateinit var bottomHorizontalScrollView: IndicativeHorizontalScrollView
    private var bottomTabItem2: ItemHolder? = null
    private lateinit var mBtnPlay: ImageView
    private lateinit var mSaveDialog: ExportSettings

    private var bottomRightItem1: ItemHolder? = null
    private lateinit var bottomFunSecondScrollView: IndicativeHorizontalScrollView
    private lateinit var mBtnRevert: ImageView
    private lateinit var mBtnFullScreen: ImageView
    private lateinit var bottomFunLayout: LinearLayout
    private lateinit var functionContainer: ViewGroup
    private lateinit var mBtnRestore: ImageView
    private var bottomBackItem: ItemHolder? = null
    private  lateinit var mBtnBack: ImageView

    // Shows the saving overlay, cancels the running export, or finishes it (after the completion animation if requested).
    private fun showSaving(
        z: Boolean,
        z2: Boolean = false,
        showCompleted: Boolean = false,
        his: Runnable? = null,
        delay: Long = 10000L
    ) {
        // The overlay is inflated from its ViewStub only on the first show; its cancel button
        // calls back with z false and z2 true, which is the cancel branch below.
        if (savingView == null && z) {
            val inflate = (findViewById<View>(R.id.saving_view) as ViewStub).inflate() as SavingVideoView
            inflate.setCancelClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    showSaving(false, true)
                }
            })
            savingView = inflate
        }
        // Showing resets the overlay and starts its progress animation; onQualitySelected passes
        // the main track's total duration as delay.
        if (z) {
            if (savingView != null) {
                savingView!!.reset()
            }
            if (savingView != null) {
                savingView!!.animateTo(delay, 5000)
            }
        } else if (z2) {
            if (savingView != null) {
                savingView!!.setProgress()
            }
            VideoExporter.cancel()
            ExportPipeline.cancel()
        } else {
            // Finishing with showCompleted uses a 300 ms timeout for the overlay's last progress
            // step; without it the timeout is 0.
            val completionTimeout = if (showCompleted) 300L else 0L

            val update = object : Runnable {
                override fun run() {
                    if (his != null) {
                        his.run()
                    }
                    if (savingView != null) {
                        savingView!!.setProgress(completionTimeout)
                    }
                }
            }
            // Without showCompleted the finish runnable runs at once; with it, the runnable is
            // handed to savingView.onComplete, so if the overlay was never inflated, his is not
            // run on this path.
            if (!showCompleted) {
                update.run()
                return
            }
            if (savingView != null) {
                savingView!!.onComplete(update)
            }
        }
    }

    /**
     * The back slot is created once from its view in the layout; each call replaces its listener,
     * so the back action always belongs to the panel that called last. The default listener is the
     * activity, whose onClick returns to the main tabs.
     */
    private fun setupBackItem(visible: Boolean, clickBack: View.OnClickListener = this) {
        if (bottomBackItem == null) {
            bottomBackItem = ItemHolder.createFromId(
                this,
                R.id.bottom_tab_item_back,
                R.string.video_edit_bottom_item_back, R.drawable.icon_edit_bar_back,
                clickBack
            )
        }
        if (bottomBackItem != null) {
            bottomBackItem!!.setOnClickListener(clickBack)
        }
        if (visible) {
            if (bottomBackItem != null) {
                bottomBackItem!!.setVisibility(View.VISIBLE)
            }
        } else if (bottomBackItem != null) {
            bottomBackItem!!.setVisibility(View.GONE)
        }
    }

    private fun setupBottomTabItem1(
        visible: Boolean, textResId: Int? = null, iconResId: Int? = null, enabled: Boolean = true,
        listener: View.OnClickListener? = null
    ): ItemHolder {
        // The holder is reused after the first call. A null textResId or iconResId keeps the text and icon
        // from an earlier call.
        val temp = if (bottomTabItem1 == null) {
            ItemHolder.createFromId(
                this,
                R.id.bottom_tab_item_left_1,
                textResId,
                iconResId,
                listener
            )
        } else {
            bottomTabItem1!!
        }
        bottomTabItem1 = temp
        temp.setOnClickListener(listener)
        if (textResId != null) {
            temp.setText(textResId)
        }
        if (iconResId != null) {
            temp.setImageResource(iconResId)
        }
        // A disabled item keeps its listener and stays clickable; only the 0.2 alpha marks it, so
        // click handlers such as setupBottomFunctions check canTrimCurrentEffect again themselves.
        if (enabled) {
            temp.rootView?.setAlpha(1.0f)
        } else {
            temp.rootView?.setAlpha(0.2f)
        }
        // This clears the holder's data tag on every call, so a caller that needs one, such as
        // setFrameCropVisible tagging frame 0 and crop 1, must set it after this method returns.
        temp.tag = null
        temp.setVisible(visible)
        return temp
    }

    /**
     * Same contract as setupBottomTabItem1 for the second left slot, stored in bottomTabItem2:
     * created once, text and icon kept when null is passed, alpha 0.2 when disabled, holder tag
     * cleared.
     */
    private fun setupBottomTabItem2(
        visible: Boolean,
        textResId: Int? = null,
        iconResId: Int? = null,
        enabled: Boolean = true,
        listener: View.OnClickListener? = null
    ): ItemHolder {
        val temp = if (bottomTabItem2 == null) {
            ItemHolder.createFromId(
                this,
                R.id.bottom_tab_item_left_2,
                textResId,
                iconResId,
                listener
            )
        } else {
            bottomTabItem2!!
        }
        bottomTabItem2 = temp
        temp.setOnClickListener(listener)
        if (textResId != null) {
            temp.setText(textResId)
        }
        if (iconResId != null) {
            temp.setImageResource(iconResId)
        }

        if (enabled) {
            temp.rootView?.setAlpha(1.0f)
        } else {
            temp.rootView?.setAlpha(0.2f)
        }

        temp.tag = null
        temp.setVisible(visible)
        return temp
    }

    /**
     * Unlike the left items, enabled defaults to false here, so this item is dimmed unless the caller
     * passes true. Its tag is not cleared.
     */
    private fun setupRightBottomTabItem1(
        visible: Boolean,
        textResId: Int? = null,
        iconResId: Int? = null,
        enabled: Boolean = false,
        listener: View.OnClickListener? = null
    ) {
        // The holder is created once on the first call; later calls only update the listener,
        // text, icon, alpha and visibility of that same holder.
        if (bottomRightItem1 == null) {
            bottomRightItem1 = ItemHolder.createFromId(
                this,
                R.id.bottom_tab_item_right_1,
                textResId,
                iconResId,
                listener
            )
        }
        bottomRightItem1?.setOnClickListener(listener)
        if (textResId != null) {
            bottomRightItem1?.setText(textResId)
        }
        if (iconResId != null) {
            bottomRightItem1?.setImageResource(iconResId)
        }
        if (enabled) {
            bottomRightItem1?.rootView?.setAlpha(1.0f)
        } else {
            bottomRightItem1?.rootView?.setAlpha(0.2f)
        }
        if (bottomRightItem1 != null) {
            bottomRightItem1!!.setVisible(visible)
        }
    }

    override fun onPlayStart() {
        mBtnPlay.setImageResource(R.drawable.icon_edit_pause)
    }

    override fun onPlayPause() {
        mBtnPlay.setImageResource(R.drawable.icon_edit_play)
    }

    override fun onProgress(duration: Long, position: Long, playing: Boolean) {
        // Only the position and the flag reach the gesture layer; the duration is ignored.
        mVideoEditorManager.applyAtTime(position, mCustomGestureFrameLayout, playing)
    }

    /**
     * At the end of playback the icon returns to play and the controller is paused together with
     * the gesture layer, so overlays stop on the last frame.
     */
    override fun onFinish() {
        mBtnPlay.setImageResource(R.drawable.icon_edit_play)
        mVideoEditorManager.pausePlayback(mCustomGestureFrameLayout)
    }

    /**
     * The loading view is inflated from its stub only when first shown; a hide before that does
     * nothing.
     */
    private fun setLoadingVisible(visible: Boolean) {
        if (loadingView == null && visible) {
            loadingView = (findViewById<View>(R.id.loading_view) as ViewStub).inflate() as LoadingView
        }
        if (visible) {
            if (loadingView != null) {
                loadingView!!.show()
            }
        } else if (loadingView != null) {
            loadingView!!.hide()
        }
    }

    /**
     * Binds every fixed view, routes the timeline and gesture callbacks to this activity, then
     * builds the main tabs, the export dialog and the first panel for funType.
     */
    private fun initViews() {
        mTitlePanel = findViewById(R.id.title_panel)
        mEffectEditLayout = findViewById<View>(R.id.effect_edit) as EffectEditLayout
        mEffectEditLayout.setOnEffectStateChangeListener(this)
        mEffectEditLayout.setOnEffectSelectListener(this)
        mEffectEditLayout.setOnEffectEditListener(this)
        // positionListener is a property initialised when the activity object is built, so it
        // already exists when onCreate calls initViews.
        mEffectEditLayout.setOnDragStateListener(positionListener)
        mBottomFunLayout = findViewById(R.id.bottom_fun_layout)
        mBottomBarSecondContainer = findViewById(R.id.bottom_bar_second_container)
        mBottomFunSecondLayout = findViewById(R.id.bottom_fun_second_layout)
        mBottomFunSecondScrollView =
            findViewById<View>(R.id.bottom_fun_second_scroll_view) as IndicativeHorizontalScrollView
        mBottomHorizontalScrollView =
            findViewById<View>(R.id.bottom_fun_scroll_view) as IndicativeHorizontalScrollView
        mFunctionContainer = findViewById<View>(R.id.rl_function_container) as ViewGroup
        mRevertAndRestoreLayout = findViewById<View>(R.id.revert_and_restore) as ViewGroup
        mBtnRevert = findViewById(R.id.iv_revert)
        mBtnRevert.setOnClickListener(this)
        // Undo and redo start dimmed; updateUndoRedoButtons sets them to full alpha once the
        // history can undo or redo.
        mBtnRevert.setAlpha(0.2f)
        mBtnRestore = findViewById(R.id.iv_restore)
        mBtnRestore.setOnClickListener(this)
        mBtnRestore.setAlpha(0.2f)
        mBtnPlay = findViewById(R.id.iv_play)
        mBtnPlay.setOnClickListener(this)
        mBtnFullScreen = findViewById(R.id.iv_full_screen)
        mBtnFullScreen.setOnClickListener(this)
        mBtnBack = findViewById(R.id.back)
        mBtnBack.setOnClickListener(this)
        mBtnSave = findViewById(R.id.save)
        mBtnSave.setOnClickListener(this)
        mCustomGestureFrameLayout = findViewById(R.id.edit_gesture_container)
        mCustomGestureFrameLayout.setOnAddActionListener(this)
        mCustomGestureFrameLayout.setOnVideoPreparedListener(this)
        mCustomGestureFrameLayout.setOnEffectSelectListener(this)
        mCustomGestureFrameLayout.setOnEffectEditListener(this)
        // Fills the bottom strip with the six main tabs and hides the back slot, so the screen
        // opens on the main menu.
        createMainTabItems()
        setSecondaryBottomVisibility(false)
        // The timeline also listens to the controller's timer, so its playhead follows playback
        // alongside the play icon.
        mVideoEditorManager.addTimerListener(mEffectEditLayout)
        // The controller reports undo and redo through actionListener, which lands in onChange and
        // onAction here.
        mVideoEditorManager.actionListener = this
        updateUndoRedoButtons()
        // The loading view stays up until onEditStart hides it, or until a theme load or a
        // transition task finishes.
        setLoadingVisible(true)
        // The export dialog is built once and reused; its theme listener is this activity, which
        // receives the chosen resolution in onQualitySelected.
        mSaveDialog = ExportSettings(this)
        mSaveDialog.setCancelable(true)
        mSaveDialog.setThemeListener(this)
        // Picking an item in the timeline refreshes all views and reshows the effect row in its
        // current state, since passing isEditorReady keeps it open or closed as it was.
        mEffectEditLayout.setOnItemListener(object : EffectEditLayout.ItemListener {
            override fun onItemSelected() {
                updateViews()
                showEffectList(isEditorReady, null)
            }
        })
        // Opening mode from the start intent: 1 shows the music list in add mode, 2 shows the
        // frame and crop panel; other values keep the main tabs.
        when (funType) {
            1 -> showBottomMusicList(true, false, null)
            2 -> setFrameCropVisible(true)
        }
    }

    /**
     * The main bottom strip that fillTabs and fillView empty and refill for every panel.
     */
    private lateinit var mBottomFunLayout: LinearLayout

    /**
     * The second row's content strip, filled by fillSecondTabs, the theme text editor, the music
     * info row, the effect list and the sticker picker.
     */
    private lateinit var mBottomFunSecondLayout: LinearLayout

    private lateinit var mBottomFunSecondScrollView: IndicativeHorizontalScrollView

    /**
     * Container of the second row; setSecondaryBottomVisibility shows or hides it and resets its
     * height, which some panels then change.
     */
    private lateinit var mBottomBarSecondContainer: RelativeLayout

    private var themeTab: ItemHolder? = null

    private var formatTab: ItemHolder? = null

    private var textTab: ItemHolder? = null

    private var stickerTab: ItemHolder? = null

    private var trimTab: ItemHolder? = null

    private var bottomRightItem2: ItemHolder? = null

    private var bottomRightItem4: ItemHolder? = null

    private var bottomTabItems = arrayListOf<ItemHolder>()

    /**
     * Same contract as setupRightBottomTabItem1 for the second right slot, but allow defaults to
     * true, so the item is at full alpha unless the caller passes false.
     */
    private fun setupRightBottomTabItem2(isVisible: Boolean, textResId: Int? = null, iconResId: Int? = null, allow: Boolean = true, l: OnClickListener? = null) {
        if (bottomRightItem2 == null) {
            bottomRightItem2 = ItemHolder.createFromId(this@VideoEditorActivity, R.id.bottom_tab_item_right_2, textResId, iconResId, l)
        }
        bottomRightItem2?.setOnClickListener(l)
        textResId?.also { bottomRightItem2?.setText(it) }
        iconResId?.also { bottomRightItem2?.setImageResource(it) }
        if (allow) {
            bottomRightItem2?.rootView?.alpha = 1f
        } else {
            bottomRightItem2?.rootView?.alpha = .2f
        }
        bottomRightItem2?.setVisible(isVisible)
    }

    /**
     * Same contract as setupRightBottomTabItem2, for the third right slot, stored in bottomRightItem3.
     */
    private fun setupRightBottomTabItem3(isVisible: Boolean, textResId: Int? = null, iconResId: Int? = null, allow: Boolean = true, l: OnClickListener? = null) {
        if (bottomRightItem3 == null) {
            bottomRightItem3 = ItemHolder.createFromId(this@VideoEditorActivity, R.id.bottom_tab_item_right_3, textResId, iconResId, l)
        }
        bottomRightItem3?.setOnClickListener(l)
        textResId?.also { bottomRightItem3?.setText(it) }
        iconResId?.also { bottomRightItem3?.setImageResource(it) }
        if (allow) {
            bottomRightItem3?.rootView?.alpha = 1f
        } else {
            bottomRightItem3?.rootView?.alpha = .2f
        }
        bottomRightItem3?.setVisible(isVisible)
    }

    /**
     * Same contract as setupRightBottomTabItem2, for the fourth right slot.
     */
    private fun setupRightBottomTabItem4(isVisible: Boolean, textResId: Int? = null, iconResId: Int? = null, allow: Boolean = true, l: OnClickListener? = null) {
        if (bottomRightItem4 == null) {
            bottomRightItem4 = ItemHolder.createFromId(this@VideoEditorActivity, R.id.bottom_tab_item_right_4, textResId, iconResId, l)
        }
        bottomRightItem4?.setOnClickListener(l)
        textResId?.also { bottomRightItem4?.setText(it) }
        iconResId?.also { bottomRightItem4?.setImageResource(it) }
        if (allow) {
            bottomRightItem4?.rootView?.alpha = 1f
        } else {
            bottomRightItem4?.rootView?.alpha = .2f
        }
        bottomRightItem4?.setVisible(isVisible)
    }

    // Hides the side tab items and fills the bottom bar with the given items.
    private fun fillTabs(items: MutableList<ItemHolder>, gravity: Int = Gravity.CENTER, width: Int? = null,
                         height: Int? = null) {
        // All six side slots are hidden first, so only the given list shows; panels that want side
        // slots, such as setupBottomFunctions, set them after calling fillTabs.
        setupBottomTabItem1(false)
        setupBottomTabItem2(false)
        setupRightBottomTabItem1(false)
        setupRightBottomTabItem2(false)
        setupRightBottomTabItem3(false)
        setupRightBottomTabItem4(false)
        // Removing every view first also detaches holders that an earlier panel added, so the same
        // ItemHolder can be added again here without already having a parent.
        mBottomFunLayout.removeAllViews()
        mBottomHorizontalScrollView.setScrollable(true)
        for (item in items) {
            // A view with its own layout params keeps them; otherwise its width is the given width
            // or bottomButtonWidth, and its height the given height or MATCH_PARENT.
            // showFunSecondBar passes width -1, which is MATCH_PARENT, so its one item fills the
            // strip.
            item.rootView?.also { view ->
                mBottomFunLayout.addView(view, view.layoutParams ?: LinearLayout.LayoutParams(width
                    ?: bottomButtonWidth.toInt(), height ?: ViewGroup.LayoutParams.MATCH_PARENT).apply {
                    this.gravity = Gravity.CENTER_VERTICAL
                })
            }
        }
        // Gravity only takes effect when the strip's parent uses FrameLayout params; with other
        // params the value is ignored.
        val ll = mBottomFunLayout.layoutParams
        if (ll is FrameLayout.LayoutParams) {
            ll.gravity = gravity
        }
    }

    /**
     * Like fillTabs but takes plain views and leaves the side slots alone, so a caller's back item
     * stays visible; it also scrolls the strip back to its start.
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

    /**
     * Empties both strips and fills only the second row; it does not show that row, so callers
     * call setSecondaryBottomVisibility themselves. toggleEditMenu passes an empty list to clear
     * both strips at once.
     */
    private fun fillSecondTabs(items: MutableList<ItemHolder>, gravity: Int = Gravity.CENTER,
                               width: Int? = null, height: Int? = null) {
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

    /**
     * Each call resets the row to 70 dp, so panels that need another height, such as the theme
     * text editor and the music info row, set it after calling this.
     */
    private fun setSecondaryBottomVisibility(isVisible: Boolean) {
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

    /**
     * The six main tabs are built once and reused; all of them use the activity as listener, so
     * their clicks go to onClick, which opens the matching panel.
     */
    private fun createMainTabItems() {
        if (bottomTabItems.isEmpty()) {
            themeTab = ItemHolder.createFromLayout(
                this@VideoEditorActivity,
                R.layout.edit_bottom_item_view,
                R.string.video_edit_bottom_item_theme,
                R.drawable.icon_edit_theme,
                this@VideoEditorActivity
            )
            musicTab = ItemHolder.createFromLayout(
                this@VideoEditorActivity,
                R.layout.edit_bottom_item_view,
                R.string.video_edit_bottom_item_music,
                R.drawable.icon_edit_music,
                this@VideoEditorActivity
            )
            formatTab = ItemHolder.createFromLayout(
                this@VideoEditorActivity,
                R.layout.edit_bottom_item_view,
                R.string.video_edit_bottom_item_format,
                R.drawable.icon_edit_size,
                this@VideoEditorActivity
            )

            textTab = ItemHolder.createFromLayout(
                this@VideoEditorActivity,
                R.layout.edit_bottom_item_view,
                R.string.video_edit_bottom_item_text,
                R.drawable.icon_edit_font,
                this@VideoEditorActivity
            )
            stickerTab = ItemHolder.createFromLayout(
                this@VideoEditorActivity,
                R.layout.edit_bottom_item_view,
                R.string.video_edit_bottom_item_sticker,
                R.drawable.icon_edit_sticker,
                this@VideoEditorActivity
            )
            trimTab = ItemHolder.createFromLayout(
                this@VideoEditorActivity,
                R.layout.edit_bottom_item_view,
                R.string.video_edit_bottom_item_trim,
                R.drawable.icon_edit_trim,
                this@VideoEditorActivity
            )
            bottomTabItems.add(themeTab!!)
            bottomTabItems.add(musicTab!!)
            bottomTabItems.add(formatTab!!)
            bottomTabItems.add(textTab!!)
            bottomTabItems.add(stickerTab!!)
            bottomTabItems.add(trimTab!!)
        }
        // The main menu has no back item, so the back slot is hidden before the strip is refilled.
        setupBackItem(false)
        fillTabs(bottomTabItems, Gravity.LEFT, bottomTabSpacing.toInt())
    }

    /**
     * Replaces the song of the theme's own music track. The old song and the new one go into a
     * TYPE_REPLACE action, which applyAction rebinds by bean id on undo or redo. With a null song
     * only the preview and menus are refreshed.
     */
    private fun processSelectedSongResults(music: SongInfo?, songUrl: String?) {
        var oldSong: SongInfo? = null
        val bounded = mVideoEditorManager.themeState.musicTrack
        if (music != null) {
            oldSong = bounded?.songInfo
            if (bounded != null) {
                // The theme track's volume is set to 0 before the new song is bound to it.
                bounded.volume = 0
            }
            if (bounded != null) {
                bounded.bindSong(music)
            }
            // PropertyAction receives the track even when it is null; applyAction's TYPE_REPLACE
            // branch looks the bean up again by id, so a missing track is skipped there.
            val action = PropertyAction(bounded)
            action.type = ActionType.TYPE_REPLACE
            action.oldValue = oldSong
            action.newValue = music
            onAction(action)
        }
        // The clip preview is stopped, the clip menu reopens in its mute form (trim hidden, back
        // leading to the theme edit menu), and whole playback restarts from time 0.
        updatePlayButton(false, bounded)
        showBottomMenu(true, bounded, true)
        val gestureHost: GestureHost = mCustomGestureFrameLayout
        mVideoEditorManager.applyAtTime(0L, gestureHost, true)
    }
    private var currentTab: ItemHolder? = null
    private var selectedTransitionTab: ItemHolder? = null
    private val effectItems = ArrayList<ItemHolder>()

    /**
     * Swaps the current theme. A null theme is applied at once; any other theme is cleared first
     * and then loaded on a worker by ThemeRunnable, whose ThemeSetup callback ends in
     * onThemeLoaded.
     */
    private fun applyTheme(onlineEffect: OnlineEffect?, themePlugin: IThemePlugin? = null, local: Boolean = false) {
        // Playback is paused first so the preview does not render while the theme state changes
        // under it.
        mVideoEditorManager.pausePlayback(mCustomGestureFrameLayout)
        val oldEffect = this@VideoEditorActivity.onlineEffect

        val oldThemePlugin = this@VideoEditorActivity.themePlugin
        this@VideoEditorActivity.onlineEffect = onlineEffect
        this@VideoEditorActivity.themePlugin = themePlugin
        // Only non-local changes are recorded as a theme action, with new and old values in the
        // same order: effect, then plugin. A theme that has to load is recorded once it has loaded.
        pendingThemeAction = null
        if (!local) {
            val action = ListAction()
            action.type = ActionType.TYPE_THEME
            action.newValues = listOf(this@VideoEditorActivity.onlineEffect, this@VideoEditorActivity.themePlugin)
            action.oldValues = listOf(oldEffect, oldThemePlugin)
            // Example: picking the default item (both null) records the action at once, while
            // picking a plugin stores it in pendingThemeAction until onThemeLoaded confirms the
            // load. Undo and redo pass local true, so they never record a new action.
            if (onlineEffect == null && themePlugin == null) onAction(action) else pendingThemeAction = action
        }

        // Clearing the theme needs no loading, so views refresh right away.
        if (onlineEffect == null && themePlugin == null) {
            mVideoEditorManager.applyTheme(null)
            updateViews()
        } else {
            // The loading view stays up until onThemeLoaded hides it; the old theme is removed
            // first so the preview shows no theme while the new one loads.
            setLoadingVisible(true)
            mVideoEditorManager.applyTheme(null)
            updateViews()
            val supportCallback = ThemeSetup(this@VideoEditorActivity, onlineEffect, themePlugin)
            TaskExecutor.execute(ThemeRunnable(onlineEffect, supportCallback, themePlugin), 0, 2)
        }
    }

    /**
     * The confirm button opens the app's market page through MarketUtils with this package name;
     * the cancel button only closes the dialog.
     */
    private fun showUnsupportedDialog() {
        val okListener: () -> Unit = {
            MarketUtils.openMarket(this@VideoEditorActivity.packageName)
        }
        DialogHelper.showConfirmDialog(this@VideoEditorActivity, R.string.video_edit_dialog_exit_editor_tips, R.string.video_edit_dialog_theme_not_support_desc, R.string.video_edit_dialog_theme_not_support_cancel, R.string.video_edit_dialog_theme_not_support_upgrade, okListener)
    }

    /**
     * Marks the item whose tag matches the given theme with a frame and hides the edit layout on
     * all others. Example: for effectItems [default, plugin A, online B], refreshSelection(B)
     * frames index 2 and shows its edit layout, while refreshSelection() frames the default at
     * index 0, whose edit layout stays hidden.
     */
    private fun refreshSelection(onlineEffect: OnlineEffect? = null, themePlugin: IThemePlugin? = null, init: Boolean = false) {
        if (!init) {
            for ((index, itemHolder) in effectItems.withIndex()) {
                val e = itemHolder.tag as? OnlineEffect
                val p = itemHolder.tag as? IThemePlugin
                // Checked items are the placeholders, which are never matched. The default item
                // has a null tag, so it matches when both arguments are null.
                if (e == onlineEffect && p == themePlugin && !itemHolder.checked) {
                    itemHolder.setBackgroundResource(R.drawable.video_edit_rectangle_frame)
                    if (index == 0) {
                        itemHolder.rootView?.findViewById<ViewGroup>(R.id.edit_layout)?.visibility = View.GONE
                    } else {
                        itemHolder.rootView?.findViewById<ViewGroup>(R.id.edit_layout)?.visibility = View.VISIBLE
                    }
                    currentTab = itemHolder
                    continue
                }
                itemHolder.setBackgroundResource(null)
                itemHolder.rootView?.findViewById<ViewGroup>(R.id.edit_layout)?.visibility = View.GONE

            }
        }
        // currentTab is not cleared before the loop, so when nothing matches, the earlier
        // currentTab is kept and the fallback below does not run.
        if (currentTab != null) return
        // Nothing selected: fall back to the first item
        for (item in effectItems.withIndex()) {
            val itemHolder = item.value
            itemHolder.rootView?.findViewById<ViewGroup>(R.id.edit_layout)?.visibility = View.GONE
            if (item.index == 0) {
                itemHolder.setBackgroundResource(R.drawable.video_edit_rectangle_frame)
                currentTab = itemHolder
            } else {
                itemHolder.setBackgroundResource(null)
            }
        }
    }

    /**
     * The style to highlight comes from the argument, else the theme's transition style, else "0".
     */
    private fun highlightStyle(styleType: String?) {
        val selectType = styleType ?: mVideoEditorManager.themeState.transitionStyle?.styleType ?: "0"
        // The previous panel is reset first, so if no panel matches, none is highlighted but
        // selectedTransitionTab keeps its old reference.
        selectedTransitionTab?.rootView?.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.black, null))
        for (panel in transitionItems) {
            // Transition items carry a CutTo tag, and a match on its cutType gets the selected
            // background.
            if ((panel.tag as? CutTo)?.cutType == selectType) {
                panel.rootView?.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.video_edit_bottom_selected_background_color, null))
                selectedTransitionTab = panel
                return
            }
        }
    }
    private var themeEditItem: ItemHolder? = null
    private var transitionItems = ArrayList<ItemHolder>()

    // funType: 1 = intro, 3 = outro, 2 = transitions
    private fun showFunSecondBar(show: Boolean, funType: Int?, effectBean: EffectClip? = null) {
        mBottomFunSecondLayout.removeAllViews()
        setSecondaryBottomVisibility(false) // will be shown again if need
        if (show) {
            // Remembered because onTextInput runs later, from the dialog, and needs to know which
            // style's text bean to change.
            mPendingFunType = funType

            // One object serves both as the click listener for the edit icons, switch and back
            // item, and as the TextInputDialog listener, so the dialog's result comes back to
            // onTextInput here.
            val onSubPanelClick = object : View.OnClickListener, TextInputDialog.Listener {

                override fun onClick(v: View?) {
                    if (v == null) return
                    val tag = v.tag as? ItemHolder
                    // A click whose tag equals bottomBackItem closes the panel instead of editing.
                    if (tag == bottomBackItem) {
                        showFunSecondBar(false, null)
                        return
                    }
                    val itemId = v.id
                    when (itemId) {
                        // The edit icon's view tag is editItem (set below), whose own tag is the
                        // IDynamicTextBean. infoText keeps the text view so onTextInput can show
                        // the new text in it.
                        R.id.theme_text_edit1 -> {

                            infoText = tag?.findViewById<TextView>(R.id.theme_text1)

                            val bean = tag?.tag as? IDynamicTextBean ?: return
                            val subtitle = bean.texts?.getOrNull(0) ?: ""
                            val dialog = TextInputDialog()

                            // The last argument is the text index; the dialog hands it back as the
                            // tag of onTextInput, which uses it as the position to overwrite.
                            dialog.show(this@VideoEditorActivity, subtitle, this, 0)
                        }
                        R.id.theme_text_edit2 -> {

                            infoText = tag?.findViewById<TextView>(R.id.theme_text2)

                            val bean = tag?.tag as? IDynamicTextBean ?: return
                            val subtitle2 = bean.texts?.getOrNull(1) ?: ""
                            val dialog = TextInputDialog()

                            dialog.show(this@VideoEditorActivity, subtitle2, this, 1)
                        }
                        // The switch is flipped by hand and its new state is written into the
                        // head, tail or transition visibility of the theme state, chosen by the
                        // funType this bar was opened with.
                        R.id.switch_view -> {

                            val switchView = v as SettingCheck
                            switchView.setCheck(!switchView.isChecked())

                            when (funType) {
                                1 -> {
                                    mVideoEditorManager.themeState.headVisible = switchView.isChecked()
                                    updateViews()
                                }
                                3 -> {
                                    mVideoEditorManager.themeState.tailVisible = switchView.isChecked()
                                    updateViews()
                                }
                                2 -> {
                                    mVideoEditorManager.themeState.transitionVisible = switchView.isChecked()
                                    updateViews()
                                }
                            }
                        }
                    }
                }

                override fun onCancel() {

                }

                // A tag that is not an Int returns without a change. The new text is written
                // straight into the bean's text list and the view; no action is recorded for it.
                override fun onTextInput(text: String, tag: Any?) {
                    val position: Int = tag as? Int ?: return

                    val bean: IDynamicTextBean? = when (mPendingFunType) {
                        1 -> {
                            mVideoEditorManager.themeState.headStyle?.textBean as? IDynamicTextBean
                        }
                        3 -> {
                            mVideoEditorManager.themeState.tailStyle?.textBean as? IDynamicTextBean
                        }
                        2 -> {
                            mVideoEditorManager.themeState.transitionStyle?.textBean as? IDynamicTextBean
                        }
                        else -> null
                    }

                    if (bean != null) {
                        bean.texts?.set(position, text)

                        val textView = infoText
                        textView?.text = text
                    }
                }

            }

            // The fourth value is the string id of the enable switch's title, and -1 means no
            // switch. Intro uses the head style and visibility, outro the tail ones; transitions
            // and unknown types get no text bean.
            val (bean, enable, titleId, backBtnId) = when (funType) {
                1 -> {
                    // intro
                    Quadruple(
                            mVideoEditorManager.themeState.headStyle?.textBean as? IDynamicTextBean
                            , mVideoEditorManager.themeState.headVisible
                            , R.string.video_edit_bottom_theme_edit_title_intro
                            , R.string.video_edit_bottom_theme_edit_enable_intro)
                }

                3 -> {
                    // outro
                    Quadruple(
                            mVideoEditorManager.themeState.tailStyle?.textBean as? IDynamicTextBean
                            , mVideoEditorManager.themeState.tailVisible
                            , R.string.video_edit_bottom_theme_edit_title_outro
                            , R.string.video_edit_bottom_theme_edit_enable_outro)
                }

                2 -> {
                    // transitions
                    Quadruple(null, false, -1, -1)
                }

                else -> Quadruple(null, false, -1, -1)
            }

            // The text editor only appears when the style has at least one text line.
            if (bean?.texts.isNullOrEmpty().not()) {
                // 初始化文本框
                setSecondaryBottomVisibility(true)
                // The editor view is built once and reused; its tag is set to the current bean on
                // every show.
                val editItem = themeEditItem
                        ?: ItemHolder.createFromLayout(this, R.layout.edit_bottom_item_theme_edit_view)
                                .also { themeEditItem = it }
                editItem.tag = bean
                val m1 = editItem.rootView
                // The editor is as wide as the screen and the row's scrolling is turned off, so it
                // fills the second row without scrolling.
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
                    // The second text line and its edit icon show only when the bean has more than
                    // one text.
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
                // Example: two texts make the row 140 dp high, one text 90 dp. This is set after
                // setSecondaryBottomVisibility, which resets the height to 70 dp.
                if (bean!!.texts!!.size > 1) {
                    p.height = DisplayUtils.dpToPx(140F)
                } else {
                    p.height = DisplayUtils.dpToPx(90F)
                }

                mBottomBarSecondContainer.layoutParams = p
            }

            // toggleEditMenu(false) hides the four right slots and puts the theme list back in the
            // main strip; the branches below then replace that strip with the switch or the
            // transitions.
            toggleEditMenu(false)
            // The back item uses onSubPanelClick, whose onClick compares the view's tag with
            // bottomBackItem and then closes this bar.
            setupBackItem(show, onSubPanelClick)

            // Intro and outro get a single full-width enable switch, checked from the matching
            // visibility flag.
            if (backBtnId != -1) {
                // 初始化业务控件
                val enableItem = ItemHolder.createFromLayout(this, R.layout.edit_bottom_item_theme_enable_view)
                enableItem.findViewById<TextView>(R.id.title)?.setText(backBtnId)
                val switchView = enableItem.findViewById<SettingCheck>(R.id.switch_view)
                switchView?.apply {
                    setOnClickListener(onSubPanelClick)
                    tag = enableItem
                    setCheck(enable ?: false)
                }
                fillTabs(mutableListOf(enableItem), Gravity.END, -1)
            } else if (funType == 2) {
                transitionItems.clear()
                val effectWidth = ResourceUtils.getDimension(R.dimen.video_edit_bottom_theme_item_width).toInt()
                val effectHeight = ResourceUtils.getDimension(R.dimen.video_edit_bottom_theme_item_height).toInt()
                val effectMargin = ResourceUtils.getDimension(R.dimen.video_edit_bottom_theme_item_margin).toInt()

                val transitions = BuiltinTransitions.getTransitions()
                for (style in transitions.values) {
                    val clickListener = View.OnClickListener {
                        val tag = it.tag as? ItemHolder ?: return@OnClickListener
                        val itemTag = tag.tag as? CutTo
                        val transition = itemTag?.cutType ?: ""
                        val clip = itemTag?.effectBean
                        // The transition is applied on a background thread; with no clip it
                        // changes the whole theme's transition, otherwise only that clip's. The
                        // loading view covers the work, and onPostExecute refreshes the views and
                        // highlights the new style.
                        object : AsyncTask<Unit, Unit, Unit>() {

                            override fun doInBackground(vararg params: Unit) {
                                if (clip == null) {
                                    mVideoEditorManager.applyTransition(transition)
                                } else {
                                    mVideoEditorManager.applyTransitionToBean(clip, transition, false)
                                }
                            }

                            override fun onPostExecute(result: Unit) {
                                super.onPostExecute(result)
                                setLoadingVisible(false)
                                updateViews()
                                highlightStyle(transition)
                            }

                            /**
                             * setLoadingVisible(true) runs before the apply and is cleared in
                             * onPostExecute.
                             */
                            override fun onPreExecute() {
                                super.onPreExecute()
                                setLoadingVisible(true)
                            }

                        }.executeOnExecutor(AsyncTask.DEFAULT_EXECUTOR)
                    }
                    val themeItem = ItemHolder.createFromLayout(this, R.layout.edit_bottom_item_view,
                            style.textResId, style.iconResId, clickListener)

                    val tag = CutTo(style.styleType, effectBean)
                    themeItem.tag = tag

                    val layoutParams = LinearLayout.LayoutParams(effectWidth, effectHeight)
                    layoutParams.gravity = Gravity.CENTER
                    layoutParams.leftMargin = effectMargin
                    layoutParams.rightMargin = effectMargin
                    themeItem.rootView?.layoutParams = layoutParams
                    transitionItems.add(themeItem)
                }
                // Width -1 is MATCH_PARENT for the items' own params only when they lack them;
                // here each item already has fixed params, so they keep their size and margins.
                fillTabs(transitionItems, Gravity.START, -1)

                // 高亮选择
                val selectedStyle = effectBean?.style?.takeIf {
                    it.styleType != null
                }?.styleType ?: mVideoEditorManager.themeState.transitionStyle?.styleType
                        ?: mVideoEditorManager.themeState.transitionSource?.styleType
                // Highlighted style: the clicked clip's style when it has a type, else the theme's
                // transition style, else its transition source.
                highlightStyle(selectedStyle)
            }

            // The main strip stops scrolling while any of these bars is open.
            mBottomHorizontalScrollView.setScrollable(false)
        } else {
            // hide views
            infoText = null
            mPendingFunType = null
            setSecondaryBottomVisibility(false)
            setupBackItem(false)
            toggleEditMenu(true)
        }
    }
    private lateinit var effectEditLayout: EffectEditLayout
    private var activeTrackIndex = 0


    /**
     * true shows the theme edit menu: the main strip empties and four right slots lead to intro,
     * transitions, outro and music. false hides those slots and shows the theme list again.
     */
    private fun toggleEditMenu(flag: Boolean) {
        if (flag) {
            // The tag must be a ItemHolder, because a plain cast throws on anything else. A
            // holder that matches none of the cases does nothing.
            val click = View.OnClickListener { v ->
                val holder = v.tag as ItemHolder
                when (holder) {
                    bottomBackItem -> {
                        toggleEditMenu(false)
                    }

                    bottomRightItem1 -> {
                        val audioTrack =
                            mVideoEditorManager.themeState.musicTrack
                        showBottomMenu(true, audioTrack, true)
                    }

                    bottomRightItem2 -> {
                        showFunSecondBar(true, 3)
                    }

                    bottomRightItem3 -> {
                        showFunSecondBar(true, 2)
                    }

                    bottomRightItem4 -> {
                        showFunSecondBar(true, 1)
                    }
                }
            }

            // showBottomThemeFun(false) puts the main tabs back, and fillSecondTabs with an empty
            // list then empties both strips, so only the side slots and back item remain.
            showBottomThemeFun(false)
            fillSecondTabs(java.util.ArrayList(), Gravity.START)

            setupBackItem(flag, click)
            val themeState = mVideoEditorManager.themeState
            // Each slot is dimmed when the theme lacks that part (no head style, transition style,
            // tail style or music track), but it stays clickable.
            setupRightBottomTabItem4(
                flag, R.string.video_edit_bottom_theme_item_intro, R.drawable.icon_edit_intro,
                themeState.headStyle != null, click
            )
            setupRightBottomTabItem3(
                flag, R.string.video_edit_bottom_theme_item_cut_to,
                R.drawable.icon_edit_transfer, themeState.transitionStyle != null, click
            )
            setupRightBottomTabItem2(
                flag, R.string.video_edit_bottom_theme_item_outro, R.drawable.icon_edit_outro,
                themeState.tailStyle != null, click
            )

            // The music slot opens the clip menu for the theme's music track in mute form, so its
            // trim item is hidden.
            setupRightBottomTabItem1(
                flag, R.string.video_edit_bottom_theme_item_music, R.drawable.icon_edit_music,
                themeState.musicTrack != null, click
            )
        } else {
            // Hiding only clears the right slots; the theme list then refills the strip and brings
            // back its own back item.
            setupRightBottomTabItem1(false)
            setupRightBottomTabItem2(false)
            setupRightBottomTabItem3(false)
            setupRightBottomTabItem4(false)

            showBottomThemeFun(true)
        }
    }

    /**
     * true builds or reuses the theme list in the main strip; false goes back to the main tabs.
     * Both paths record the result in isMuted.
     */
    private fun showBottomThemeFun(showBottomtabs: Boolean) {
        if (showBottomtabs) {
            val themePlugins = ThemeManager.getThemePlugins()
            val onlineEffects = ThemeManager.getLocalThemeList()
            // Checked items are the placeholders added while online data is still loading.
            val selected = ArrayList<ItemHolder>().also {
                effectItems.forEach { item ->
                    if (item.checked) it.add(item)
                }
            }
            // The items are rebuilt when their count no longer matches the available themes,
            // or when checked items exist while online themes are available
            if (onlineEffects.size + themePlugins.size + 1 != effectItems.size
                || selected.isNotEmpty() && onlineEffects.isNotEmpty()
            ) {
                // Example: 2 plugins and 3 online themes expect 6 items, the default included.
                // While data loads, the list holds the default, the plugins and 3 checked
                // placeholders; once online themes exist, the checked items force a rebuild.
                effectItems.clear()

                // Tapping the item that is already currentTab opens editing for a real theme.
                // Otherwise a plugin applies at once, an online theme downloads first if its file
                // is missing, and the default item (no tag) applies null.
                val itemClick = View.OnClickListener { v ->
                    val holder = v.tag as? ItemHolder ?: return@OnClickListener
                    val data = holder.tag as? OnlineEffect
                    val plugin = holder.tag as? IThemePlugin

                    // A second tap on the selected item opens the theme edit menu, but only for a
                    // real theme; the default item does nothing on a second tap.
                    when (currentTab) {
                        holder -> if (data != null || plugin != null) {
                            toggleEditMenu(true)
                        }

                        else -> if (plugin != null) {
                            refreshSelection(null, plugin)
                            applyTheme(null, plugin)
                        } else if (data != null && !ThemeManager.isLocalFileReady(data)) {
                            val callback = object : OnlineDataSource.DownloadCallback {
                                override fun onStart() {
                                    holder.progressBar?.setMaxProgress(100)
                                    holder.progressBar?.setProgress(0)
                                }

                                override fun onProgress(progress: Int) {
                                    holder.progressText?.text = progress.toString()
                                    holder.progressBar?.setProgress(progress)
                                }

                                override fun onSuccess() {
                                    if (ThemeManager.isLocalFileReady(data)) {
                                        holder.progressContainer?.visibility = View.GONE
                                        holder.downloadView?.visibility = View.GONE
                                        holder.maskView?.visibility = View.GONE

                                        // The finished item moves to activeTrackIndex, the end of
                                        // the ready items. Example: default, plugin A and a
                                        // default online theme X make the index 3; if Z at index 4
                                        // finishes, it moves to 3, the index becomes 4 and the
                                        // order is default, A, X, Z, then the rest.
                                        effectItems.remove(holder)
                                        effectItems.add(activeTrackIndex, holder)
                                        activeTrackIndex++
                                        if (isMuted) {
                                            fillTabs(effectItems, Gravity.START)
                                        }

                                        ToastUtils.show(data.title + " " + getString(R.string.download_finish_tips))

                                        // A downloaded theme is selected and applied at once, as
                                        // if it had been tapped after the download.
                                        refreshSelection(data)
                                        applyTheme(data)
                                    }
                                }

                                // On failure the download icon comes back, with the crown for paid
                                // themes, and the progress and mask hide.
                                override fun onError() {
                                    holder.downloadView?.visibility = View.VISIBLE
                                    if (data.isPaid)
                                        holder.crownView?.visibility = View.VISIBLE
                                    holder.progressContainer?.visibility = View.GONE
                                    holder.maskView?.visibility = View.GONE
                                }
                            }
                            holder.progressContainer?.visibility = View.VISIBLE
                            holder.maskView?.visibility = View.VISIBLE
                            holder.downloadView?.visibility = View.GONE

                            ThemeManager.downloadResource(data, callback)
                        } else {
                            // A theme whose file is ready, or the default item with no tag, is
                            // selected and applied directly; the default passes null and clears
                            // the theme.
                            refreshSelection(data)
                            applyTheme(data)
                        }
                    }
                }

                val itemWidth = ResourceUtils.getDimension(R.dimen.video_edit_bottom_theme_item_width).toInt()
                val itemHeight = ResourceUtils.getDimension(R.dimen.video_edit_bottom_theme_item_height).toInt()
                val itemMargin = ResourceUtils.getDimension(R.dimen.video_edit_bottom_theme_item_margin).toInt()

                // Every theme item gets the same fixed size and margins, bold text and the shared
                // itemClick listener; callers set the tag and icon.
                fun createItem(): ItemHolder {
                    val holder: ItemHolder =
                        ItemHolder.createFromLayout(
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

                // activeTrackIndex counts the ready items at the front: the default item, each
                // plugin and each online theme marked isDefault. Downloads insert at this
                // position.
                activeTrackIndex = 1
                // Default theme
                val defaultItem = createItem()
                defaultItem.textView?.visibility = View.VISIBLE
                defaultItem.setImageResource(R.drawable.icon_edit_size_original)
                defaultItem.setScaleType(ImageView.ScaleType.CENTER_INSIDE)

                // The default item shows the original-size icon, a no-theme background and no edit
                // layout; its null tag is what makes applyTheme clear the theme.
                defaultItem.setImageBackgroundResource(R.drawable.shape_main_theme_select_none)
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
                    val placeColor = resources.getColor(R.color.video_edit_bottom_placeholder_background_color)
                    val originalDrawable = resources.getDrawable(R.drawable.icon_edit_theme)
                    // place holder
                    for (idx in 0..2) {
                        val item = createItem()
                        // The icon is mutated before tinting so the color filter does not change
                        // the same drawable where it is used elsewhere.
                        val d1 = originalDrawable.mutate()
                        d1.setColorFilter(placeColor, PorterDuff.Mode.SRC_IN)

                        item.setImageDrawable(d1)
                        item.setScaleType(ImageView.ScaleType.CENTER_INSIDE)
                        item.setImageBackgroundColor(placeColor)
                        item.tag = null
                        // checked marks these items as placeholders: refreshSelection skips them
                        // and the rebuild check above replaces them once online themes exist.
                        // Their click listener is removed.
                        item.checked = true

                        item.setOnClickListener(null)
                        item.setImageBackgroundResource(null)
                        item.rootView?.findViewById<ViewGroup>(R.id.edit_layout)?.visibility=View.GONE
                        effectItems.add(item)
                    }
                } else {
                    onlineEffects.forEach { effect ->
                        val item = createItem()
                        item.tag = effect

                        // Themes flagged isDefault count as ready items, so downloads are inserted
                        // after them.
                        if (effect.isDefault) activeTrackIndex++
                        ImageLoader.load(effect.iconUrl, R.drawable.icon_album_default, item.imageView)
                        // The download icon and mask show until the theme's local file is ready.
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

            // With init true only the fallback runs, so the default item is framed only when no
            // currentTab is set yet.
            refreshSelection(init = true)
            // The back item keeps the activity as its listener, so back returns to the main tabs.
            setupBackItem(showBottomtabs)
            fillTabs(effectItems, Gravity.START)

        } else {
            createMainTabItems()
        }
        // Recorded after the strip changes, so onLoaded and a finished download know whether to
        // refill it.
        isMuted = showBottomtabs
    }

    private var mRootLayout: RelativeLayout? = null

    private var mCloseIcon: ImageView? = null
    private var mMusicTabHolder: ItemHolder? = null

    private var mMusicItemHoldersSize = 0

    private var mMusicItemHolders: ArrayList<ItemHolder> = ArrayList()

    private var mBottomFunTabLayout: LinearLayout? = null
    private var mFontAlignLeftTabHolder: ItemHolder? = null
    private var mBottomFunScrollView: IndicativeHorizontalScrollView? = null
    /**
     * Fills the strip with the music list: a local-music tab first, then audio styles, collected
     * songs and online songs. replace makes a pick replace replaceTrack, and endOfSong sends picks
     * to processSelectedSongResults for the theme's track instead of addOrReplaceSong.
     */
    private fun showBottomMusicList(
        show: Boolean,
        replace: Boolean = false,
        replaceTrack: MusicClip? = null, endOfSong: Boolean = false
    ) {
        if (show) {
            // This listener serves only the local-music tab and the back item, told apart by their
            // root view ids.
            val mOnThemeItemClickListener = View.OnClickListener { v ->
                val tag = v.id
                // The local tab stops the clip preview and opens LocalMusicActivity with request
                // 10002; onActivityResult reads the replace id back from the result's extra_info
                // bundle.
                if (mMusicTabHolder?.getRootViewId() == tag) {
                    updatePlayButton(false, replaceTrack)
                    var bundle: Bundle? = null
                    if (replace && replaceTrack != null) {
                        bundle = Bundle()
                        bundle!!.putInt("replace_effect_id", replaceTrack.id)
                    }
                    LocalMusicActivity.start(this, 10002, bundle)
                } else if (bottomBackItem?.getRootViewId() == tag) {
                    // In replace mode, back returns to the clip menu unless the track is animated
                    // or endOfSong is set, in which case the list closes to the main tabs; outside
                    // replace mode back also closes to the main tabs.
                    if (replace) {
                        if (replaceTrack != null && replaceTrack.animated || endOfSong) {
                            showBottomMusicList(false)
                        } else {
                            showBottomMenu(true, replaceTrack, endOfSong)
                        }
                    } else {
                        showBottomMusicList(false)
                    }
                }
            }
            // Rebound on each show because the listener captures this call's replace, replaceTrack
            // and endOfSong values.
            mMusicTabHolder?.setOnClickListener(mOnThemeItemClickListener)
            val textStateColor = ResourcesCompat.getColor(
                resources,
                R.color.video_edit_bottom_online_music_text_color, null
            )
            val w = ResourceUtils.getDimension(R.dimen.video_edit_bottom_item_music_online_width).toInt()
            val margin = ResourceUtils.getDimension(R.dimen.video_edit_bottom_item_music_online_margin).toInt()
            val typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            // Each music item is a square of the online-item width with bold text in the online
            // text color; callers set its tag, text, icon and listener.
            val factory = {
                val holder =
                    ItemHolder.createFromLayout(
                        this,
                        R.layout.edit_bottom_item_music_online_view,
                        listener = null
                    )
                holder.textView?.setTextColor(textStateColor)
                holder.textView?.typeface = typeface
                val params = LinearLayout.LayoutParams(w, w)
                params.gravity = Gravity.CENTER
                params.leftMargin = margin
                params.rightMargin = margin
                holder.rootView?.layoutParams = params
                holder
            }

            val mThemeDescStringRes: Int = R.string.video_edit_bottom_item_music_local

            // The holder's tag tells the item type: a path String for collected songs, an
            // AudioStyle, or an OnlineEffect for online songs.
            val mOnThemeItemDataClickListener = View.OnClickListener { view ->
                val holder = view.tag as ItemHolder
                val clickItem = holder.tag
                if (clickItem is String) {
                    val songInfo =
                        SongInfo.CREATOR.createFromFile(clickItem)
                    // At the end of a song the choice is applied directly with its file path.
                    // Otherwise it is added, or replaces the track whose id is replaceTrack's.
                    if (endOfSong) {
                        processSelectedSongResults(
                            songInfo,
                            clickItem
                        )
                    } else {
                        addOrReplaceSong(songInfo, replaceTrack?.id)
                    }
                } else if (clickItem is AudioStyle) {
                    val path = clickItem.cachePath
                    if (path != null) {
                        val songInfo = SongInfo.CREATOR.createFromFile(path)
                        if (endOfSong) {
                            processSelectedSongResults(
                                songInfo,
                                path
                            )
                        } else {
                            addOrReplaceSong(songInfo, replaceTrack?.id)
                        }
                    }
                } else if (clickItem is OnlineEffect) {
                    val songItem = clickItem
                    // Built-in online songs need no download; isPaid is passed on as isAutoPlay,
                    // which addOrReplaceSong stores on the clip as highlighted.
                    if (MusicManager.isBuiltIn(songItem)) {
                        val songInfo = MusicManager.toSongInfo(songItem)
                        if (endOfSong) {
                            val path = MusicManager.getSongPath(songItem)
                            processSelectedSongResults(
                                songInfo,
                                path
                            )
                        } else {
                            addOrReplaceSong(
                                songInfo,
                                replaceTrack?.id,
                                isAutoPlay = songItem.isPaid
                            )
                        }
                    } else if (songItem.isDownloaded()) {
                        if (MusicManager.hasLocalFile(songItem)) {
                            val songInfo = MusicManager.toSongInfo(songItem)
                            if (endOfSong) {
                                val path = MusicManager.getSongPath(songItem)
                                processSelectedSongResults(
                                    songInfo,
                                    path
                                )
                            } else {
                                addOrReplaceSong(
                                    songInfo,
                                    replaceTrack?.id,
                                    isAutoPlay = songItem.isPaid
                                )
                            }
                        } else {
                            ToastUtils.show(getString(R.string.download_error_tips))
                        }
                    } else {
                        // A song not yet downloaded starts its download; the item shows progress
                        // and hides its icon and crown until a callback reports the result.
                        holder.progressContainer?.visibility = View.VISIBLE
                        holder.maskView?.visibility = View.VISIBLE
                        holder.crownView?.visibility = View.GONE
                        holder.imageView?.visibility = View.GONE
                        MusicManager.download(
                            songItem, object : OnlineDataSource.DownloadCallback {

                                override fun onStart() {
                                    holder.progressBar?.setMaxProgress(100)
                                    holder.progressBar?.setProgress(0)
                                }

                                override fun onSuccess() {
                                    if (MusicManager.hasLocalFile(
                                            songItem
                                        )
                                    ) {
                                        holder.progressContainer?.visibility = View.GONE
                                        holder.imageView?.visibility = View.GONE
                                        holder.maskView?.visibility = View.GONE
                                        holder.crownView?.visibility = View.VISIBLE
                                        // Moves the finished item to position
                                        // mMusicItemHoldersSize, the end of the ready items, and
                                        // then grows that boundary by one. For example, a holder at
                                        // index 8 with a boundary of 5 is swapped into index 5, and
                                        // the boundary becomes 6.
                                        val index =
                                            (mMusicItemHolders as ArrayList<ItemHolder>).indexOf(
                                                holder
                                            )
                                        val size = mMusicItemHoldersSize
                                        Collections.swap(mMusicItemHolders, index, size)
                                        mMusicItemHoldersSize += 1
                                        // The strip is refilled only while the music list is still
                                        // showing.
                                        if (mIsLoadingSong) {
                                            fillTabs(
                                                mMusicItemHolders,
                                                Gravity.START
                                            )
                                        }
                                        ToastUtils.show(
                                            songItem.title + " " + getString(R.string.download_finish_tips)
                                        )
                                    } else {
                                        ToastUtils.show(getString(R.string.download_error_tips))
                                    }
                                }

                                override fun onProgress(progress: Int) {
                                    holder.progressText?.text = progress.toString()
                                    holder.progressBar?.setProgress(progress)
                                }

                                // On failure the icon comes back, with the crown for paid songs,
                                // and the progress and mask hide.
                                override fun onError() {
                                    holder.imageView?.visibility = View.VISIBLE
                                    if (songItem.isPaid) {
                                        holder.crownView?.visibility = View.VISIBLE
                                    }
                                    holder.progressContainer?.visibility = View.GONE
                                    holder.maskView?.visibility = View.GONE
                                }
                            })
                    }
                }
            }
            // 歌曲数量变化时重建列表，否则只重新绑定点击事件
            val size = 1 + ThemeManager.getAudioStyles().size +
                MusicManager.collectedSongs().size + MusicManager.onlineSongs().size
            // Example: the local tab, 2 audio styles, 1 collected song and 5 online songs make 9;
            // the list is rebuilt only when the item count differs from this, otherwise the
            // existing holders just get the new data listener.
            if (mMusicItemHolders.size != size) {
                mMusicItemHolders.clear()
                // The local tab is always item 0 and uses mOnThemeItemClickListener, so the rebind
                // loop below skips index 0.
                mMusicTabHolder = ItemHolder.createFromLayout(
                    this,
                    R.layout.edit_bottom_item_view, mThemeDescStringRes, R.drawable.icon_edit_music_local,
                    mOnThemeItemClickListener
                )
                mMusicItemHolders.add(mMusicTabHolder!!)
                for (theme in ThemeManager.getAudioStyles()) {
                    val holder = factory()
                    holder.tag = theme
                    holder.setText(theme.name ?: "")
                    holder.setImageResource(R.drawable.icon_album_default)
                    ImageLoader.load(
                        theme.smallImgCachePath,
                        holder.imageView
                    )
                    holder.setOnClickListener(mOnThemeItemDataClickListener)
                    mMusicItemHolders.add(holder)
                }
                val collectedMusicItems = MusicManager.collectedSongs()
                for (song in collectedMusicItems) {
                    val holder = factory()
                    holder.setText(song.name ?: "")
                    val bitmap =
                        BitmapUtils.decodeBitmap(
                            song.cover
                        )
                    bitmap?.let {
                        holder.setImageBitmap(bitmap)
                    }
                    // The holder tag records the item type: a path String for collected songs, an
                    // AudioStyle or a OnlineEffect. The data listener branches on this type.
                    holder.tag = song.path
                    holder.setOnClickListener(mOnThemeItemDataClickListener)
                    mMusicItemHolders.add(holder)
                }
                // Built-in and downloaded online songs form the first group and undownloaded ones
                // the second, so ready songs come first in the list.
                val groupWatermark =
                    ArrayList<ItemHolder>()
                val groupNoWatermark =
                    ArrayList<ItemHolder>()
                MusicManager.onlineSongs().forEach {
                    val onlineSong = it.value
                    val holder = factory()
                    holder.setText(onlineSong.title ?: "")
                    holder.tag = onlineSong
                    holder.setOnClickListener(mOnThemeItemDataClickListener)
                    holder.maskView?.visibility = View.GONE
                    if (onlineSong.isPaid) {
                        holder.crownView?.visibility = View.VISIBLE
                    } else {
                        holder.crownView?.visibility = View.GONE
                    }
                    // Built-in songs take their cover from the local cover file; downloaded ones
                    // do too when the file exists, else the cover URL is loaded.
                    if (MusicManager.isBuiltIn(
                            onlineSong
                        )
                    ) {
                        val bitmap =
                            BitmapFactory.decodeFile(
                                MusicManager.getCoverPath(
                                    onlineSong
                                )
                            )
                        bitmap?.let {
                            holder.setImageBitmap(bitmap)
                        }
                        groupWatermark.add(holder)
                    } else {
                        if (onlineSong.isDownloaded()) {
                            if (MusicManager.hasLocalFile(
                                    onlineSong
                                )
                            ) {
                                val bitmap =
                                    BitmapFactory.decodeFile(
                                        MusicManager.getCoverPath(
                                            onlineSong
                                        )
                                    )
                                bitmap?.let {
                                    holder.setImageBitmap(bitmap)
                                }
                            } else {
                                ImageLoader.load(
                                    onlineSong.coverUrl,
                                    R.drawable.icon_album_default, holder.imageView
                                )
                            }
                            groupWatermark.add(holder)
                        } else {
                            holder.imageView?.visibility = View.VISIBLE
                            holder.maskView?.visibility = View.VISIBLE
                            ImageLoader.load(
                                onlineSong.coverUrl,
                                R.drawable.icon_album_default, holder.imageView
                            )
                            groupNoWatermark.add(holder)
                        }
                    }
                }
                mMusicItemHolders.addAll(groupWatermark)
                // The count taken before the undownloaded group is added marks where the ready
                // items end. Example: 1 + 2 + 1 + 3 ready songs give 7, and 2 undownloaded songs
                // follow at indexes 7 and 8.
                mMusicItemHoldersSize = mMusicItemHolders.size
                mMusicItemHolders.addAll(groupNoWatermark)
            } else {
                // Index 0 is the local tab, which keeps its own listener; every other holder gets
                // the listener of this call.
                var idx = 0
                mMusicItemHolders?.forEach {
                    if (idx > 0) {
                        it.setOnClickListener(mOnThemeItemDataClickListener)
                    }
                    idx++
                }
            }
            setupBackItem(show, mOnThemeItemClickListener)
            fillTabs(mMusicItemHolders, Gravity.START)
        } else {
            createMainTabItems()
        }
        // Read by the download callback, which refills the strip only while this list is showing.
        mIsLoadingSong = show
    }

    /** Whether the music list is shown. */
    private var mIsLoadingSong = false
    private var musicInfoLayout: RelativeLayout? = null
    private var deleteItem: ItemHolder? = null

    private var volumePanel: ViewGroup? = null
    private var originalVolumeSeekBar: CircleSeekBar? = null
    private var soundtrackSeekBar: CircleSeekBar? = null
    private var originalLabel: TextView? = null
    private var soundtrackLabel: TextView? = null

    private var musicPlayButton: ImageView? = null
    private var closeIcon: ImageView? = null

    private var gestureLayout: CustomGestureFrameLayout? = null
    /**
     * True while the volume panel is open; applyAction reopens it after a volume undo or redo so
     * the bars show the restored values.
     */
    private var volumeBarShown: Boolean = false

    /**
     * Shows the menu for one music clip: replace, volume, trim and delete. mute marks the theme's
     * track: trim is hidden and closing leads back to the theme edit menu instead of the main
     * tabs.
     */
    private fun showBottomMenu(show: Boolean, currentEffect: MusicClip?, mute: Boolean = false) {

        if (show) {
            // Every menu item shares this listener, which tells them apart by their root view ids
            // and captures this call's clip and mute flag.
            val listener = object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val id = v?.id
                    when (id) {
                        bottomBackItem?.getRootViewId() -> {
                            showBottomMenu(false, currentEffect, mute)
                        }
                        musicItem?.getRootViewId() -> {
                            showBottomMusicList(true, true, currentEffect, mute)
                        }
                        volumeItem?.getRootViewId() -> {
                            showVolumeBar(true, currentEffect, mute)
                        }
                        trimItem?.getRootViewId() -> {
                            showTrimBar(true, currentEffect)
                        }
                        // Delete removes the clip at once, without a confirm dialog, then closes
                        // the menu and opens the music list in add mode.
                        deleteItem?.getRootViewId() -> {
                            if (currentEffect != null) {
                                deleteEffect(currentEffect as EditBean)
                                showBottomMenu(false, null, mute)
                                showBottomMusicList(true, false, null, mute)
                            }
                        }
                    }
                }
            }
            // The menu items are created once and reused afterwards
            if (bottomItems.isEmpty()) {
                musicItem = ItemHolder.createFromLayout(
                        this,
                        R.layout.edit_bottom_item_view,
                        R.string.video_edit_bottom_item_music,
                        R.drawable.icon_edit_music,
                        listener)
                volumeItem = ItemHolder.createFromLayout(
                        this,
                        R.layout.edit_bottom_item_view,
                        R.string.video_edit_bottom_item_music_volume,
                        R.drawable.icon_edit_music_volume,
                        listener)
                trimItem = ItemHolder.createFromLayout(
                        this,
                        R.layout.edit_bottom_item_view,
                        R.string.video_edit_bottom_item_trim,
                        R.drawable.icon_edit_trim,
                        listener)
                deleteItem = ItemHolder.createFromLayout(
                        this,
                        R.layout.edit_bottom_item_view,
                        R.string.video_edit_bottom_item_del,
                        R.drawable.icon_edit_del,
                        listener)

                bottomItems.add(musicItem!!)
                bottomItems.add(volumeItem!!)
                bottomItems.add(trimItem!!)
                bottomItems.add(deleteItem!!)
            }

            // The trimItem item is hidden for muted clips, so only the other three items show.
            if (mute) {
                trimItem?.setVisibility(View.GONE)
            } else {
                trimItem?.setVisibility(View.VISIBLE)
            }

            // The items are reused, so each show rebinds them to the listener of the current clip.
            musicItem?.setOnClickListener(listener)
            volumeItem?.setOnClickListener(listener)
            trimItem?.setOnClickListener(listener)
            deleteItem?.setOnClickListener(listener)

            setupBackItem(show, listener)
            fillTabs(bottomItems, Gravity.START)
            // The second row shows the clip's title and time under the menu.
            showMusicInfo(true, currentEffect)

        } else {
            // Closing hides the info row and stops the clip's preview before returning to the
            // previous menu.
            showMusicInfo(false, currentEffect)
            if (mute) {
                toggleEditMenu(true)
            } else {
                createMainTabItems()
            }
        }

        bottomMenuShown = show
    }



    /**
     * Plays or pauses one music clip's preview. forcePlay true or false sets the state; with null
     * the state toggles. Example: with null and the clip's player playing, playFlag is false and
     * the clip pauses; with no clip, playFlag is true but nothing plays.
     */
    private fun updatePlayButton(forcePlay: Boolean?, currentEffect: MusicClip?) {
        // Without an explicit request the button toggles the current playing state
        val playFlag = if (forcePlay != null) forcePlay else if (currentEffect != null) {
            val player = currentEffect.player
            !(player != null && player.isPlaying())
        } else {
            true
        }
        // Playing starts from the clip's dstStartTime; only this path makes the clip the
        // currentAudioBean, which onPause, finish and deleteEffect later pause.
        if (playFlag) {
            currentEffect?.applyAtTime(currentEffect.timeRange.dstStartTime, null, true)
            musicPlayButton?.setImageResource(R.drawable.icon_edit_music_index_pause)
            currentAudioBean = currentEffect
        } else {
            currentEffect?.pausePlayback(null)
            musicPlayButton?.setImageResource(R.drawable.icon_edit_music_index_play)
        }
    }

    /**
     * Builds a one-line info row in the second row with the clip's play button, title and time;
     * without a clip, show does nothing beyond emptying the row.
     */
    private fun showMusicInfo(show: Boolean, currentEffect: MusicClip?) {
        mBottomFunSecondLayout.removeAllViews()
        if (show) {
            if (currentEffect != null) {
                // The row is shown at 70 dp first and then set to 40 dp below, because
                // setSecondaryBottomVisibility resets the height.
                setSecondaryBottomVisibility(true)

                var infoLayout = musicInfoLayout
                if (infoLayout == null) {
                    infoLayout = layoutInflater.inflate(R.layout.layout_music_info, null) as RelativeLayout
                    musicInfoLayout = infoLayout
                }

                infoLayout.visibility = View.VISIBLE
                // The play button is kept in musicPlayButton so updatePlayButton can switch its
                // icon from anywhere.
                val playButton = (infoLayout.findViewById<View>(R.id.play_and_pause) as ImageView).apply {
                    musicPlayButton = this
                }
                val titleText = infoLayout.findViewById<View>(R.id.title) as TextView
                val currentTimeText = infoLayout.findViewById<View>(R.id.time) as TextView

                currentEffect.player?.addListener(object : MusicPlayer.PlayerListener {

                    override fun onPrepared() {
                    }

                    // When the clip's preview ends, the play button goes back to its play icon.
                    override fun onCompletion() {
                        updatePlayButton(false, currentEffect)
                    }

                    override fun onError(err: String) {
                    }

                    override fun onProgress(progress: Int) {
                        currentTimeText.text = MediaUtils.TimeFormatter.format(progress)
                    }
                })

                // Taps on the button, title or time all toggle the clip's preview.
                val clickListener = View.OnClickListener {
                    when (it.id) {
                        R.id.play_and_pause -> {
                            updatePlayButton(null, currentEffect)
                        }
                    }
                }

                playButton.setOnClickListener(clickListener)
                titleText.setOnClickListener(clickListener)
                currentTimeText.setOnClickListener(clickListener)

                titleText.text = currentEffect.songName
                // The time text starts at the clip's full duration and follows the player's
                // progress once it plays.
                currentTimeText.text = MediaUtils.TimeFormatter.format(currentEffect.duration)
                mBottomBarSecondContainer.layoutParams = mBottomBarSecondContainer.layoutParams.apply {
                    height = DisplayUtils.dpToPx(40f)
                }

                infoLayout.tag = currentEffect
                mBottomFunSecondLayout.addView(infoLayout, LinearLayout.LayoutParams(DisplayUtils.getScreenWidth(), LinearLayout.LayoutParams.MATCH_PARENT))
            }
        } else {
            // Hiding also pauses the clip, so its preview never runs with the row closed.
            setSecondaryBottomVisibility(false)
            musicInfoLayout?.visibility = View.GONE
            updatePlayButton(false, currentEffect)
        }
    }

    /**
     * Shows two bars: the original video audio and the clip's soundtrack. Closing returns to the
     * clip menu.
     */
    private fun showVolumeBar(show: Boolean, currentEffect: MusicClip?, mute: Boolean = false) {
        if (show) {
            // One object acts as both the back listener and the seek bar listener.
            val seekBarChangeListener = object : View.OnClickListener, NumSeekBarListener {
                // Volume at the start of the drag, kept for the undo action
                private var oldVolumeValue: Int? = null

                // Back calls showVolumeBar(false), which reopens the clip menu.
                override fun onClick(v: View?) {
                    val id = v?.id
                    when (id) {
                        bottomBackItem?.getRootViewId() -> {
                            showVolumeBar(false, currentEffect, mute)
                        }
                    }
                }

                override fun onProgressChanged(seekBar: CustomNumSeekBar, progress: Int, fromUser: Boolean) {
                    // The original bar drives the editor's video volume; the soundtrack bar drives
                    // this clip's volume.
                    if (seekBar == originalVolumeSeekBar) {
                        originalVolume = progress
                        mVideoEditorManager.setVideoVolume(
                                progress,
                                mCustomGestureFrameLayout
                        )
                    } else if (seekBar == soundtrackSeekBar) {
                        soundtrackVolume = progress
                        currentEffect?.volume = progress
                    }
                }

                // The value at the start of a drag is saved, so the action on release can carry
                // both old and new volume.
                override fun onStartTrackingTouch(seekBar: CustomNumSeekBar) {
                    if (seekBar == originalVolumeSeekBar) {
                        oldVolumeValue = mVideoEditorManager.videoVolume
                    } else if (seekBar == soundtrackSeekBar && currentEffect != null) {
                        oldVolumeValue = currentEffect.volume
                    }
                }

                override fun onStopTrackingTouch(seekBar: CustomNumSeekBar) {
                    // Both bars record a two-slot action: slot 0 holds the video volume, slot 1
                    // the clip volume, and the unused slot is null.
                    val action = ListAction(currentEffect)
                    action.type = ActionType.TYPE_VOLUME_CHANGE

                    if (seekBar == originalVolumeSeekBar) {
                        action.newValues = arrayListOf(originalVolume, null)
                        action.oldValues = arrayListOf(oldVolumeValue, null)
                    } else if (seekBar == soundtrackSeekBar) {
                        action.newValues = arrayListOf(null, currentEffect?.volume)
                        action.oldValues = arrayListOf(null, oldVolumeValue)
                    }
                    // applyAction reads the two slots back in the same order: slot 0 sets the
                    // video volume, slot 1 the clip volume, and a null slot is skipped.
                    onAction(action)
                }
            }

            // The panel is built once; its bars are given a listener only when it is first
            // inflated.
            if (volumePanel == null) {
                val group = layoutInflater.inflate(R.layout.layout_music_volume, null) as ViewGroup
                volumePanel = group
                originalVolumeSeekBar = group.findViewById<CircleSeekBar>(R.id.seekbar_original)
                soundtrackSeekBar = group.findViewById<CircleSeekBar>(R.id.seekbar_soundtrack)
                originalVolumeSeekBar?.setOnSeekBarChangeListener(seekBarChangeListener)
                soundtrackSeekBar?.setOnSeekBarChangeListener(seekBarChangeListener)
                val originalText = group.findViewById<TextView>(R.id.textview_original)
                val soundtrackText = group.findViewById<TextView>(R.id.textview_soundtrack)

                originalLabel = originalText
                soundtrackLabel = soundtrackText

                // Example: screen 1080px, margin 24px gives 1080 - 48 - 0 = 1032px wide.
                val baseMargin = ResourceUtils.getDimension(R.dimen.video_edit_bottom_text_font_opacity_margin) * 2
                val totalWidth = DisplayUtils.getScreenWidth() - baseMargin - sideMargin
                group.layoutParams = LinearLayout.LayoutParams(totalWidth.toInt(), LinearLayout.LayoutParams.WRAP_CONTENT)
            }

            // The bars start at the controller's video volume and the clip's volume; without a
            // clip the soundtrack bar shows 128.
            originalVolumeSeekBar?.setProgress(mVideoEditorManager.videoVolume)
            soundtrackSeekBar?.setProgress(currentEffect?.volume ?: 128)
            setupBackItem(show, seekBarChangeListener)
            fillView(arrayListOf(volumePanel!!), Gravity.CENTER)
            // The strip stops scrolling while a bar is dragged.
            mBottomHorizontalScrollView.setScrollable(false)
        } else {
            showBottomMenu(true, currentEffect, mute)
        }
        volumeBarShown = show
    }

    /**
     * Shows a trim view for a music clip under its info row. Back leads to the clip menu through
     * showVolumeBar(false).
     */
    private fun showTrimBar(show: Boolean, currentEffect: MusicClip? = null, mute: Boolean = false) {
        if (show) {
            val trimListener = object : View.OnClickListener, SoundTrimView.TrimChangeListener {
                override fun onClick(v: View?) {
                    val id = v?.id
                    when (id) {
                        bottomBackItem?.getRootViewId() -> {
                            showVolumeBar(false, currentEffect, mute)
                        }
                    }
                }

                // The strip stops scrolling while a trim handle is dragged and scrolls again when
                // the drag ends.
                override fun onTrimStart(left: Boolean, right: Boolean) {
                    mBottomHorizontalScrollView.setScrollable(false)
                }

                override fun onTrimEnd(left: Boolean, right: Boolean) {
                    mBottomHorizontalScrollView.setScrollable(true)
                }

                // Example with offset 500: a left trim adds 500 to srcStartTime and takes 500 from
                // dstEndTime, so the clip starts 500 ms later in the song and ends 500 ms earlier
                // on the timeline. A right trim adds 500 to both srcEndTime and dstEndTime.
                override fun onTrimChanged(left: Boolean, right: Boolean, offset: Long) {
                    if (currentEffect != null) {
                        if (left) {
                            currentEffect.timeRange.srcStartTime += offset
                            currentEffect.timeRange.dstEndTime -= offset
                        } else if (right) {
                            currentEffect.timeRange.srcEndTime += offset
                            currentEffect.timeRange.dstEndTime += offset
                        }
                        updateViews()
                        soundTrimView?.setArrowColor(
                                ResourceUtils.getColor(R.color.white))
                    }
                }
            }

            // The trim view is created once with a 13500 duration; with a clip, its anchor
            // replaces that duration and its source range sets the handles.
            val trimView = (soundTrimView ?: SoundTrimView(this).apply {
                soundTrimView = this
                setDuration(13500L)
            }).apply {
                setArrowColor(ResourceUtils.getColor(R.color.white))
                setOnTimeChangeListener(trimListener)
                if (currentEffect != null) {
                    setDuration(currentEffect.anchor)
                    setStartTime(currentEffect.timeRange.srcStartTime)
                    setEndTime(currentEffect.timeRange.srcEndTime)
                }
            }

            // The back item gets the trim listener, whose onClick leaves trim through
            // showVolumeBar(false).
            setupBackItem(show, trimListener)
            fillView(arrayListOf(trimView), Gravity.START)
            showMusicInfo(true, currentEffect)
        } else {
            showBottomMenu(true, currentEffect, mute)
        }
    }
    private var fontColorItem: ItemHolder? = null
    private var layoutPanel: ItemHolder? = null
    private var overlayPanel: ItemHolder? = null
    private var primaryTabs = ArrayList<ItemHolder>()
    private var secondaryTabs = ArrayList<ItemHolder>()
    private var auxiliaryTabs = ArrayList<ItemHolder>()
    private var overflowTabs = ArrayList<ItemHolder>()
    private var selectedRatioTab: ItemHolder? = null

    /**
     * With a tab, its icon is tinted with mainColorTone and the old tab's tint is cleared; a
     * second call with the same tab does nothing. With no tab, the ratio tabs resync from the
     * preview, but only while the frame and crop panel is open.
     */
    private fun setSelectedRatioTab(tab: ItemHolder? = null) {
        if (tab != null) {
            if (tab == selectedRatioTab) return
            selectedRatioTab?.imageView?.clearColorFilter()

            tab.imageView?.setColorFilter(mainColorTone)
            selectedRatioTab = tab
        } else {
            if (frameCropShown) {
                refreshRatioTabs()
            }
        }
    }

    /**
     * Shows the frame and crop panel: two left slots choose ratio type 0 (frame) or 1 (crop), and
     * the second row lists aspect ratios.
     */
    private fun setFrameCropVisible(show: Boolean) {
        // The tab list is rebuilt on every call, so on hide it stays empty and refreshRatioTabs
        // finds no frame or crop tab.
        frameCropTabs.clear()

        if (show) {
            val onClickListener = View.OnClickListener {
                val tab = it.tag as ItemHolder
                if (tab == bottomBackItem) {
                    setFrameCropVisible(false)
                } else if (tab == bottomTabItem1) {
                    // Frame sets ratio type 0 and crop type 1 on the preview; refreshRatioTabs
                    // then moves the highlight to the tab whose tag equals the new type.
                    mCustomGestureFrameLayout.updateRatio(0)
                    refreshRatioTabs()
                } else if (tab == bottomTabItem2) {
                    mCustomGestureFrameLayout.updateRatio(1)
                    refreshRatioTabs()
                }
            }
            // The tags are set after these calls because setupBottomTabItem1 and
            // setupBottomTabItem2 clear the holder tag.
            val frameTab = setupBottomTabItem1(show, R.string.video_edit_bottom_item_frame, R.drawable.icon_edit_size_format, listener = onClickListener)
            val cropTab = setupBottomTabItem2(show, R.string.video_edit_bottom_item_crop, R.drawable.icon_edit_size_crop, listener = onClickListener)

            frameTab.tag = 0
            cropTab.tag = 1
            frameCropTabs.add(frameTab)
            frameCropTabs.add(cropTab)

            setupBackItem(true, onClickListener)

            // setRatioPanelVisible fills the second row with fillSecondTabs, which also empties
            // the main strip, leaving only the frame and crop slots and the back item in the
            // bottom row.
            setRatioPanelVisible(true)
            // refreshRatioTabs runs here only while selectedTab, the sticker strip's highlighted
            // tab, is null.
            if (selectedTab == null) {
                refreshRatioTabs()
            }
        } else {
            // Hiding removes the ratio row and the two slots before the main tabs return.
            setRatioPanelVisible(false)

            setupBottomTabItem1(false)
            setupBottomTabItem2(false)

            createMainTabItems()
        }

        frameCropShown = show
    }

    private fun setRatioPanelVisible(show: Boolean, onClickListener: View.OnClickListener? = null) {
        // ratioPanelShown is set to show at the end of this method, so asking for the state already in
        // place returns without touching the second row.
        if (ratioPanelShown == show) return

        mBottomFunSecondLayout.removeAllViews()

        // The second row shows or hides with the panel; its views were removed just above in both
        // cases.
        setSecondaryBottomVisibility(show)
        if (show) {
            if (ratioTabs.isEmpty()) {
                // A ratio tap keeps the preview's current ratio type (frame or crop) and only
                // changes the aspect ratio.
                val listener = View.OnClickListener {
                    if (it.tag !is ItemHolder) return@OnClickListener
                    val tab = it.tag as ItemHolder
                    val ratio = tab.tag as AspectRatio

                    selectedRatio = ratio
                    mCustomGestureFrameLayout.updateRatio(mCustomGestureFrameLayout.ratioType, ratio)
                    setSelectedRatioTab(tab)
                }

                // Ratio tabs are built once from AspectRatio.all(); the one matching the preview's
                // ratio is selected as it is built.
                AspectRatio.all().forEach { r ->
                    val holder = ItemHolder.createFromLayout(this,
                            R.layout.edit_bottom_item_view, null, r.iconRes, listener)
                    holder.setText(r.title)
                    if (AspectRatio.isSameRatio(mCustomGestureFrameLayout.ratio, r)) {
                        setSelectedRatioTab(holder)
                    }

                    holder.tag = r
                    ratioTabs.add(holder)
                }
            }

            fillSecondTabs(ratioTabs, gravity = Gravity.LEFT)
        }

        ratioPanelShown = show
    }

    private var fontTabList = ArrayList<ItemHolder>()
    private var fontBackgroundButton: ItemHolder? = null

    /**
     * Maps the text clip's background mode to its icon (0, 1, 2); with no text clip selected, the
     * first icon is shown.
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

    /**
     * Shows the text tools: edit, font, color, opacity, align, background and delete. Hiding
     * returns to the main tabs.
     */
    private fun setFontPanelVisible(show: Boolean) {
        if (show) {
            // The listener tells the tools apart by root view id and acts on the text clip the
            // preview has selected.
            val onClickListener = View.OnClickListener tag@{ v ->
                val id = v.id
                if (id == fontEditTab?.getRootViewId()) {
                    mCustomGestureFrameLayout.startEditText()
                    return@tag
                }

                if (id == fontFaceItem?.getRootViewId()) {
                    fillFontList(true)
                    return@tag
                }

                if (id == fontColorItem?.getRootViewId()) {
                    fillColorPalette(true)
                    return@tag
                }

                if (id == fontBackgroundButton?.getRootViewId()) {
                    val textClip = mCustomGestureFrameLayout.currentEditorBean as? TextClip
                    if (textClip != null) {
                        // Example: mode 2 matches no branch and becomes 0, so the modes run 0, 1,
                        // 2, 0. The change is recorded so undo restores the old mode.
                        val oldMode = textClip.backgroundMode
                        // Background style cycles 0 -> 1 -> 2 -> 0.
                        var newMode: Int = 0
                        when (textClip.backgroundMode) {
                            0 -> newMode = 1
                            1 -> newMode = 2
                        }

                        textClip.backgroundMode = newMode
                        val action = PropertyAction(textClip)
                        action.type = ActionType.TYPE_TEXT_BACKGROUND
                        action.oldValue = oldMode
                        action.newValue = newMode
                        this.onAction(action)

                        mCustomGestureFrameLayout.refreshEditorBean(textClip)
                    }
                    updateFontBackgroundIcon()

                    return@tag
                }

                if (id == fontOpacityItem?.getRootViewId()) {
                    showOpacityPanel(true)
                    return@tag
                }

                if (id == fontAlignItem?.getRootViewId()) {
                    // Example: with three gravity options and the clip at index 2, the next index
                    // is 0. A gravity not in the list changes nothing, but the clip is still
                    // refreshed.
                    val textClip = mCustomGestureFrameLayout.currentEditorBean as? TextClip ?: return@tag
                    val keysource = textClip.gravityOptions
                    for(i in keysource.indices){
                        if (textClip.gravity != keysource[i]) {
                            continue
                        }

                        val newIndex = (i + 1) % keysource.size
                        val oldGravity = textClip.gravity
                        val newGravity = keysource[newIndex]

                        textClip.gravity = newGravity
                        val action = PropertyAction(textClip)
                        action.type = ActionType.TYPE_TEXT_ALIGN
                        action.oldValue = oldGravity
                        action.newValue = newGravity
                        this.onAction(action)

                        // iconResIds is read with the same index as gravityOptions, so the two
                        // lists must stay in the same order.
                        fontAlignItem?.setImageResource(textClip.iconResIds[newIndex])
                        break
                    }
                    mCustomGestureFrameLayout.refreshEditorBean(textClip)

                    return@tag
                }

                if (id == fontDeleteItem?.getRootViewId()) {
                    val textClip = mCustomGestureFrameLayout.currentEditorBean as? TextClip ?: return@tag
                    // The clip is deleted only after the dialog is confirmed, and the panel then
                    // closes to the main tabs.
                    confirmDeleteEffect(textClip, Runnable { setFontPanelVisible(false) })
                }
            }

            // The seven tools are built once and reused.
            if (fontTabList.isEmpty()) {
                fontEditTab = ItemHolder.createFromLayout(this, R.layout.edit_bottom_item_view,
                        R.string.video_edit_bottom_item_font_edit, R.drawable.icon_edit_font_edit, onClickListener)
                fontFaceItem = ItemHolder.createFromLayout(this, R.layout.edit_bottom_item_view,
                        R.string.video_edit_bottom_item_font_font, R.drawable.icon_edit_font_fonts, onClickListener)
                fontColorItem = ItemHolder.createFromLayout(this, R.layout.edit_bottom_item_view,
                        R.string.video_edit_bottom_item_font_color, R.drawable.icon_edit_font_color, onClickListener)
                // The opacity tool has no icon resource; its image is the TextDrawable set on each
                // show.
                fontOpacityItem = ItemHolder.createFromLayout(this, R.layout.edit_bottom_item_view,
                        R.string.video_edit_bottom_item_font_opacity, null, onClickListener)
                fontAlignItem = ItemHolder.createFromLayout(this, R.layout.edit_bottom_item_view,
                        R.string.video_edit_bottom_item_font_align, R.drawable.icon_edit_font_left, onClickListener)

                fontBackgroundButton = ItemHolder.createFromLayout(this, R.layout.edit_bottom_item_view,
                        R.string.video_edit_bottom_item_font_background, R.drawable.icon_edit_font_fonttype_1, onClickListener)
                fontDeleteItem = ItemHolder.createFromLayout(this, R.layout.edit_bottom_item_view,
                        R.string.video_edit_bottom_item_del, R.drawable.icon_edit_del, onClickListener)

                fontTabList.add(fontEditTab!!)
                fontTabList.add(fontFaceItem!!)
                fontTabList.add(fontColorItem!!)
                fontTabList.add(fontOpacityItem!!)
                fontTabList.add(fontAlignItem!!)
                fontTabList.add(fontBackgroundButton!!)
                fontTabList.add(fontDeleteItem!!)
            }

            // Rebuilt on every show so the opacity tab displays the current fontOpacityValue; the
            // drawable text is drawn at 20sp.
            val textDrawable = TextDrawable(this)
            textDrawable.setText(fontOpacityValue.toString())
            textDrawable.setTextColor(ResourceUtils.getColor(R.color.video_edit_bottom_text_opacity_text_color))
            textDrawable.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)

            fontOpacityItem?.setImageDrawable(textDrawable)
            updateFontBackgroundIcon()

            // The back item uses the activity as listener, whose onClick returns to the main tabs.
            setupBackItem(show)
            fillTabs(fontTabList, Gravity.LEFT)
        } else {
            createMainTabItems()
        }

        // applyAction and AddAction undo read this to decide whether the text panel needs
        // refreshing or closing.
        fontPanelShown = show
    }

    /**
     * Shows every font as a FontView item; back returns to the font tools. Hiding returns to the
     * font tools and forgets the selected font view.
     */
    private fun fillFontList(show: Boolean) {
        if (show) {
            val clickListener = View.OnClickListener { v ->
                val id = v.id
                val backItem = bottomBackItem
                // The back item uses this same listener, so its id is checked before any font
                // handling.
                if (backItem != null && id == backItem.getRootViewId()) {
                    setFontPanelVisible(true)
                    return@OnClickListener
                }
                // Only FontView clicks carry font data: the font view's tag is its holder (set
                // below), whose tag is the OnlineEffect.
                when (v) {
                    is FontView -> {
                        val fontBean = v.fontBean as OnlineEffect
                        when {
                            // Built-in fonts are chosen by local path; cached and downloaded fonts
                            // by name, which is why selectFont gets true for them.
                            fontBean.isBuiltIn() -> {
                                val path = v.fontBean?.localPath() ?: ""
                                selectFont(v, path)
                            }
                            FontRepository.isCached(fontBean) -> selectFont(v, FontRepository.getFontName(fontBean), true)
                            // A font marked downloaded whose file is missing shows an error toast
                            // and is not applied.
                            fontBean.isDownloaded() -> if (FontRepository.hasFontFile(fontBean)) {
                                selectFont(v, FontRepository.getFontName(fontBean), true)
                            } else {
                                ToastUtils.show(getString(R.string.download_error_tips))
                            }
                            else -> {
                                // Otherwise the font downloads and is applied when the download
                                // succeeds and the file exists.
                                val holder = v.tag as ItemHolder
                                val onlineEffect = holder.tag as OnlineEffect
                                val downloadCallback = object : OnlineDataSource.DownloadCallback {
                                    override fun onStart() {
                                        holder.progressBar?.setMaxProgress(100)
                                        holder.progressBar?.setProgress(0)
                                    }

                                    override fun onProgress(progress: Int) {
                                        holder.progressText?.text = progress.toString()
                                        holder.progressBar?.setProgress(progress)
                                    }

                                    override fun onError() {
                                        ToastUtils.show(getString(R.string.download_error_tips))
                                        holder.progressContainer?.visibility = View.GONE
                                        holder.maskView?.visibility = View.GONE
                                        holder.downloadView?.visibility = View.VISIBLE
                                        if (onlineEffect.isPaid) {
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
            val list = ArrayList<ItemHolder>()
            // The list is rebuilt on every show, so download state and the selected font are
            // always current.
            val fonts = FontRepository.getFonts()
            // Without a selected text clip, the first font counts as current.
            val editBean = mCustomGestureFrameLayout.currentEditorBean
            val editText = if (editBean is TextClip) editBean else null
            val size = fonts.size
            for (i in 0 until size) {
                val effectBean = fonts[i]
                val holder = ItemHolder.createFromLayout(
                    this, R.layout.edit_bottom_item_view, null, null, null)
                holder.textView?.visibility = View.GONE
                holder.imageView?.visibility = View.GONE
                holder.fontView?.visibility = View.VISIBLE
                holder.fontView?.setColors(R.color.video_edit_bottom_text_font_background_normal,
                    R.color.video_edit_bottom_text_font_background_select)
                holder.tag = effectBean
                // The font view's tag is its holder, which the click listener reads back to reach
                // the font data.
                holder.fontView?.tag = holder
                holder.fontView?.setOnClickListener(clickListener)
                // Without a text clip in edit, the first font is the selected one
                val isCurrentFont = if (editText != null) {
                    when {
                        effectBean.isBuiltIn() -> TextUtils.equals(editText.effectPath, effectBean.localPath())
                        effectBean.isDownloaded() -> TextUtils.equals(editText.effectName, FontRepository.getFontName(effectBean))
                        else -> false
                    }
                } else {
                    i == 0
                }
                // The current font's view is kept in fontView so selectFont can clear its
                // highlight when another font is picked.
                if (isCurrentFont) {
                    fontView = holder.fontView
                    holder.fontView?.bind(effectBean, true)
                } else {
                    holder.fontView?.bind(effectBean, false)
                }
                // Fonts that are neither built in nor downloaded show the download icon, and also
                // the crown when paid.
                if (!effectBean.isBuiltIn() && !effectBean.isDownloaded()) {
                    holder.downloadView?.visibility = View.VISIBLE
                    if (effectBean.isPaid) {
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
            fillTabs(list, Gravity.START)
        } else {
            setFontPanelVisible(true)
            fontView = null
        }
    }

    // value: true when str is a font name, false when it is a font path
    private fun selectFont(view: FontView, str: String, value: Boolean = false) {
        var fontPath: String? = null
        var fontName: String? = null
        var originPath: String? = null
        var originName: String? = null
        // The previously highlighted font view is cleared before the new one is marked.
        fontView?.setSel(false)
        view.setSel(true)
        fontView = view
        val textClip = mCustomGestureFrameLayout.currentEditorBean
        // Visual selection changes even without a text clip; only a selected TextClip is changed
        // and recorded.
        if (textClip is TextClip) {
            originName = textClip.effectName
            originPath = textClip.effectPath
            // Name and path exclude each other. Example: picking a downloaded font named X sets
            // effectName X and clears effectPath; picking a built-in font sets effectPath and
            // clears effectName.
            if (value) {
                textClip.effectName = str
                textClip.effectPath = ""
                fontName = str
            } else {
                textClip.effectPath = str
                textClip.effectName = ""
                fontPath = str
            }
            // highlighted follows whether the chosen font is paid.
            textClip.highlighted = view.fontBean?.isPaid ?: false
            // The action holds a copy of the clip, with slot 0 for the font name and slot 1 for
            // the path, new and old.
            val listAction = ListAction(textClip.duplicate())
            listAction.type = ActionType.TYPE_FONT_CHANGE
            listAction.newValues = arrayListOf(fontName, fontPath)
            listAction.oldValues = arrayListOf(originName, originPath)
            onAction(listAction)
            mCustomGestureFrameLayout.updateEditorBean(textClip)
        }
    }

    /**
     * Builds one ColorView per color in R.array.colors, checks the one equal to initialColor and
     * fills the strip with them. Back goes to onBackPress and color taps to onColorSelect.
     */
    private fun createColorPalette(onColorSelect: View.OnClickListener,
                                   onBackPress: View.OnClickListener?, initialColor: Int?): ColorView? {
        var colorView: ColorView? = null
        // The back item uses this listener too, so the back id is checked first.
        val clickListener = View.OnClickListener { v ->
            val id = v.id
            val backItem = bottomBackItem
            if (backItem != null && id == backItem.getRootViewId()) {
                onBackPress?.onClick(v)
            } else {
                onColorSelect.onClick(v)
            }
        }
        val itemWidth = ResourceUtils.getDimension(R.dimen.video_edit_bottom_text_color_width).toInt()
        val itemMargin = ResourceUtils.getDimension(R.dimen.video_edit_bottom_text_color_margin).toInt()
        // Padding and radius are both half of 30 dp, that is 15 dp; the check mark radius is half
        // of 15 dp.
        val padding = DisplayUtils.dpToPx(30f) / 2
        val radius = DisplayUtils.dpToPx(30f) / 2
        val strokeWidth = DisplayUtils.dpToPx(2f)
        val checkRadius = DisplayUtils.dpToPx(15f) / 2
        val colorList = ArrayList<ColorView>()
        val colors = AppContext.context.resources.getIntArray(R.array.colors)
        // With no initial color, white (0xFFFFFFFF) counts as selected.
        val selectedColor = initialColor ?: 0xFFFFFFFF.toInt()
        for (color in colors) {
            val itemView = ColorView(this)
            colorList.add(itemView)
            itemView.visibility = View.VISIBLE
            itemView.setDimensions(padding, radius, strokeWidth, checkRadius)
            // Transparent (0) and opaque black get #1b1b1b as the second color passed to
            // applyColor.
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
            // The match is also stored in this.colorView, so the next color tap can uncheck it.
            if (selectedColor == color) {
                this.colorView = itemView
                itemView.setChecked(true)
                colorView = itemView
            } else {
                itemView.setChecked(false)
            }
        }
        setupBackItem(true, clickListener)
        // 3 is Gravity.LEFT, and itemWidth becomes the width of views without params; each
        // ColorView already has its own params.
        fillView(colorList, 3, itemWidth)
        // The checked view, or null when no palette color matches
        return colorView
    }

    private fun fillColorPalette(show: Boolean) {
        if (show) {
            val onColorSelect = View.OnClickListener { v ->
                val id = v.id
                val backItem = bottomBackItem
                if (backItem != null && id == backItem.getRootViewId()) {
                    setFontPanelVisible(true)
                } else if (v is ColorView) {
                    // The old color is unchecked and the tapped one checked, even when no text
                    // clip is selected.
                    colorView?.setChecked(false)
                    v.setChecked(true)
                    colorView = v
                    val color = v.color
                    val editBean = mCustomGestureFrameLayout.currentEditorBean
                    if (editBean is TextClip) {
                        // Both the text color and the hint color take the new color; the action
                        // stores only the text color, and applyAction sets both again on undo or
                        // redo.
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
            // The starting color comes from currentEditorBean, set by onEffectSelected, while the
            // color change below applies to the preview's selected clip.
            val editBean = currentEditorBean
            colorView = createColorPalette(onColorSelect, onColorSelect, if (editBean is TextClip) editBean.textColor else null)
        } else {
            setFontPanelVisible(true)
            colorView = null
        }
    }

	private var opacityPanel: ViewGroup? = null
	/**
	 * Key of the sticker pack shown in the second row; showSubItems returns early when asked for
	 * the same key.
	 */
	private var currentSubKey: String? = null
	private var opacitySeekBar: CircleSeekBar? = null
	private var stickerTabs = ArrayList<ItemHolder>()

	/**
	 * Shows the opacity bar for the selected text clip; back returns to the font tools.
	 */
	private fun showOpacityPanel(visible: Boolean) {
		if(visible) {
			val opacityListener = object : View.OnClickListener, NumSeekBarListener {
				// Value at the start of a drag, kept for the undo action; 100 until a drag starts
				// on a text clip.
				private var oldOpacity = 100
				override fun onClick(v: View?) {
					val id = v?.id
					if(id == bottomBackItem?.getRootViewId()) {
						showOpacityPanel(false)
					}
				}

				// Each step updates the label, fontOpacityValue and the clip's alpha live; the
				// undo action is recorded only when the drag stops.
				override fun onProgressChanged(cusSeekBar: CustomNumSeekBar?,
				                       progress: Int, fromUser: Boolean) {
					val opacity = resources.getString(R.string.video_edit_bottom_item_font_opacity_text, progress.toString())
					fontOpacityValue = progress
					opacityText?.text = opacity
					val bean = mCustomGestureFrameLayout.currentEditorBean
					(bean as? TextClip)?.let {
						it.alpha = progress
						mCustomGestureFrameLayout.updateEditorBean(it)
					}
				}

				override fun onStartTrackingTouch(cusSeekBar: CustomNumSeekBar?) {
					val bean = mCustomGestureFrameLayout.currentEditorBean
					(bean as? TextClip)?.let {
						oldOpacity = it.alpha
					}
				}

				override fun onStopTrackingTouch(cusSeekBar: CustomNumSeekBar?) {
					val bean = mCustomGestureFrameLayout.currentEditorBean
					(bean as? TextClip)?.let { it ->
						val action = PropertyAction(it)
						action.type = ActionType.TYPE_OPACITY
						action.newValue = it.alpha
						action.oldValue = oldOpacity
						onAction(action)
					}
				}
			}
			// The panel is built once, with the listener created on that first call.
			if(opacityPanel == null) {
				val view = layoutInflater.inflate(R.layout.layout_text_opacity, null) as ViewGroup
				opacitySeekBar = view.findViewById(R.id.seekbar)
				opacitySeekBar?.setOnSeekBarChangeListener(opacityListener)
				opacityText = view.findViewById(R.id.textview)
				opacityPanel = view
				val margin = ResourceUtils.getDimension(R.dimen.video_edit_bottom_text_font_opacity_margin)
				// Screen width less the margin on both sides and sideMargin. For example, 1080 - 2
				// * 24 - 0 = 1032 px.
				val fontOpacityWidth = DisplayUtils.getScreenWidth() - margin * 2 - sideMargin
				view.setLayoutParams(LinearLayout.LayoutParams(fontOpacityWidth.toInt(), LinearLayout.LayoutParams.WRAP_CONTENT))
			}

			// The bar starts at currentEditorBean's alpha, or 100 when that bean is not a text
			// clip.
			val bean = currentEditorBean
			opacitySeekBar?.setProgress((bean as? TextClip)?.alpha ?: 100)
			setupBackItem(visible, opacityListener)
			fillView(listOf<View>(opacityPanel!!), Gravity.CENTER)
			// The strip stops scrolling so horizontal drags reach the bar.
			mBottomHorizontalScrollView.setScrollable(false)
		} else {
			setFontPanelVisible(true)
		}
	}

	/**
	 * Shows the sticker pack tabs in the main strip and the first pack's stickers in the second
	 * row. Hiding returns to the main tabs, empties the sticker row and clears the tab highlight.
	 */
	private fun showBottomStickerFun(visible: Boolean) {
		if (visible) {
			stickerPanelShown = true
			val listener = object : View.OnClickListener {
				override fun onClick(v: View) {
					// A pack tab's holder tag is the pack key, which showSubItems uses to load its
					// stickers.
					val tab = v.tag as ItemHolder
					if (tab == bottomBackItem) {
						showBottomStickerFun(false)
					} else {
						showSubItems(true, tab.tag as String)
						selectTab(tab)
					}
				}
			}

			// Each sticker tab starts with its text, new flag, download icon and progress hidden;
			// callers show what they need.
			fun createStickerItem(listener: View.OnClickListener? = null): ItemHolder {
				val holder = ItemHolder.createFromLayout(this,
						R.layout.edit_bottom_item_sticker_view,
						null, null, listener)
				holder.textView?.setVisibility(View.GONE)
				holder.newFlagView?.setVisibility(View.GONE)
				holder.downloadView?.setVisibility(View.GONE)
				holder.progressContainer?.setVisibility(View.GONE)
				return holder
			}

			// Tabs are built once: installed packs first, then downloaded online packs, then packs
			// still to download.
			if (stickerTabs.isEmpty()) {
				for (key in StickerManager.instance.packageNames()) {
					val icon = StickerManager.instance.getStickerGroup(key)
					if (icon != null) {
						val holder = createStickerItem(listener)
						if (icon.iconRes() != 0) {
							holder.setImageResource(icon.iconRes())
						}
						holder.tag = key
						stickerTabs.add(holder)
						itemCount++
					}
				}

				// Installed online packs are listed before the ones still to download
				val downloadedItems = ArrayList<ItemHolder>()
				val downloadingItems = ArrayList<ItemHolder>()

				for ((key, emoji) in StickerManager.instance.onlineStickers()) {
					val holder = createStickerItem(listener)

					if (emoji.isNew()) holder.newFlagView?.setVisibility(View.VISIBLE)
					else holder.newFlagView?.setVisibility(View.GONE)

					// Downloaded packs take their icon from the pack's own resources when it has
					// an icon id.
					if (emoji.isDownloaded()) {
						val d = StickerManager.instance.getPackForItem(emoji)
						holder.downloadView?.setVisibility(View.GONE)
						val resId = d?.iconResId()
						if (resId != null && resId != 0) {
							val bmp = BitmapFactory.decodeResource(d!!.resources(), resId)
							holder.setImageBitmap(bmp)
						}
						holder.tag = key
						downloadedItems.add(holder)
						itemCount++
					} else {
						// Packs still to download get DownloadAction as their click listener
						// instead of the tab listener; the normal listener is passed to
						// DownloadClickListener.
						val downloadListener = DownloadClickListener(this, holder, emoji, key, listener)
						val downloadAction = DownloadAction(holder, emoji, downloadListener)
						holder.setOnClickListener(downloadAction)

						holder.textView?.setVisibility(View.GONE)
						holder.downloadView?.setVisibility(View.VISIBLE)
						holder.progressContainer?.setVisibility(View.VISIBLE)
						ImageLoader.load(emoji.iconUrl(), R.drawable.icon_album_default, holder.imageView)
						downloadingItems.add(holder)
					}
				}

				stickerTabs.addAll(downloadedItems)
				stickerTabs.addAll(downloadingItems)
			}

			setupBackItem(visible, listener)
			fillTabs(stickerTabs, Gravity.START)
			// Opens the first installed pack's stickers, so at least one installed pack is
			// expected.
			showSubItems(true, StickerManager.instance.packageNames()[0])
			selectTab(stickerTabs[0])
		} else {
			createMainTabItems()
			showSubItems(false)
			// reset only clears the highlight; selectedTab keeps its reference.
			selectTab(reset = true)
			stickerPanelShown = false
		}
	}

	/**
	 * Loads the stickers of one pack into the second row. The same key twice in a row returns
	 * early; hiding sets the key to null so the next show always rebuilds.
	 */
	private fun showSubItems(visible: Boolean, key: String? = null) {
		val itemKey = if (visible) {
			if (currentSubKey == key) return
			key
		} else null
		currentSubKey = itemKey

		mBottomFunSecondLayout.removeAllViews()
		// The row is emptied and shown or hidden before any sticker is added.
		setSecondaryBottomVisibility(visible)

		if (visible) {
			val listener = object : View.OnClickListener {
				override fun onClick(v: View) {
					// The view tag is what addSticker receives: the asset path for group stickers,
					// or the full bitmap for resource stickers.
					addSticker(v.tag, key ?: return)
				}
			}

			if (key != null) {
				val emoji = StickerManager.instance.getStickerGroup(key)
				if (emoji != null && emoji.isAvailable()) {
					val itemWidth: Int
					val itemMargin: Int
					val iconSize: Int

					// Emoji groups use their own item width, margin and icon size; other groups
					// share the other dimensions.
					if (emoji.type() == StickerType.emoji()) {
						itemWidth = ResourceUtils.getDimension(R.dimen.video_edit_bottom_sticker_second_item_width_emoji).toInt()
						itemMargin = ResourceUtils.getDimension(R.dimen.video_edit_bottom_sticker_second_item_margin_top_emoji).toInt()
						iconSize = ResourceUtils.getDimension(R.dimen.video_edit_bottom_sticker_second_item_sticker_emoji_size).toInt()
					} else {
						itemWidth = ResourceUtils.getDimension(R.dimen.video_edit_bottom_sticker_second_item_width_other).toInt()
						itemMargin = ResourceUtils.getDimension(R.dimen.video_edit_bottom_sticker_second_item_margin_top_other).toInt()
						iconSize = ResourceUtils.getDimension(R.dimen.video_edit_bottom_sticker_second_item_sticker_other_size).toInt()
					}

					// Each sticker path loads as a scaled thumbnail; a path that fails to load is
					// skipped.
					emoji.stickerPaths()?.forEach { path ->
						BitmapCache.loadScaledAssetBitmap(path, iconSize, iconSize)?.let {
							addSecondItem(it, path, listener, itemWidth, itemMargin)
						}
					}
				}

				// Resource packs load stickers from the pack's resources: a scaled thumbnail for
				// display and the full bitmap as the item's data.
				val icon = StickerManager.instance.getPack(key)
				if (icon != null && icon.isAvailable()) {
					val itemWidth = ResourceUtils.getDimension(R.dimen.video_edit_bottom_sticker_second_item_width_other).toInt()
					val itemMargin = ResourceUtils.getDimension(R.dimen.video_edit_bottom_sticker_second_item_margin_top_other).toInt()
					val iconSize = ResourceUtils.getDimension(R.dimen.video_edit_bottom_sticker_second_item_sticker_other_size).toInt()

					if (icon.resources() != null) {
						val resName = icon.packageName()
						for (resId in icon.stickerResIds()) {
							val scaled = BitmapCache.loadScaledResourceBitmap(icon.resources()!!, resName, resId.toInt(), iconSize, iconSize)
							if (scaled != null) {
								val bmp = BitmapCache.loadResourceBitmap(icon.resources()!!, resName, resId.toInt())
								if (bmp != null) {
									addSecondItem(scaled, bmp, listener, itemWidth, itemMargin)
									continue
								}
							}
							// Stop at the first sticker that fails to load
							return
						}
					}
				}
			}
		}
	}

	/**
	 * With a holder, the old tab returns to black and the new one gets the selected color. reset
	 * turns the current tab black without forgetting it.
	 */
	private fun selectTab(holder: ItemHolder? = null, reset: Boolean = false) {
		if (holder != null) {
			selectedTab?.rootView?.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.black, null))
			holder.rootView?.setBackgroundColor(ResourcesCompat.getColor(resources,
					R.color.video_edit_bottom_selected_background_color, null))
			selectedTab = holder
		}
		if (reset) {
			selectedTab?.rootView?.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.black, null))
		}
	}

	/**
	 * Moves the ratio highlight to the tab matching the preview's ratio, and the frame or crop
	 * highlight to the tab whose Int tag equals the preview's ratio type. Example: ratio type 1
	 * highlights the crop tab.
	 */
	private fun refreshRatioTabs() {
		val currentRatio = mCustomGestureFrameLayout.ratio
		val currentRatioType = mCustomGestureFrameLayout.ratioType

		val ratioTab = ratioTabs.firstOrNull {
			val ratio = it.tag as? AspectRatio
			ratio?.let { AspectRatio.isSameRatio(currentRatio, it) } ?: false
		}
		if (ratioTab != null) {
			setSelectedRatioTab(ratioTab)
		}

		// The old frame-crop highlight is cleared first. If nothing matches below, selectedFrameCropTab
		// keeps pointing at that now-unhighlighted tab.
		selectedFrameCropTab?.rootView?.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.black, null))

		// A tab without an Int tag counts as 0, the frame type.
		val frameCropTab = frameCropTabs.firstOrNull {
			(it.tag as? Int ?: 0) == currentRatioType
		}
		if (frameCropTab != null) {
			frameCropTab.rootView?.setBackgroundColor(ResourcesCompat.getColor(resources,
					R.color.video_edit_bottom_selected_background_color, null))
			selectedFrameCropTab = frameCropTab
		}
	}

	private fun addSecondItem(bitmap: Bitmap, tag: Any, listener: View.OnClickListener?, width: Int, topMargin: Int) {
		val view = ImageView(this)
		view.setScaleType(ImageView.ScaleType.CENTER_INSIDE)
		view.setImageBitmap(bitmap)
		// The tag is the sticker data that the click listener passes to addSticker.
		view.tag = tag
		view.setOnClickListener(listener)

		// The same value is used as top and bottom margin, which centres the icon vertically.
		val lp = LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT)
		lp.topMargin = topMargin
		lp.bottomMargin = topMargin

		mBottomFunSecondLayout.addView(view, lp)
	}

    /**
     * Set by onEditStart and setReady; while true, updateViews and onResume re-render the frame at
     * the playback position. Picking new videos resets it to false.
     */
    private var isTrimming = false
    private var currentEffect: EditBean? = null
    private var savedFilterList: ArrayList<ThumbnailBean>? = null

    /**
     * True while the effect list row is showing; showEffectList skips rebuilding when asked for
     * the state already in place.
     */
    private var isEditorReady = false

    /**
     * True while the media trim view is showing; applyAction, onTrimEnd and the trim callbacks
     * reopen or close it based on this.
     */
    private var isMenuVisible = false

    /**
     * Coming back to the screen re-renders the frame at the current position without starting
     * playback.
     */
    override fun onResume() {
        super.onResume()
        if (isTrimming) {
            mVideoEditorManager.applyAtTime(
                mVideoEditorManager.getPlaybackPosition(),
                mCustomGestureFrameLayout,
                false
            )
        }
    }

    /**
     * Leaving the screen pauses playback if it is running and stops any music clip preview.
     */
    override fun onPause() {
        super.onPause()
        if (mVideoEditorManager.isRendering) {
            mVideoEditorManager.pausePlayback(mCustomGestureFrameLayout)
        }
        updatePlayButton(false, currentAudioBean)
    }

    /**
     * Shows the clip tools: the effect list row, trim in the first left slot and delete in the
     * second, both dimmed when the selected clip cannot be trimmed. Hiding removes them and
     * returns to the main tabs.
     */
    private fun setupBottomFunctions(show: Boolean) {
        if (show) {
            val clickListener = View.OnClickListener {
                // Every view using this listener must carry a ItemHolder tag; any other tag
                // throws ClassCastException.
                val holder = it.tag as ItemHolder
                when (holder) {
                    bottomBackItem -> {
                        this@VideoEditorActivity.setupBottomFunctions(false)
                    }
                    bottomTabItem2 -> {
                        val clip = this@VideoEditorActivity.currentEffect
                        // Speed needs both a selected effect and canTrimCurrentEffect(); otherwise a hint is
                        // shown instead.
                        if (clip != null && this@VideoEditorActivity.canTrimCurrentEffect()) {
                            this@VideoEditorActivity.confirmDeleteEffect(
                                clip,
                                object : Runnable {
                                    override fun run() {
                                        this@VideoEditorActivity.setupBottomFunctions(true)
                                        this@VideoEditorActivity.showEffectList(true, forceRefresh = true)
                                    }
                                }
                            )
                        } else {
                            ToastUtils.show(ResourceUtils.getString(R.string.action_tips_trim_unselected))
                        }
                    }
                    // Trim opens the media trim view for the selected clip, or shows a hint when
                    // no trimmable clip is selected.
                    bottomTabItem1 -> {
                        if (this@VideoEditorActivity.canTrimCurrentEffect()) {
                            this@VideoEditorActivity.setTrimMode(
                                true,
                                this@VideoEditorActivity.currentEffect
                            )
                        } else {
                            ToastUtils.show(ResourceUtils.getString(R.string.action_tips_trim_unselected))
                        }
                    }
                    reversePanel -> {
                    }
                }
            }
            // The effect list row opens first; it clears only the second row, so the main strip is
            // set below.
            showEffectList(true, clickListener)
            val emptyList = ArrayList<ItemHolder>()
            // An empty fillTabs clears the main strip and hides every side slot, so it must run
            // before the two left slots are set.
            fillTabs(emptyList, Gravity.START)

            // Both left slots share this flag, so delete is dimmed exactly when trim is.
            val enableTrim = canTrimCurrentEffect()
            setupBottomTabItem1(
                show,
                R.string.video_edit_bottom_item_trim,
                R.drawable.icon_edit_trim,
                enableTrim,
                clickListener
            )
            setupBottomTabItem2(
                show,
                R.string.video_edit_bottom_item_del,
                R.drawable.icon_edit_del,
                enableTrim,
                clickListener
            )
            setupBackItem(show, clickListener)
        } else {
            // The two left slots and the effect row are removed before the main tabs return.
            setupBottomTabItem1(false)
            setupBottomTabItem2(false)
            showEffectList(false)
            createMainTabItems()
        }
    }

    /**
     * Shows or hides the effect list row with every non-theme clip. A call for the state already
     * in place does nothing unless forceRefresh is set, which callers use after the clips change.
     */
    private fun showEffectList(
        show: Boolean,
        clickListener: View.OnClickListener? = null,
        forceRefresh: Boolean = false
    ) {
        if (this@VideoEditorActivity.isEditorReady != show || forceRefresh) {
            mBottomFunSecondLayout.removeAllViews()
            setSecondaryBottomVisibility(show)
            if (show) {
                val beans = this@VideoEditorActivity.mVideoEditorManager.getActiveBeans()
                // EffectClip items belong to the theme and are left out of the list.
                val filteredBeans = beans.filter { bean ->
                    !(bean is EffectClip)
                }
                var effectListView = this@VideoEditorActivity.effectListView
                if (effectListView == null) {
                    effectListView = EffectListView(this@VideoEditorActivity)
                    this@VideoEditorActivity.effectListView = effectListView
                }
                // The item listener is replaced on every show, so its callbacks always act on the
                // current activity state.
                effectListView.setOnItemListener(object : EffectListView.OnItemListener {
                    override fun onItemMoved(beans: List<EditBean>, from: Int, to: Int) {
                    }

                    // A tap selects the clip in the list and the timeline, scrolls the timeline to
                    // it and rebuilds the tools, so trim and delete follow the new clip.
                    override fun onItemClick(effectBean: EditBean, position: Int) {
                        this@VideoEditorActivity.currentEffect = effectBean
                        this@VideoEditorActivity.selectClip(effectBean)
                        this@VideoEditorActivity.mEffectEditLayout.scrollToItem(position)
                        // The trim and delete tabs follow the picked clip.
                        this@VideoEditorActivity.setupBottomFunctions(true)
                    }

                    override fun onClear() {
                        this@VideoEditorActivity.onTrimEnd()
                    }

                    override fun onPageChanged(page: Int) {
                        this@VideoEditorActivity.currentPage = page
                    }

                    // While an item is dragged, onChange does not rebuild the list, so the drag is
                    // not interrupted.
                    override fun onDragStart() {
                        this@VideoEditorActivity.isTouchLocked = true
                    }

                    // The dragged order is handed to removeEffects, which reorders the clips by
                    // id.
                    override fun onDragEnd(beans: List<EditBean>) {
                        this@VideoEditorActivity.isTouchLocked = false
                        this@VideoEditorActivity.removeEffects(beans)
                    }
                })
                // Clips cannot be reordered while a theme is applied.
                effectListView.setAllowDrag(!this@VideoEditorActivity.mVideoEditorManager.hasTheme)
                effectListView.setData(filteredBeans)

                val currentEffect = this@VideoEditorActivity.currentEffect
                // With no editor bean but a current effect, the code only selects that clip.
                if (this@VideoEditorActivity.currentEditorBean == null && currentEffect != null) {
                    this@VideoEditorActivity.selectClip(currentEffect)
                } else {
                    effectListView.setCurrentSelectEffectBean(this@VideoEditorActivity.currentEditorBean)
                    this@VideoEditorActivity.currentEffect = this@VideoEditorActivity.currentEditorBean
                }
                mBottomFunSecondLayout.addView(
                    effectListView,
                    LinearLayout.LayoutParams(DisplayUtils.getScreenWidth(), ViewGroup.LayoutParams.MATCH_PARENT)
                )
                mBottomFunSecondScrollView.setScrollable(false)
            }
            // Stored only when the state changes or a refresh is forced, which is what the check
            // at the top compares against.
            this@VideoEditorActivity.isEditorReady = show
        }
    }

    // Trimming needs a selected effect that is active and not of kind 1.
    private fun canTrimCurrentEffect(): Boolean {
        if (this@VideoEditorActivity.currentEffect == null) return false
        if (this@VideoEditorActivity.currentEffect?.kind == 1) return false
        return this@VideoEditorActivity.currentEffect?.isActive == true
    }

    /**
     * Shows the media trim view for a clip or closes it back to the clip tools. When the view is
     * already showing, only its clip changes.
     */
    private fun setTrimMode(show: Boolean, bean: EditBean? = null) {
        if (show) {
            // The clip becomes the trim target that onEffectTrimmed and onEffectTimeChanged reopen
            // the trim view with.
            bean?.let { setTrimTarget(it) }
            // Already in trim mode: the existing view gets the new clip and redraws, and nothing
            // else is rebuilt.
            if (this.isMenuVisible) {
                val trimView = this.mediaTrimView
                if (trimView != null) {
                    trimView.setEffectBean(bean)
                    trimView.invalidate()
                    return
                }
            }
            val trimListener = object : View.OnClickListener, MediaTrimView.OnTimeChangeListener {
                override fun onClick(v: View?) {
                    // The back item carries this listener. Its bottomBackItem tag leaves trim mode.
                    if ((v?.tag as? ItemHolder) == this@VideoEditorActivity.bottomBackItem) {
                        this@VideoEditorActivity.setTrimMode(false)
                    }
                }

                override fun onTimeChanged(isStartChanged: Boolean, isEndChanged: Boolean, currentTime: Long) {
                }

                override fun onTrimStarted(isStartChanged: Boolean, isEndChanged: Boolean) {
                    this@VideoEditorActivity.mBottomFunSecondScrollView.setScrollable(false)
                }

                // A finished drag that moved a handle resizes the clip. isTrimming is false during
                // the resize so updateViews skips its extra render, and true afterwards.
                override fun onTrimFinished(isStartChanged: Boolean, isEndChanged: Boolean, startTime: Long, endTime: Long) {
                    this@VideoEditorActivity.mBottomFunSecondScrollView.setScrollable(true)
                    if (bean != null && (isStartChanged || isEndChanged)) {
                        this@VideoEditorActivity.setReady(false)
                        this@VideoEditorActivity.trimEffectInSelf(bean, startTime, endTime, true)
                        this@VideoEditorActivity.setReady(true)
                    }
                }
            }

            // setupBottomFunctions(false) hides the clip tools and puts back the main tabs; the
            // back item and fillView then replace them with the trim view.
            this@VideoEditorActivity.setupBottomFunctions(false)
            this@VideoEditorActivity.setupBackItem(true, trimListener)

            // Without a selected clip the back item shows but no trim view is added.
            if (this@VideoEditorActivity.currentEffect != null) {
                var trimView = this@VideoEditorActivity.mediaTrimView
                if (trimView == null) {
                    trimView = MediaTrimView(this@VideoEditorActivity)
                    this@VideoEditorActivity.mediaTrimView = trimView
                }
                trimView.setArrowColor(ResourceUtils.getColor(R.color.white))
                trimView.setOnTimeChangeListener(trimListener)
                trimView.setEffectBean(bean)
                val emptyList = ArrayList<View>()
                emptyList.add(trimView)
                this@VideoEditorActivity.fillView(
                    emptyList,
                    Gravity.START
                )
            }
        } else {
            // Closing resets the trim view and goes back to the clip tools.
            this@VideoEditorActivity.mediaTrimView?.reset()
            this@VideoEditorActivity.setupBottomFunctions(true)
        }
        this@VideoEditorActivity.isMenuVisible = show
    }

    // Maps a picked thumbnail to its timeline bean, or null for an unsupported type.
    private fun createEffectBean(effect: ThumbnailBean, startTime: Long): EditBean? {
        // Images, GIFs and overlays become ThumbnailClip, videos become ThumbnailAction; any other
        // type returns null and is dropped by the callers.
        return when (effect.type) {
            MediaTypeChecker.EffectType.overlayType(),
            MediaTypeChecker.EffectType.imageType(),
            MediaTypeChecker.EffectType.gifType() -> {
                return ThumbnailClip.create(effect, startTime)
            }
            MediaTypeChecker.EffectType.videoType() -> {
                return ThumbnailAction.create(effect, startTime)
            }
            else -> {
                return null
            }
        }
    }

    /**
     * onCreate already reads the saved list from its bundle, so this only loads again when that
     * list was still null.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        if (this@VideoEditorActivity.savedFilterList == null) {
            this@VideoEditorActivity.savedFilterList = savedInstanceState?.getParcelableArrayList("save_restore_thumb")
            this@VideoEditorActivity.loadEffectsFromIntent()
        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // The current media list is saved so a recreated activity can rebuild the timeline when
        // the TimedCache entry is gone.
        outState?.putParcelableArrayList("save_restore_thumb", this@VideoEditorActivity.thumbnails)
    }

    // Builds the timeline from the picked thumbnails, falling back to the restored list;
    // with isBackgroundThread set it first hops onto a worker thread.
    private fun loadEffectsFromIntent(isBackgroundThread: Boolean = true) {
        // Without a cache key in the intent, nothing is loaded.
        val cacheKey = this@VideoEditorActivity.getIntent()?.getStringExtra("pick_data_temp_storage_key")
        if (cacheKey != null) {
            if (isBackgroundThread) {
                // The default call moves the work onto a worker through AsyncTask and calls itself
                // again with false.
                object : AsyncTask<Void, Void, Unit>() {
                    override fun doInBackground(vararg params: Void) {
                        this@VideoEditorActivity.loadEffectsFromIntent(false)
                    }

                    override fun onPostExecute(result: Unit?) {
                    }
                }.executeOnExecutor(AsyncTask.DEFAULT_EXECUTOR)
            } else {
                // The plugin list is requested on the worker before the timeline is built; its
                // result is not used here.
                ThemeManager.getThemePlugins()
                // The cached list is removed from TimedCache as it is read; later loads rely on
                // savedFilterList.
                val data = TimedCache.remove(cacheKey)
                // Anything other than an ArrayList counts as missing and falls back to the
                // restored list.
                val thumbnails = (if (data is ArrayList<*>) {
                    data as ArrayList<ThumbnailBean>
                } else {
                    null
                }) ?: this@VideoEditorActivity.savedFilterList
                this@VideoEditorActivity.thumbnails = thumbnails

                // Clips are laid end to end with a 1 ms gap. Example: durations 3000 and 5000 give
                // start times 0 and 3001, and currentDuration ends at 8002. Unsupported items are
                // dropped and take no time.
                var currentDuration = 0L
                val beans = thumbnails?.mapNotNull { thumbBean ->
                    val clip = createEffectBean(thumbBean, currentDuration)
                    if (clip != null) {
                        currentDuration += clip.duration + 1
                    }
                    clip
                }
                // With no usable clips the group stays empty, and an empty timeline is still
                // applied.
                val group = BeanGroup()
                if (beans != null && beans.isNotEmpty()) {
                    group.addBeans(beans)
                }
                // The controller takes the group first, and the preview and timeline then take its
                // tracks and theme state, in that order.
                val applyBeans = Runnable {
                    this@VideoEditorActivity.mVideoEditorManager.replaceBeans(group)
                    this@VideoEditorActivity.mCustomGestureFrameLayout.setTracks(
                        this@VideoEditorActivity.mVideoEditorManager.mainTrack,
                        this@VideoEditorActivity.mVideoEditorManager.overlayTrack
                    )
                    this@VideoEditorActivity.mCustomGestureFrameLayout.setThemeBean(
                        this@VideoEditorActivity.mVideoEditorManager.themeState
                    )
                    this@VideoEditorActivity.mEffectEditLayout.setTracks(
                        this@VideoEditorActivity.mVideoEditorManager.mainTrack,
                        this@VideoEditorActivity.mVideoEditorManager.overlayTrack
                    )
                }
                // On the worker thread this check is false, so the runnable is posted to the
                // preview view and runs on the UI thread.
                if (this@VideoEditorActivity.isPreviewReady()) {
                    applyBeans.run()
                } else {
                    this@VideoEditorActivity.runIfReady(applyBeans)
                }
            }
        }
    }

    /**
     * Adds one picked item to the media list and to the main track; unsupported types go into the
     * list but not the track.
     */
    private fun addThumbnail(thumbBean: ThumbnailBean) {
        this@VideoEditorActivity.thumbnails?.add(thumbBean)
        // The start time is 0; where the clip lands is left to addMainBean.
        val clip = createEffectBean(thumbBean, 0L)
        if (clip != null) {
            this@VideoEditorActivity.mVideoEditorManager.addMainBean(clip)
            this@VideoEditorActivity.updateViews()
        }
    }

    // Adds a new music bean at the playback position, or swaps the song of an existing one
    // and records the change as an undoable action.
    private fun addOrReplaceSong(
        songInfo: SongInfo?,
        editorId: Int? = null,
        seekToStart: Boolean = false,
        isAutoPlay: Boolean = false
    ) {
        // A null song does nothing. An id of -1, the default onActivityResult uses, means no clip
        // to replace.
        if (songInfo != null) {
            val existingSong: EditBean? =
                if (editorId != null && editorId != -1) {
                    this@VideoEditorActivity.mVideoEditorManager.findBeanById(editorId)
                } else {
                    null
                }

            // No existing clip: a new music clip starts at the playback position, joins the
            // overlay track and timeline, is selected, and its trim bar opens.
            if (existingSong == null) {
                val time = this@VideoEditorActivity.mVideoEditorManager.getPlaybackPosition()
                val songClip = MusicClip.create(songInfo, time, isAutoPlay)
                this@VideoEditorActivity.currentAudioBean = songClip
                this@VideoEditorActivity.mVideoEditorManager.addOverlayBean(songClip)
                this@VideoEditorActivity.mEffectEditLayout.addEffect(songClip, time)
                this@VideoEditorActivity.mEffectEditLayout.selectEffect(songClip)
                this@VideoEditorActivity.showTrimBar(true, songClip)
            } else {
                // An id that does not point at a music clip falls back to currentAudioBean.
                val musicSong = existingSong as? MusicClip ?: this@VideoEditorActivity.currentAudioBean
                if (musicSong != null) {
                    // A copy of the old song info is kept for the undo action, since bindSong
                    // changes the clip's own info.
                    val oldInfo = musicSong.songInfo?.copy()
                    musicSong.bindSong(songInfo)
                    musicSong.highlighted = isAutoPlay
                    this@VideoEditorActivity.currentAudioBean = musicSong
                    // The replaced clip's player goes back to 0, and its preview stops a few lines
                    // below.
                    this@VideoEditorActivity.currentAudioBean?.player?.seekTo(0)
                    this@VideoEditorActivity.mCustomGestureFrameLayout.updateEffect(musicSong)
                    this@VideoEditorActivity.mEffectEditLayout.selectEffect(musicSong)
                    this@VideoEditorActivity.showTrimBar(true, musicSong)
                    this@VideoEditorActivity.updatePlayButton(false, musicSong)
                    // The replacement is recorded with the old and new song; applyAction rebinds
                    // the song on undo or redo.
                    val propertyAction = PropertyAction(musicSong)
                    propertyAction.type = 
                        ActionType.TYPE_REPLACE
                    
                    propertyAction.oldValue = oldInfo
                    propertyAction.newValue = songInfo
                    this@VideoEditorActivity.onAction(propertyAction)
                }
            }
        }
    }
    private var isTouchLocked = false
    private var blendPanel: ItemHolder? = null

    /**
     * Adds a sticker at the playback position to the controller, the preview and the timeline, and
     * selects it in both views.
     */
    private fun addSticker(data: Any?, key: String) {
        val position = mVideoEditorManager.getPlaybackPosition()
        // The pack's OnlineEffect in EffectRegistry decides whether the sticker is animated; a key
        // with no entry gives false.
        val effect: OnlineEffect? = EffectRegistry.effects[key]
        val sticker = StickerClip.create(data, position, effect?.isAnimated ?: false)
        mVideoEditorManager.addOverlayBean(sticker)
        mCustomGestureFrameLayout.addEffectView(sticker)
        mCustomGestureFrameLayout.selectEffectView(sticker)
        mEffectEditLayout.addEffect(sticker, position)
        mEffectEditLayout.selectEffect(sticker)
    }

    /**
     * Playback pauses first so the new text clip starts at a fixed position; the clip starts with
     * empty text and is selected in both views.
     */
    private fun addText() {
        mVideoEditorManager.pausePlayback(mCustomGestureFrameLayout)
        val position = mVideoEditorManager.getPlaybackPosition()
        val textClip = TextClip.create("", position)
        mVideoEditorManager.addOverlayBean(textClip)
        mCustomGestureFrameLayout.addEffectView(textClip)
        mCustomGestureFrameLayout.selectEffectView(textClip)
        mEffectEditLayout.addEffect(textClip, position)
        mEffectEditLayout.selectEffect(textClip)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request 10001 is ignored; 10002 returns a picked song and 10003 picked media.
        if (requestCode != 10001) {
            if (requestCode == 10002) {
                // a song was picked
                if (resultCode == -1 && data != null) {
                    // -1 is Activity.RESULT_OK. A result without a SongInfo falls back to the
                    // intent's data URI as the path, and the song info is then read from the media
                    // store.
                    val songInfo = data.getParcelableExtra<Parcelable>("pick_data") as? SongInfo
                    val path = if (songInfo == null) {
                        data.data.toString()
                    } else {
                        songInfo.path
                    }
                    val info = songInfo ?: SongInfo.CREATOR.fromMediaStore(this, path)
                    // The replace id comes back in the result's extra_info bundle, as sent from
                    // the music list; -1 means none.
                    val replaceEffectId = data.getBundleExtra("extra_info")?.getInt("replace_effect_id", -1) ?: -1
                    // The theme's music is replaced as an online pick replaces it.
                    if (replaceEffectId != -1 && replaceEffectId == mVideoEditorManager.themeState.musicTrack?.id) {
                        processSelectedSongResults(info, path)
                    } else {
                        addOrReplaceSong(info, replaceEffectId)
                    }
                }
            } else if (requestCode == 10003) {
                // media items were picked
                val picked = data?.getParcelableArrayListExtra<ThumbnailBean>("picked_data")
                // Picking any video shows the loading view and clears isTrimming until onEditStart
                // runs again.
                val matching = picked?.filter { it.mediaType == MediaTypeChecker.videoType() }
                if ((matching?.size ?: 0) > 0) {
                    setLoadingVisible(true)
                    isTrimming = false
                }
                // Each item is added in turn; with the effect row open, the tools and list are
                // rebuilt after every item.
                picked?.forEach {
                    addThumbnail(it)
                    if (isEditorReady) {
                        setupBottomFunctions(true)
                        showEffectList(true, forceRefresh = true)
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        
        // The listener added in onCreate is removed before the controller is reset and the overlay
        // and ad cache are released.
        OnlineDataManager.getInstance().removeListener(this)
        mVideoEditorManager.reset()
        savingView?.release()
        releaseAd()
    }

    /**
     * Leaving asks for confirmation whenever the history can undo or redo; otherwise the screen
     * closes at once. Either way the music preview stops first.
     */
    override fun finish() {
        val runnable = Runnable {
            updatePlayButton(false, currentAudioBean)
            super.finish()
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

    /** The timeline's drags: the clock holds while the playhead is dragged, then goes on. */
    private val positionListener = object : PositionListener {
        override fun onPlayStart() {
            mVideoEditorManager.resumePreview()
        }

        override fun seekTo(position: Long) {
            mVideoEditorManager.seekTo(position)
        }

        override fun onPlayStop() {
            mVideoEditorManager.pausePreview()
        }
    }

    /**
     * Called when the history changes: views refresh, the ratio tabs resync if their panel is
     * open, and the clip tools rebuild unless a list drag is running.
     */
    override fun onChange() {
        updateViews()
        setSelectedRatioTab()
        if (isEditorReady && !isTouchLocked) {
            setupBottomFunctions(true)
            showEffectList(true, forceRefresh = true)
        }
    }

    /**
     * Applies one undone or redone action to the clips and to any open panel, then passes it to
     * the preview. Unknown types only reach the preview.
     */
    override fun applyAction(action: Action?, fromUndo: Boolean, newAction: Boolean) {
        if (action == null) return
        when (action) {
            is ListAction -> when (action.type) {
                ActionType.TYPE_VOLUME_CHANGE -> {
                    val clip = action.clip as? MusicClip
                    // Slot 0 sets the video volume and slot 1 the music volume. A missing or
                    // non-Int slot is skipped.
                    val videoVolume = action.extraValues?.get(0) as? Int
                    val musicVolume = action.extraValues?.get(1) as? Int
                    videoVolume?.let {
                        originalVolume = it
                        mVideoEditorManager.setVideoVolume(it, mCustomGestureFrameLayout)
                    }
                    musicVolume?.let {
                        soundtrackVolume = it
                        clip?.volume = it
                    }
                    // The volume panel is reopened so its bars show the restored values.
                    if (volumeBarShown) showVolumeBar(true, clip)
                }

                ActionType.TYPE_THEME -> {
                    val theme = action.extraValues?.get(0) as? OnlineEffect
                    val plugin = action.extraValues?.get(1) as? IThemePlugin
                    refreshSelection(theme, plugin)
                    // local true applies the theme without recording a new action, so undo and
                    // redo do not add history.
                    applyTheme(theme, plugin, true)
                }

                else -> {}
            }

            is PropertyAction -> when (action.type) {
                ActionType.TYPE_TEXT_BACKGROUND -> {
                    (action.clip as? TextClip)?.let {
                        // The stored value must be an Int; anything else makes this cast throw.
                        it.backgroundMode = action.extraValue as Int
                        if (fontPanelShown) updateFontBackgroundIcon()
                    }
                }

                ActionType.TYPE_COLOR -> {
                    (action.clip as? TextClip)?.let {
                        it.textColor = action.extraValue as Int
                        it.hintColor = action.extraValue as Int
                    }
                }

                ActionType.TYPE_TEXT_ALIGN -> {
                    (action.clip as? TextClip)?.let {
                        it.gravity = action.extraValue as Int
                    }
                }

                ActionType.TYPE_OPACITY -> {
                    (action.clip as? TextClip)?.let {
                        it.alpha = action.extraValue as Int
                    }
                }

                ActionType.TYPE_REPLACE -> {
                    (action.clip?.let { mVideoEditorManager.findBeanById(it.id) as? MusicClip })?.let { clip ->
                        (action.extraValue as? SongInfo)?.let { song ->
                            clip.bindSong(song)
                            // With the clip menu open, the volume bar reopens for that clip and
                            // its preview stops.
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
                    val clip = action.clip ?: return
                    val bean = mVideoEditorManager.findBeanById(clip.id) ?: return
                    // The action holds a copy of the clip; its timing is copied into the live bean
                    // found by id.
                    bean.copyFrom(clip)
                    updateViews()
                }

                else -> {}
            }

            is AddAction -> {
                // Undoing an add closes the panel of the removed clip: the music list for music,
                // the text tools for text.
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
                    // A new add action selects the added clip, which opens its panel.
                    onEffectSelected(action.clip)
                }
            }
        }
        // The preview applies the action after the panels have been updated.
        mCustomGestureFrameLayout.applyAction(action)
        // An open trim view and clip tools are rebuilt so they show the restored state.
        if (isMenuVisible) setTrimMode(true, currentEffect)
        if (isEditorReady) setupBottomFunctions(true)
    }

    /**
     * Called when editing can start: isTrimming turns on, the current frame renders without
     * playing, and the loading view hides.
     */
    override fun onEditStart() {
        isTrimming = true
        mVideoEditorManager.applyAtTime(mVideoEditorManager.getPlaybackPosition(), mCustomGestureFrameLayout, false)
        setLoadingVisible(false)
    }

    /**
     * Every recorded edit passes through here into the controller's history, which then reports
     * back through onChange.
     */
    override fun onAction(action: Action) {
        mVideoEditorManager.pushAction(action)
    }

    /**
     * Closes every panel, then opens the one for the selected clip. The clip tools open for any
     * active clip, text clips also get the text tools, and music clips get the volume bar.
     */
    private fun onEffectSelected(editBean: EditBean?) {
        currentEditorBean = editBean
        // Closing runs in a fixed order, and each close may reopen the main tabs; the panel for
        // the new clip is opened last.
        setTrimMode(false)
        setupBottomFunctions(false)
        setFontPanelVisible(false)
        showVolumeBar(false, null)
        showBottomStickerFun(false)
        setFrameCropVisible(false)
        toggleEditMenu(false)
        setupBottomFunctions(editBean != null && editBean.isActive)
        when (editBean) {
            is ThumbnailAction, is ThumbnailClip -> {}
            is TextClip -> setFontPanelVisible(true)
            is MusicClip -> {
                // The last selected music clip is what the music tab opens directly in trim mode.
                lastAudioBean = editBean
                showVolumeBar(true, editBean)
            }
        }
    }


    private var isFullScreen = false
    private lateinit var mTitlePanel: ViewGroup
    private var currentTrimTarget: EditBean? = null
    private lateinit var mTrimmerBtn: ImageView
    private lateinit var mFunctionContainer: ViewGroup
    private var refreshTrimBarOnTimeChange = false

    /**
     * Refreshes the controller, timeline and preview together, then syncs the play icon, the undo
     * and redo buttons and the premium badge on the save button.
     */
    private fun updateViews() {
        mVideoEditorManager.refresh()
        mEffectEditLayout.updateLayout()
        mCustomGestureFrameLayout.refreshEffects()
        // Only while isTrimming is the current frame rendered again without playing.
        if (isTrimming) {
            val time = mVideoEditorManager.getPlaybackPosition()
            mVideoEditorManager.applyAtTime(time, mCustomGestureFrameLayout, false)
        }

        if (mVideoEditorManager.isRendering) {
            onPlayStart()
        } else {
            onPlayPause()
        }

        updateUndoRedoButtons()

        // Premium badge on the save button when the project uses paid content the user does not own
        if (mVideoEditorManager.hasChanges
            && !BillingManager.isPremiumUser() && BillingManager.isPremiumEnabled()
        ) {
            val drawable = resources.getDrawable(R.drawable.icon_setting_premium)
            val width = drawable.intrinsicWidth
            val height = drawable.intrinsicHeight
            // The badge is shifted left by 10 dp. Example: a 48 px wide icon with dx 30 px gets
            // bounds from -30 to 18.
            val dx = DisplayUtils.dpToPx(10f)
            drawable.setBounds(-dx, 0, width - dx, height)
            mBtnSave.setCompoundDrawables(drawable, null, null, null)
        } else {
            mBtnSave.setCompoundDrawables(null, null, null, null)
        }
    }

    /**
     * Theme clips (EffectClip) open the intro, outro or transition bar, using their index as the
     * funType; other clips are selected in every view.
     */
    override fun onEffectClick(effectBean: EditBean) {
        if (effectBean is EffectClip) {
            mEffectEditLayout.setSelectedEffect(effectBean)
            showFunSecondBar(true, effectBean.index, effectBean)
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

    /**
     * After a drag or pinch the current frame renders again, and a moved clip gets its time change
     * recorded.
     */
    override fun onEffectGestureFinished(effectBean: EditBean?, apply: Boolean, edit: Boolean) {
        val time = mVideoEditorManager.getPlaybackPosition()
        mVideoEditorManager.applyAtTime(time, mCustomGestureFrameLayout, false)
        if (effectBean != null) {
            applyEffectTime(effectBean)
            updateViews()
        }
    }

    override fun onEffectTrimmed(effectBean: EditBean, originStart: Long, originEnd: Long?, apply: Boolean) {
        // The controller moves the clip to its new times before the views refresh; with apply, the
        // move is also recorded and an open trim view is reopened.
        mVideoEditorManager.moveBean(effectBean, originStart, originEnd)
        updateViews()
        if (apply) {
            applyEffectTime(effectBean)
            if (isMenuVisible) {
                setTrimMode(true, currentTrimTarget)
            }
        }
    }

    // Records an undo step: the previous state carries the layout's previous start and end times
    private fun applyEffectTime(effectBean: EditBean) {
        val prevBean = effectBean.duplicate()
        prevBean.timeRange.dstStartTime = mEffectEditLayout.getPrevDstStartTime()
        prevBean.timeRange.dstEndTime = mEffectEditLayout.getPrevDstEndTime()
        val prevDurationAction = DurationAction(prevBean)
        val durationAction = DurationAction(effectBean.duplicate())
        // The action holding the new state is pushed, with the state carrying the layout's
        // previous start and end times linked as its next.
        durationAction.next = prevDurationAction
        onAction(durationAction)
    }

    override fun onEffectChanged() {
        updateViews()
    }

    /**
     * Resizes the clip in the controller, refreshes, and reopens the trim view only when
     * refreshTrimBarOnTimeChange is set.
     */
    override fun onEffectTimeChanged(effectBean: EditBean, start: Long, end: Long, apply: Boolean) {
        mVideoEditorManager.resizeBean(effectBean, start, end, apply)
        updateViews()
        if (isMenuVisible && refreshTrimBarOnTimeChange) {
            setTrimMode(true, currentTrimTarget)
        }
    }

    /**
     * Opens the album with the current media list; the picks come back in onActivityResult under
     * request 10003.
     */
    override fun onAddMediaClick() {
        AlbumActivity.startForResult(
            this, "dlakjsot",
            thumbnails,
            10003
        )
    }

    /**
     * Stops the music preview, syncs the overlay, deletes the clip in the controller, removes its
     * view and clears the selection if it was the selected clip.
     */
    override fun deleteEffect(effectBean: EditBean) {
        updatePlayButton(false, currentAudioBean)
        mVideoEditorManager.syncOverlay(mCustomGestureFrameLayout)
        mVideoEditorManager.deleteBean(effectBean)
        mCustomGestureFrameLayout.removeEffectView(effectBean)
        deselectClip(effectBean)
        if (isEditorReady) {
            setupBottomFunctions(true)
        }
        updateViews()
    }

    /**
     * The clip is deleted only when the dialog is confirmed, and run is called after the delete.
     */
    private fun confirmDeleteEffect(effectBean: EditBean, run: Runnable?) {
        DialogHelper.showConfirmDialog(
            this, R.string.video_edit_dialog_del_effect_desc, -1,
            R.string.video_edit_dialog_btn_cancel, R.string.video_edit_dialog_btn_yes,
            {
                deleteEffect(effectBean)
                run?.run()
            }
        )
    }

    /**
     * Passes the ids of the given list, in their order, to reorderByIds and refreshes only when it
     * reports a change.
     */
    fun removeEffects(beans: List<EditBean>) {
        val ids = beans.map { it.id }
        if (mVideoEditorManager.reorderByIds(ids)) {
            updateViews()
        }
    }

    private fun updateUndoRedoButtons() {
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

    /**
     * Full screen deselects every clip, blocks editing, hides the tools, undo and redo and the
     * title, pauses playback and hides the overlay. Leaving shows them again and restores the
     * overlay only when shouldShowOverlay allows it.
     */
    private fun toggleFullScreen() {
        isFullScreen = !isFullScreen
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

        // Both directions end by syncing the overlay with the preview.
        mVideoEditorManager.syncOverlay(mCustomGestureFrameLayout)
    }

    /**
     * Called with the chosen resolution. The export starts only when at least one clip, not of
     * kind 1, starts before the video ends and has a length.
     */
    override fun onQualitySelected(quality: ExportSettings.Resolution) {
        mVideoEditorManager.pausePlayback(mCustomGestureFrameLayout)
        val totalDuration = mVideoEditorManager.mainTrack.totalDuration
        // Only non-type-1 clips that start before the end of the video and have a length count
        val deletedVideoClips = mVideoEditorManager.mainTrack.beans
            .filter {
                it.kind != 1
                        && it.timeRange.dstStartTime < totalDuration && it.duration > 0
            } as MutableList<EditBean>

        val deletedMusicClips = mVideoEditorManager.overlayTrack.beans
            .filter {
                it.kind != 1
                        && it.timeRange.dstStartTime < totalDuration && it.duration > 0
            }

        // The overlay clips are added to the first list, so the check below sees both tracks.
        deletedVideoClips.addAll(deletedMusicClips)

        if (deletedVideoClips.isNotEmpty() || deletedMusicClips.isNotEmpty()) {

            // The gate ad at position 1 is shown; if it was not, a save ad is loaded for
            // showAdThen to show after the export.
            val ad = EditorAdGate.Builder().addPosition(1).show(this)
            if (!ad) {
                reportEditorSave()
            }
            // The overlay's animation runs for the main track's total duration.
            showSaving(true, delay = mVideoEditorManager.mainTrack.totalDuration)
            // Whether the gate ad was shown is passed as shareMode, which later skips the save ad.
            saveVideo(ad, quality)
        }
    }

    private lateinit var toolbarLayout: LinearLayout
    private lateinit var toolbarTabsScrollView: IndicativeHorizontalScrollView

    /**
     * Exports the project to a new output file on a worker and, when it succeeds, opens
     * ShareActivity with a preview. When no output file can be created, nothing happens.
     */
    fun saveVideo(shareMode: Boolean, quality: ExportSettings.Resolution) {
        val videoFile = MediaFiles.getOutputFile(applicationContext, 3, false)
        videoFile?.let { file ->
            object : AsyncTask<Void, Void, ShellRunner.CommandResult>() {
                override fun onPreExecute() {
                    super.onPreExecute()
                }

                // The export runs inside doInBackground and reports through its callback, so this
                // task always returns null and onPostExecute does nothing.
                override fun doInBackground(vararg params: Void): ShellRunner.CommandResult? {
                    // The theme state goes to the exporter only when a theme is applied.
                    val themeState = if (mVideoEditorManager.hasTheme) mVideoEditorManager.themeState else null
                    val start = System.currentTimeMillis()
                    val textTrack = mVideoEditorManager.mainTrack
                    val soundTrack = mVideoEditorManager.overlayTrack
                    val videoPath = file.absolutePath
                    VideoExporter.export(themeState, textTrack, soundTrack, mCustomGestureFrameLayout, videoPath, quality,
                        object : VideoExporter.ExportCallback {
                            override fun onStart() {
                            }

                            override fun onFinish(result: ShellRunner.CommandResult) {
                                if (DebugUtils.isDebug()) {
                                    ErrorLogger.debug(logTag, "save run time: " + (System.currentTimeMillis() - start))
                                }
                                // The result is handled on the UI thread, which the frame capture
                                // and the views need.
                                runOnUiThread {
                                    var hasFrame = false
                                    // Only exit code 0 gives a preview and the share screen; -2
                                    // and every other code give none.
                                    val previewBitmap = when (result.exitCode) {
                                        0 -> {
                                            // Without a theme, a frame at 100 ms is captured from
                                            // the preview and scaled to the video rect; with a
                                            // theme, or when capture fails, a thumbnail is made
                                            // from the saved file.
                                            val frameBitmap = if (mVideoEditorManager.hasTheme) null else mVideoEditorManager.captureFrame(100L, mCustomGestureFrameLayout)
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
                                            // visible to other apps before the share screen opens.
                                            this@VideoEditorActivity.sendBroadcast(Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(File(path))))
                                            ShareActivity.start(this@VideoEditorActivity, previewBitmap, path, shareMode)
                                        } else null

                                        // In shareMode, or when showAdThen shows no cached ad, the
                                        // preview runs at once; otherwise the ad runs it when it
                                        // closes.
                                        if (shareMode || !showAdThen(previewRunnable)) {
                                            previewRunnable?.run()
                                        }
                                    }
                                    // The overlay runs its completion step first and then calls
                                    // finishTask.
                                    showSaving(false, showCompleted = true, his = finishTask)
                                }
                            }
                        })
                    return null
                }

                override fun onPostExecute(result: ShellRunner.CommandResult?) {
                    super.onPostExecute(result)
                }
            }.executeOnExecutor(AsyncTask.executor)
        }
    }

    /**
     * Handles the fixed buttons and the six main tabs by view id; each branch returns, and unknown
     * ids do nothing.
     */
    override fun onClick(view: View?) {
        val viewId = view?.id
        if (viewId == bottomBackItem?.getRootViewId()) {
            createMainTabItems()
            return
        } else if (viewId == themeTab?.getRootViewId()) {
            showBottomThemeFun(true)
            return
        } else if (viewId == musicTab?.getRootViewId()) {
            // The music tab opens the trim bar for the last selected music clip when it is not the
            // theme's track; otherwise it opens the music list, in replace mode for the theme's
            // track.
            var selectedClip = lastAudioBean
            if (selectedClip != null && selectedClip !== mVideoEditorManager.themeState.musicTrack) {
                mCustomGestureFrameLayout.setSelectedEffect(selectedClip)
                mEffectEditLayout.setSelectedEffect(selectedClip)
            }

            // Check if we should show the trim bar for an existing clip
            if (lastAudioBean != null && lastAudioBean !== mVideoEditorManager.themeState.musicTrack) {
                showTrimBar(true, selectedClip)
                return
            }

            // Otherwise show the music list
            showBottomMusicList(true, selectedClip != null, selectedClip)
            return
        } else if (viewId == formatTab?.getRootViewId()) {
            setFrameCropVisible(true)
            return
        } else if (viewId == stickerTab?.getRootViewId()) {
            showBottomStickerFun(true)
            return
        } else if (viewId == textTab?.getRootViewId()) {
            addText()
            setFontPanelVisible(true)
            return
        } else if (viewId == trimTab?.getRootViewId()) {
            setupBottomFunctions(true)
            return
        } else if (viewId == R.id.back) {
            finish()
            return
        } else if (viewId == R.id.save) {
            // Save Logic
            mVideoEditorManager.pausePlayback(mCustomGestureFrameLayout)
            updatePlayButton(false, currentAudioBean)

            // The export dialog opens when nothing premium is used, the user has purchased, or
            // purchases are disabled; otherwise the billing screen opens.
            if (!mVideoEditorManager.hasChanges || BillingManager.isPurchased() || !BillingManager.isPurchaseEnabled()) {
                mSaveDialog.show()
            } else {
                BillingActivity.start(this, "video-edit-theme")
            }
            return
        } else if (viewId == R.id.iv_revert) {
            if (mVideoEditorManager.canUndo()) {
                // The activity is passed twice, as the history's two listeners; after the undo the
                // current frame renders again without playing.
                mVideoEditorManager.undo(this, this)
                val currentPos = mVideoEditorManager.getPlaybackPosition()
                mVideoEditorManager.applyAtTime(currentPos, mCustomGestureFrameLayout, false)
            }
            return
        } else if (viewId == R.id.iv_restore) {
            if (mVideoEditorManager.canRedo()) {
                mVideoEditorManager.redo(this, this)
                val currentPos = mVideoEditorManager.getPlaybackPosition()
                mVideoEditorManager.applyAtTime(currentPos, mCustomGestureFrameLayout, false)
            }
            return
        } else if (viewId == R.id.iv_play) {
            // Play/Pause Toggle
            if (mVideoEditorManager.isRendering) {
                mVideoEditorManager.pausePlayback(mCustomGestureFrameLayout)
            } else {
                // Playing clears the clip selection in both views, starts from the current
                // position and stops any music clip preview.
                mEffectEditLayout.setSelectedEffect(null)
                mCustomGestureFrameLayout.setSelectedEffect(null)
                val currentPos = mVideoEditorManager.getPlaybackPosition()
                mVideoEditorManager.applyAtTime(currentPos, mCustomGestureFrameLayout, true)
                updatePlayButton(false, currentAudioBean)
            }
            return
        } else if (viewId == R.id.iv_full_screen) {
            toggleFullScreen()
            return
        }
    }

    /**
     * The clip tools and list are rebuilt in their current state, and the new order is recorded
     * through changeOrder; undo and redo update only when it reports a change.
     */
    override fun onEffectOrderChanged(prevEffectBeanIds: List<Int>) {
        setupBottomFunctions(isEditorReady)
        showEffectList(isEditorReady, forceRefresh = true)
        val newIds = mVideoEditorManager.getActiveBeans().map { it.id }
        // The new order comes from the controller's active beans, compared with the order from
        // before the change.
        if (mVideoEditorManager.changeOrder(newIds, prevEffectBeanIds)) {
            updateUndoRedoButtons()
        }
    }

    override fun setTrimTarget(target: EditBean) {
        currentTrimTarget = target
    }

    /**
     * Resizes the clip in the controller; a null end is passed on as is. Unless dontSeek is set,
     * the preview jumps to the clip's new start.
     */
    override fun trimEffectInSelfBoxed(box: EditBean, start: Long, end: Long?, dontSeek: Boolean) {
        mVideoEditorManager.resizeBean(box, start, end, true)
        updateViews()
        if (!dontSeek) mVideoEditorManager.applyAtTime(box.timeRange.dstStartTime, mCustomGestureFrameLayout, false)
    }

    /**
     * The non-null form hands straight to trimEffectInSelfBoxed.
     */
    override fun trimEffectInSelf(box: EditBean, start: Long, end: Long, dontSeek: Boolean) =
        trimEffectInSelfBoxed(box, start, end, dontSeek)

    override fun onTrimStart() {
        mVideoEditorManager.pausePlayback(mCustomGestureFrameLayout)
    }

    /**
     * Ending a trim closes the trim view if it is open and clears the clip selection.
     */
    override fun onTrimEnd() {
        if (isMenuVisible) setTrimMode(false)
        clearSelection()
    }

    override fun setSelected(clip: EditBean, select: Boolean, animation: Boolean) {
        if (select) selectClip(clip) else deselectClip(clip)
    }

    /**
     * Clears the selection in the effect list and the timeline.
     */
    override fun clearSelection() {
        currentEffect = null
        effectListView?.setCurrentSelectEffectBean(null)
        mEffectEditLayout.setSelectedEffect(null)
    }

    override fun selectClip(clip: EditBean) {
        currentEffect = clip
        effectListView?.setCurrentSelectEffectBean(clip)
        mEffectEditLayout.setSelectedEffect(clip)
    }

    /**
     * Only the selected clip clears the selection; other clips leave it alone.
     */
    override fun deselectClip(clip: EditBean) {
        if (currentEffect?.id == clip.id) clearSelection()
    }

    /** The preview can take the clips once it is laid out, on the UI thread. */
    private fun isPreviewReady(): Boolean =
        Looper.myLooper() == Looper.getMainLooper() && mCustomGestureFrameLayout.width > 0

    /**
     * post runs the runnable on the UI thread once the preview's message queue handles it.
     */
    private fun runIfReady(runnable: Runnable) {
        mCustomGestureFrameLayout.post(runnable)
    }

    /**
     * Sets isTrimming, which controls whether updateViews renders the current frame again.
     */
    private fun setReady(ready: Boolean) {
        isTrimming = ready
    }

    /** The theme action of the theme being loaded, recorded when it has loaded. */
    private var pendingThemeAction: ListAction? = null

    /** ThemeSetup's report: the theme's plugin is loaded (or not) for the theme picked. */
    internal fun onThemeLoaded(effect: OnlineEffect?, plugin: IThemePlugin?, loaded: Boolean) {
        setLoadingVisible(false)
        // The loading view hides for every result, but a result for a theme that is no longer
        // selected is dropped.
        if (effect != onlineEffect) return
        val action = pendingThemeAction
        pendingThemeAction = null
        // On failure the theme from before the pick comes back from the pending action's old
        // values, applied locally so no new action is recorded.
        if (!loaded || plugin == null) {
            ToastUtils.show(getString(R.string.video_edit_theme_load_failed))
            // The theme that was on before comes back, as an undo of the pick would bring it.
            action?.oldValues?.let {
                val oldEffect = it[0] as? OnlineEffect
                val oldPlugin = it[1] as? IThemePlugin
                refreshSelection(oldEffect, oldPlugin)
                applyTheme(oldEffect, oldPlugin, true)
            }
            return
        }
        // The pending theme action is recorded only once the plugin has loaded.
        action?.let { onAction(it) }
        // The plugin is checked against this app's version code; an unsupported theme stays
        // recorded but is not applied, and the upgrade dialog appears.
        if (!plugin.support(packageManager.getPackageInfo(packageName, 0).versionCode)) {
            showUnsupportedDialog()
            return
        }
        mVideoEditorManager.applyTheme(plugin)
        updateViews()
    }

    /**
     * Tag of each transition item: the style type and the theme clip it was opened from, or null
     * for the whole theme.
     */
    data class CutTo(
        val cutType: String,
        val effectBean: EffectClip?
    )

    /**
     * While the saving overlay is visible, back cancels the export instead of leaving the screen.
     */
    override fun onBackPressed() {
        if (savingView?.visibility == View.VISIBLE) {
            showSaving(false, true)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * When online data has loaded and the theme list is showing, it is rebuilt so the placeholders
     * are replaced.
     */
    override fun onLoaded() {
        if (isMuted) {
            showBottomThemeFun(true)
        }
    }


    /**
     * A separate AdLoader from the adLoader field; it is created on the first save and used by
     * showAdThen and releaseAd.
     */
    private var eventTracker: AdLoader? = null

    /**
     * Loads the editor_save ad with its config so showAdThen can show it when the export finishes.
     */
    private fun reportEditorSave() {
        if (eventTracker == null) {
            eventTracker = AdLoader()
        }
        eventTracker?.loadAd("editor_save", AdConfig.editorSaveConfig())
    }

    /**
     * True only when a cached ad was shown; with no tracker the result is false, and the caller
     * runs the preview itself.
     */
    private fun showAdThen(afterAdRunnable: Runnable?) = eventTracker?.showCachedAd(this, afterAdRunnable) == true

    /**
     * Clears the ad cache of the tracker, if one was created; called from onDestroy.
     */
    private fun releaseAd() {
        eventTracker?.clearCache()
    }
}


/**
 * Holds four values so showFunSecondBar can destructure the text bean, the enable flag, the title
 * and the switch title from one when expression.
 */
data class Quadruple<out A, out B, out C, out D>(
        val first: A,
        val second: B,
        val third: C,
        val fourth: D
)

