package com.pribelio.ui

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.pribelio.R
import com.pribelio.app.Base2Activity
import com.pribelio.function.editor.ClipSelectionListener
import com.pribelio.function.editor.EditorController
import com.pribelio.function.editor.EffectTrimmer
import com.pribelio.function.editor.PositionListener
import com.pribelio.function.editor.action.ActionApplier
import com.pribelio.function.editor.action.ActionHistory
import com.pribelio.function.export.ExportPipeline
import com.pribelio.function.export.VideoExporter
import com.pribelio.function.online.OnlineDataManager
import com.pribelio.function.timer.PlaybackTimer
import com.pribelio.ui.dialog.ExportSettings
import com.pribelio.ui.widget.EffectEditLayout
import com.pribelio.ui.widget.IndicativeHorizontalScrollView
import com.pribelio.ui.widget.LoadingView
import com.pribelio.ui.widget.SavingVideoView
import com.pribelio.ui.widget.gesture.CustomGestureFrameLayout

/**
 * One instance serves as every listener registered in initViews, so these callbacks all run on
 * this activity.
 */
class VideoEditorActivity : Base2Activity(), View.OnClickListener, PlaybackTimer.TimerListener,
    ActionHistory.ChangeListener, ActionHistory.ActionListener, ActionApplier, EffectTrimmer, PositionListener,
    ClipSelectionListener, OnlineDataManager.Listener, ExportSettings.ThemeListener,
    EffectEditLayout.EffectEditListener, CustomGestureFrameLayout.GestureFrameListener {
    private var bottomTabItem1: ItemHolder? = null
    private lateinit var bottomContainer: ViewGroup
    private lateinit var mBtnSave: TextView
    private lateinit var bottomFunSecondLayout: LinearLayout
    private lateinit var bottomHorizontalScrollView: IndicativeHorizontalScrollView
    private var loadingView: LoadingView? = null
    private var bottomTabItem2: ItemHolder? = null
    private lateinit var mBtnPlay: ImageView
    private lateinit var mSaveDialog: ExportSettings

    private var bottomRightItem1: ItemHolder? = null
    private lateinit var bottomFunSecondScrollView: IndicativeHorizontalScrollView
    private lateinit var mBtnRevert: ImageView
    private lateinit var mBtnFullScreen: ImageView
    private lateinit var mRevertAndRestoreLayout: ViewGroup
    private lateinit var bottomFunLayout: LinearLayout
    private lateinit var functionContainer: ViewGroup
    private lateinit var mEffectEditLayout: EffectEditLayout
    private lateinit var mBtnRestore: ImageView
    private lateinit var rootLayout: RelativeLayout
    private var bottomBackItem: ItemHolder? = null
    private lateinit var mVideoEditorManager: EditorController
    private lateinit var mCustomGestureFrameLayout: CustomGestureFrameLayout
    private  lateinit var mBtnBack: ImageView
    private var funType = 0
    private var savingView: SavingVideoView? = null

    // Shows the saving overlay, cancels the running export, or finishes it (after the completion animation if requested).
    private fun showSaving(
        z: Boolean,
        z2: Boolean = false,
        showCompleted: Boolean = false,
        his: Runnable? = null,
        delay: Long = 10000L
    ) {
        // A ViewStub can be inflated only once, so the overlay is inflated only on the first show
        // and reused after that. A hide or cancel before any show leaves it null, and the null
        // checks below skip the view calls.
        if (savingView == null && z) {
            val inflate = (findViewById<View>(R.id.saving_view) as ViewStub).inflate() as SavingVideoView
            inflate.setCancelClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // The overlay's cancel button takes the z2 branch, which aborts the export.
                    showSaving(false, true)
                }
            })
            savingView = inflate
        }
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
            // Both the exporter and the pipeline are cancelled. The cancel branch runs even when
            // the overlay was never inflated.
            VideoExporter.cancel()
            ExportPipeline.cancel()
        } else {
            val completionTimeout = if (showCompleted) 300L else 0L

            // his runs before the overlay's progress is reset, so the caller's follow-up happens
            // first.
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
            // Without showCompleted, the follow-up runs at once with a 0 timeout. Otherwise it
            // waits until the overlay's completion animation calls back, and then passes 300.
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
     * The back item is built once, but its listener is replaced on every call. Hiding uses GONE,
     * so the item gives up its space in the bar.
     */
    private fun setupBackItem(z: Boolean, clickBack: View.OnClickListener = this) {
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
        if (z) {
            if (bottomBackItem != null) {
                bottomBackItem!!.setVisibility(View.VISIBLE)
            }
        } else if (bottomBackItem != null) {
            bottomBackItem!!.setVisibility(View.GONE)
        }
    }

    private fun setupBottomTabItem1(
        z: Boolean, str: Int? = null, img: Int? = null, enable: Boolean = true,
        clickLeftOne: View.OnClickListener? = null
    ): ItemHolder {
        // The holder is reused after the first call. A null str or img keeps the text and icon
        // from an earlier call.
        val temp = if (bottomTabItem1 == null) {
            ItemHolder.createFromId(
                this,
                R.id.bottom_tab_item_left_1,
                str,
                img,
                clickLeftOne
            )
        } else {
            bottomTabItem1!!
        }
        bottomTabItem1 = temp
        temp.setOnClickListener(clickLeftOne)
        if (str != null) {
            temp.setText(str)
        }
        if (img != null) {
            temp.setImageResource(img)
        }
        // A disabled item is only drawn at 0.2 alpha. The click listener is still set just above.
        if (enable) {
            temp.getRootView()?.setAlpha(1.0f)
        } else {
            temp.getRootView()?.setAlpha(0.2f)
        }
        // The tag is cleared on every call, so nothing stored by an earlier mode carries over.
        temp.setTag(null)
        temp.setVisible(z)
        return temp
    }

    private fun setupBottomTabItem2(
        z: Boolean,
        str: Int? = null,
        i: Int? = null,
        z2: Boolean = true,
        clickBottomTabItem2: View.OnClickListener? = null
    ): ItemHolder {
        val temp = if (bottomTabItem2 == null) {
            ItemHolder.createFromId(
                this,
                R.id.bottom_tab_item_left_2,
                str,
                i,
                clickBottomTabItem2
            )
        } else {
            bottomTabItem2!!
        }
        bottomTabItem2 = temp
        temp.setOnClickListener(clickBottomTabItem2)
        if (str != null) {
            temp.setText(str)
        }
        if (i != null) {
            temp.setImageResource(i)
        }

        if (z2) {
            temp.getRootView()?.setAlpha(1.0f)
        } else {
            temp.getRootView()?.setAlpha(0.2f)
        }

        temp.setTag(null)
        temp.setVisible(z)
        return temp
    }

    /**
     * Unlike the left items, z2 defaults to false here, so this item is dimmed unless the caller
     * passes true. Its tag is not cleared.
     */
    private fun setupRightBottomTabItem1(
        z: Boolean,
        str: Int? = null,
        i: Int? = null,
        z2: Boolean = false,
        clickListener: View.OnClickListener? = null
    ) {
        if (bottomRightItem1 == null) {
            bottomRightItem1 = ItemHolder.createFromId(
                this,
                R.id.bottom_tab_item_right_1,
                str,
                i,
                clickListener
            )
        }
        bottomRightItem1?.setOnClickListener(clickListener)
        if (str != null) {
            bottomRightItem1?.setText(str)
        }
        if (i != null) {
            bottomRightItem1?.setImageResource(i)
        }
        if (z2) {
            bottomRightItem1?.getRootView()?.setAlpha(1.0f)
        } else {
            bottomRightItem1?.getRootView()?.setAlpha(0.2f)
        }
        if (bottomRightItem1 != null) {
            bottomRightItem1!!.setVisible(z)
        }
    }

    override fun onPlayStart() {
        mBtnPlay.setImageResource(R.drawable.icon_edit_pause)
    }

    override fun onPlayPause() {
        mBtnPlay.setImageResource(R.drawable.icon_edit_play)
    }

    override fun onProgress(l: Long, j: Long, z: Boolean) {
        // Only the second time value and the flag reach the gesture layer; l is ignored.
        mVideoEditorManager.applyGesture(j, mCustomGestureFrameLayout, z)
    }

    override fun onFinish() {
        mBtnPlay.setImageResource(R.drawable.icon_edit_play)
        // The gesture is ended when playback finishes, so the last frame's gesture state does not
        // linger.
        mVideoEditorManager.endGesture(mCustomGestureFrameLayout)
    }

    /**
     * This uses the same inflate-once ViewStub pattern as the saving overlay.
     */
    private fun setLoadingVisible(z: Boolean) {
        if (loadingView == null && z) {
            loadingView = (findViewById<View>(R.id.loading_view) as ViewStub).inflate() as LoadingView
        }
        if (z) {
            if (loadingView != null) {
                loadingView!!.show()
            }
        } else if (loadingView != null) {
            loadingView!!.hide()
        }
    }

    private fun initViews() {
        bottomContainer = findViewById(R.id.title_panel)
        mEffectEditLayout = findViewById<View>(R.id.effect_edit) as EffectEditLayout
        mEffectEditLayout.setOnEffectStateChangeListener(this)
        mEffectEditLayout.setOnEffectSelectListener(this)
        mEffectEditLayout.setOnEffectEditListener(this)
        mEffectEditLayout.setOnDragStateListener(this)
        bottomFunLayout = findViewById(R.id.bottom_fun_layout)
        rootLayout = findViewById(R.id.bottom_bar_second_container)
        bottomFunSecondLayout = findViewById(R.id.bottom_fun_second_layout)
        bottomFunSecondScrollView =
            findViewById<View>(R.id.bottom_fun_second_scroll_view) as IndicativeHorizontalScrollView
        bottomHorizontalScrollView =
            findViewById<View>(R.id.bottom_fun_scroll_view) as IndicativeHorizontalScrollView
        functionContainer = findViewById<View>(R.id.rl_function_container) as ViewGroup
        mRevertAndRestoreLayout = findViewById<View>(R.id.revert_and_restore) as ViewGroup
        mBtnRevert = findViewById(R.id.iv_revert)
        mBtnRevert.setOnClickListener(this)
        // Undo and redo start dimmed at 0.2 alpha, until updateUndoRedoButtons below sets their
        // real state.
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
        // The tab items are created before the second bar is hidden and before the editor is wired
        // up.
        createBottomTabItems()
        setBottomBarSecondVisible(false)
        // mVideoEditorManager and funType are not assigned here, so both must be set before
        // initViews runs. Otherwise the lateinit access throws.
        mVideoEditorManager.withTransition(mEffectEditLayout)
        mVideoEditorManager.pushAction(this)
        // This runs after pushAction, so the buttons reflect that action.
        updateUndoRedoButtons()
        // The loading view is shown here and is not hidden anywhere in this method.
        setLoadingVisible(true)
        mSaveDialog = ExportSettings(this)
        mSaveDialog.setCancelable(true)
        mSaveDialog.setThemeListener(this)
        mEffectEditLayout.setOnItemListener(object : EffectEditLayout.ItemListener {
            override fun onItemSelected() {
                initControls(this@VideoEditorActivity)
                showEffectList(isEditorReady(this@VideoEditorActivity), null)
            }
        })
        // Only 1 and 2 open an initial tool; any other value leaves the default bottom bar.
        when (funType) {
            1 -> applyTrackOptions(true, false, null)
            2 -> setFrameCropVisible(true)
        }
    }

    companion object Launcher {
        /**
         * The extras are written under "pick_data_temp_storage_key" and "fun_type". The activity
         * must read back these exact keys.
         */
        fun start(context: Context, dataKey: String, i: Int) {
            val intent = Intent(context, VideoEditorActivity::class.java)
            intent.putExtra("pick_data_temp_storage_key", dataKey)
            intent.putExtra("fun_type", i)
            context.startActivity(intent)
        }
    }
}
