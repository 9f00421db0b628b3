package com.pribelio.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.ad.cache.AdLoader
import com.android.absbase.utils.DisplayUtils
import com.android.absbase.utils.ResourceUtils
import com.pribelio.R
import com.pribelio.app.Base2Activity
import com.pribelio.function.AspectRatio
import com.pribelio.function.editor.ClipSelectionListener
import com.pribelio.function.editor.EditorController
import com.pribelio.function.editor.EffectTrimmer
import com.pribelio.function.editor.PositionListener
import com.pribelio.function.editor.action.ActionApplier
import com.pribelio.function.editor.action.ActionHistory
import com.pribelio.function.editor.track.EditBean
import com.pribelio.function.editor.track.MusicClip
import com.pribelio.function.online.OnlineDataManager
import com.pribelio.function.online.OnlineEffect
import com.pribelio.function.timer.PlaybackTimer
import com.pribelio.plugins.theme.IThemePlugin
import com.pribelio.ui.bean.ThumbnailBean
import com.pribelio.ui.dialog.ExportSettings
import com.pribelio.ui.widget.CircleSeekBar
import com.pribelio.ui.widget.ColorView
import com.pribelio.ui.widget.EffectEditLayout
import com.pribelio.ui.widget.EffectListView
import com.pribelio.ui.widget.FontView
import com.pribelio.ui.widget.IndicativeHorizontalScrollView
import com.pribelio.ui.widget.LoadingView
import com.pribelio.ui.widget.MediaTrimView
import com.pribelio.ui.widget.SavingVideoView
import com.pribelio.ui.widget.SoundTrimView
import com.pribelio.ui.widget.gesture.CustomGestureFrameLayout

/**
 * The activity is its own listener, applier and trimmer for many collaborators, so it passes
 * itself to them, as onCreate does with the editor controller.
 */
class VideoEditorActivity : Base2Activity(),
        View.OnClickListener,
        PlaybackTimer.TimerListener,
        ActionHistory.ChangeListener,
        ActionHistory.ActionListener,
        ActionApplier,
        EffectTrimmer,
        PositionListener,
        ClipSelectionListener,
        OnlineDataManager.Listener,
        ExportSettings.ThemeListener, EffectEditLayout.EffectEditListener, CustomGestureFrameLayout.GestureFrameListener {

    companion object {
        /**
         * The fully qualified class name is used, so the tag is
         * "com.pribelio.ui.VideoEditorActivity".
         */
        private val logTag = VideoEditorActivity::class.java.name

        fun start(context: Context, dataKey: String, funType: Int) {
            // No FLAG_ACTIVITY_NEW_TASK is added, so callers are expected to pass an Activity
            // context rather than an application context.
            context.startActivity(Intent(
                    context, VideoEditorActivity::class.java
            ).also {
                // The data is handed over as a string key, not as the picked items themselves; the
                // extra name must match whatever reads it on the receiving side.
                it.putExtra(
                        "pick_data_temp_storage_key", dataKey
                )
                // Read back in onCreate under the same name, where a missing value becomes 0.
                it.putExtra("fun_type", funType)
            })
        }
    }

    private var bottomMenuShown = false
    private var cropPanel: ItemHolder? = null
    private var secondaryMenuShown = false
    private var mosaicPanel: ItemHolder? = null
    private var isLoaded = false
    private var bottomMenuContainer: ViewGroup? = null
    private var maskPanel: ItemHolder? = null
    private var itemCount = 0
    private var isPlaying = false
    private var bottomContainer: LinearLayout? = null
    private var animPanel: ItemHolder? = null
    private var cutPanel: ItemHolder? = null
    private var isExporting = false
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
    /**
     * lateinit: any read before it is assigned throws instead of yielding null.
     */
    private lateinit var mEffectEditLayout: EffectEditLayout
    private var selectedTab: ItemHolder? = null
    private var backButton: ImageView? = null
    private var copyPanel: ItemHolder? = null
    private var readyForSaving = false
    private var secondaryMenuScrollView: IndicativeHorizontalScrollView? = null
    private var adLoader: AdLoader? = null
    private var mRevertAndRestoreLayout: ViewGroup? = null
    private var mBtnSave: TextView? = null
    private lateinit var mBottomHorizontalScrollView: IndicativeHorizontalScrollView
    private var fontPanelShown = false
    private var eraserPanel: ItemHolder? = null
    private var dialogPanel: ItemHolder? = null
    private var mBtnTitle: TextView? = null
    private var opacityPanel: ItemHolder? = null
    private var effectPanel: ItemHolder? = null
    private var toolPanel: ItemHolder? = null
    private var filterPanel: ItemHolder? = null
    private var fontSecondMenuShown = false
    private var mergePanel: ItemHolder? = null
    private var progressBar: CircleSeekBar? = null
    private var effectEditTag = false
    /**
     * Set in onCreate; every later use relies on onCreate having run first.
     */
    private lateinit var mVideoEditorManager: EditorController
    private var isMuted = false
    private var selectedPosition = 0
    private var audioPanel: ItemHolder? = null
    private var soundtrackPanel: ItemHolder? = null
    private var bottomPanelVisible = false
    private var currentEditorBean: EditBean? = null
    private var colorView: ColorView? = null
    private var functionName: String? = null
    private var effectButton: ItemHolder? = null
    private var infoText: TextView? = null
    private var slowMotionPanel: ItemHolder? = null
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
    private var funType = 0
    private var effectListView: EffectListView? = null
    private var colorPanel: ItemHolder? = null
    private var onlineEffect: OnlineEffect? = null
    private var selectedEditBean: EditBean? = null
    private var loadingView: LoadingView? = null
    private var frameCropShown = false
    private var speedSeekbar: CircleSeekBar? = null
    private var savedThumbnails: ArrayList<ThumbnailBean>? = null
    private var durationText: TextView? = null
    private var fontSecondMenuRoot: ViewGroup? = null
    private var fontColorTab: ItemHolder? = null
    private lateinit var mCustomGestureFrameLayout: CustomGestureFrameLayout
    private var saveDialog: ExportSettings? = null
    private var timeText: TextView? = null
    private var brushPanel: ItemHolder? = null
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
    /**
     * Property initializers like this run at construction, before onCreate.
     */
    private val mainColorTone = ResourceUtils.getColor(R.color.main_color_tone)
    private var allItems: ArrayList<ItemHolder> = ArrayList()
    private var topPanels: ArrayList<ItemHolder> = ArrayList()
    private var frameCropTabs: ArrayList<ItemHolder> = ArrayList()
    private var ratioTabs: ArrayList<ItemHolder> = ArrayList()
    private val maxColumns = 4
    private val defaultMode = 1
    private val secondaryMode = 2
    private var speedTabs: ArrayList<ItemHolder> = ArrayList()
    private var thumbWidth = 128
    private var thumbHeight = 128
    private var animTabs: ArrayList<ItemHolder> = ArrayList()
    private var maskTabs: ArrayList<ItemHolder> = ArrayList()
    /**
     * Starts from AspectRatio.getDefault() until it is replaced.
     */
    private var configManager: AspectRatio = AspectRatio.getDefault()
    private var beautyTabs: ArrayList<ItemHolder> = ArrayList()
    private var fontSizeValue = 100
    private var bottomItems: ArrayList<ItemHolder> = ArrayList()
    private var secondaryPanels: ArrayList<ItemHolder> = ArrayList()
    /**
     * Unlike the other state flags, this one starts as true.
     */
    private var isReady = true
    /**
     * Converted to pixels once, when the activity is constructed.
     */
    private val cornerRadius = DisplayUtils.dpToPx(10f)
    private val bottomButtonWidth = ResourceUtils.getDimension(R.dimen.video_edit_bottom_btn_width)
    private val bottomTabSpacing = ResourceUtils.getDimension(R.dimen.video_edit_bottom_main_btn_width)
    private val sideMargin = ResourceUtils.getDimension(R.dimen.video_edit_bottom_second_btn_width)
    private var frameBitmaps: List<List<Bitmap>> = ArrayList()
    /**
     * Page numbering starts at 1, not 0.
     */
    private var currentPage = 1

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // The layout is set before any view setup, so initViews can look up its views.
        setContentView(R.layout.activity_video_edit)

        // Assigned before initViews and loadEffectsFromIntent; reading this lateinit field earlier
        // throws UninitializedPropertyAccessException.
        mVideoEditorManager = EditorController(this)
        mVideoEditorManager.withTransition(this)

        // Both a null intent and an absent extra give funType 0.
        funType = intent?.getIntExtra("fun_type", 0) ?: 0
        // The bundle is null on a fresh launch, so savedThumbnails stays null unless the activity
        // is being recreated with state saved under this key.
        savedThumbnails = bundle?.getParcelableArrayList("save_restore_thumb")

        initViews()
        loadEffectsFromIntent()

        // Registration comes last, after the views and effects from the intent are in place.
        OnlineDataManager.getInstance().addListener(this)
    }
}
