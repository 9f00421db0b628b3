package com.pribelio.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.android.absbase.utils.DisplayUtils
import com.android.absbase.utils.ResourceUtils
import com.android.absbase.utils.ToastUtils
import com.pribelio.R
import com.pribelio.app.Base2Activity
import com.pribelio.function.TimedCache
import com.pribelio.function.editor.ClipSelectionListener
import com.pribelio.function.editor.EditorController
import com.pribelio.function.editor.EffectTrimmer
import com.pribelio.function.editor.PositionListener
import com.pribelio.function.editor.action.ActionApplier
import com.pribelio.function.editor.action.ActionHistory
import com.pribelio.function.editor.action.ActionType
import com.pribelio.function.editor.action.PropertyAction
import com.pribelio.function.editor.track.BeanGroup
import com.pribelio.function.editor.track.EditBean
import com.pribelio.function.editor.track.EffectClip
import com.pribelio.function.editor.track.MusicClip
import com.pribelio.function.editor.track.ThumbnailAction
import com.pribelio.function.editor.track.ThumbnailClip
import com.pribelio.function.music.SongInfo
import com.pribelio.function.online.OnlineDataManager
import com.pribelio.function.online.OnlineEffect
import com.pribelio.function.f.ThemeManager
import com.pribelio.function.timer.PlaybackTimer
import com.pribelio.plugins.theme.IThemePlugin
import com.pribelio.ui.bean.ThumbnailBean
import com.pribelio.ui.dialog.ExportSettings
import com.pribelio.ui.widget.EffectEditLayout
import com.pribelio.ui.widget.EffectListView
import com.pribelio.ui.widget.IndicativeHorizontalScrollView
import com.pribelio.ui.widget.MediaTrimView
import com.pribelio.ui.widget.gesture.CustomGestureFrameLayout
import com.pribelio.utils.AsyncTask
import com.pribelio.utils.MediaTypeChecker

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
    ExportSettings.ThemeListener,
    EffectEditLayout.EffectEditListener,
    CustomGestureFrameLayout.GestureFrameListener {

    private lateinit var mVideoEditorManager: EditorController

    private lateinit var mCustomGestureFrameLayout: CustomGestureFrameLayout
    private lateinit var mEffectEditLayout: EffectEditLayout
    private var effectListView: EffectListView? = null
    private var saveDialog: ExportSettings? = null
    private var mediaTrimView: MediaTrimView? = null

    private var bottomFunLayout: LinearLayout? = null

    private var isTrimming = false

    private var currentTab: BottomTabHolder? = null
    private lateinit var mBottomFunSecondLayout: LinearLayout
    private lateinit var mBottomFunSecondScrollView: IndicativeHorizontalScrollView
    private var currentEffect: EditBean? = null
    private var currentEditorBean: EditBean? = null
    private var onlineEffect: OnlineEffect? = null
    private var thumbnails: ArrayList<ThumbnailBean>? = null
    private var savedFilterList: ArrayList<ThumbnailBean>? = null
    private var themePlugin: IThemePlugin? = null
    private var currentAudioBean: MusicClip? = null
    private var playingAudioBean: MusicClip? = null

    private var isEditorReady = false

    private var isMenuVisible = false

    private var isMuted = false

    override fun onResume() {
        super.onResume()
        // While trimming, the gesture is reapplied at the current playback position when the
        // screen comes back.
        if (isTrimming) {
            mVideoEditorManager.applyGesture(
                mVideoEditorManager.playbackPosition,
                mCustomGestureFrameLayout,
                false
            )
        }
    }

    override fun onPause() {
        super.onPause()
        // An active render gesture is ended on pause, and the play button is set to not playing.
        if (mVideoEditorManager.isRendering) {
            mVideoEditorManager.endGesture(mCustomGestureFrameLayout)
        }
        updatePlayButton(false, playingAudioBean)
    }

    private fun setupBottomFunctions(show: Boolean) {
        if (show) {
            val clickListener = View.OnClickListener {
                // Every view using this listener must carry a BottomTabHolder tag; any other tag
                // throws ClassCastException.
                val holder = it.tag as BottomTabHolder
                when (holder) {
                    subtitlePanel -> {
                        this@VideoEditorActivity.update(false)
                    }
                    speedPanel -> {
                        val clip = this@VideoEditorActivity.currentEffect
                        // Speed needs both a selected effect and canEdit; otherwise a hint is
                        // shown instead.
                        if (clip != null && this@VideoEditorActivity.canEdit) {
                            this@VideoEditorActivity.applyEffect(
                                clip,
                                object : Runnable {
                                    override fun run() {
                                        this@VideoEditorActivity.update(true)
                                        this@VideoEditorActivity.showEffectList(true, forceRefresh = true)
                                    }
                                }
                            )
                        } else {
                            ToastUtils.show(ResourceUtils.getString(R.string.action_tips_trim_unselected))
                        }
                    }
                    transitionPanel -> {
                        if (this@VideoEditorActivity.canEdit) {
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
            showEffectList(true, clickListener)
            val emptyList = ArrayList<BottomTabHolder>()
            populateBottomTabs(emptyList, Gravity.START)

            // The same check enables both the trim item and the delete item.
            val enableTrim = canTrimCurrentEffect()
            setupFirstItem(
                show,
                R.string.video_edit_bottom_item_trim,
                R.drawable.icon_edit_trim,
                enableTrim,
                clickListener
            )
            setupSecondItem(
                show,
                R.string.video_edit_bottom_item_del,
                R.drawable.icon_edit_del,
                enableTrim,
                clickListener
            )
            setupBackItem(show, clickListener)
        } else {
            setupFirstItem(false)
            setupSecondItem(false)
            showEffectList(false)
            createBottomTabItems()
        }
    }

    private fun showEffectList(
        show: Boolean,
        clickListener: View.OnClickListener? = null,
        forceRefresh: Boolean = false
    ) {
        // Runs only when the requested state differs from the last one, or when forceRefresh is
        // set. Repeated calls with the same show value leave the views untouched.
        if (this@VideoEditorActivity.isEditorReady != show || forceRefresh) {
            mBottomFunSecondLayout.removeAllViews()
            setBottomBarSecondVisible(show)
            if (show) {
                val beans = this@VideoEditorActivity.mVideoEditorManager.activeBeans
                // EffectClip beans are left out of this list.
                val filteredBeans = beans.filter { bean ->
                    !(bean is EffectClip)
                }
                var effectListView = this@VideoEditorActivity.effectListView
                if (effectListView == null) {
                    effectListView = EffectListView(this@VideoEditorActivity)
                    this@VideoEditorActivity.effectListView = effectListView
                }
                effectListView.setOnItemListener(object : EffectListView.OnItemListener {
                    override fun onItemMoved(beans: List<EditBean>, from: Int, to: Int) {
                    }

                    override fun onItemClick(effectBean: EditBean, position: Int) {
                        this@VideoEditorActivity.currentEffect = effectBean
                        this@VideoEditorActivity.selectClip(effectBean)
                        this@VideoEditorActivity.mEffectEditLayout.scrollToItem(position)
                    }

                    override fun onClear() {
                        this@VideoEditorActivity.onTrimEnd()
                    }

                    override fun onPageChanged(page: Int) {
                        this@VideoEditorActivity.currentPage = page
                    }

                    override fun onDragStart() {
                        this@VideoEditorActivity.isTouchLocked = true
                    }

                    override fun onDragEnd(beans: List<EditBean>) {
                        this@VideoEditorActivity.isTouchLocked = false
                        this@VideoEditorActivity.removeEffects(beans)
                    }
                })
                // Reordering by drag is off while the editor has a theme.
                effectListView.setAllowDrag(!this@VideoEditorActivity.mVideoEditorManager.hasTheme)
                effectListView.setData(filteredBeans)

                val currentEffect = this@VideoEditorActivity.currentEffect
                // With no editor bean but a current effect, the code only selects that clip. The
                // list view is attached only in the other branch.
                if (this@VideoEditorActivity.currentEditorBean == null && currentEffect != null) {
                    this@VideoEditorActivity.selectClip(currentEffect)
                } else {
                    effectListView.setCurrentSelectEffectBean(this@VideoEditorActivity.currentEditorBean)
                    // Keeps currentEffect in step with the editor bean, which may be null.
                    this@VideoEditorActivity.currentEffect = this@VideoEditorActivity.currentEditorBean
                    mBottomFunSecondLayout.addView(
                        effectListView,
                        LinearLayout.LayoutParams(DisplayUtils.getScreenWidth(), ViewGroup.LayoutParams.MATCH_PARENT)
                    )
                }
                // The bottom scroll view stays fixed while the effect list is shown.
                mBottomFunSecondScrollView.setScrollable(false)
            }
            // Records the shown state that the guard above compares against.
            this@VideoEditorActivity.isEditorReady = show
        }
    }

    // Trimming needs a selected effect that is active and not of kind 1.
    private fun canTrimCurrentEffect(): Boolean {
        if (this@VideoEditorActivity.currentEffect == null) return false
        if (this@VideoEditorActivity.currentEffect?.getKind() == 1) return false
        return this@VideoEditorActivity.currentEffect?.isActive == true
    }

    private fun setTrimMode(show: Boolean, bean: EditBean? = null) {
        if (show) {
            // While trim mode is already up, the existing trim view is only rebound to the new
            // bean and redrawn. It is not rebuilt.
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
                    // The back item carries this listener. Its subtitlePanel tag leaves trim mode.
                    if ((v?.tag as? BottomTabHolder) == this@VideoEditorActivity.subtitlePanel) {
                        this@VideoEditorActivity.setTrimMode(false)
                    }
                }

                override fun onTimeChanged(isStartChanged: Boolean, isEndChanged: Boolean, currentTime: Long) {
                }

                // Scrolling is blocked while a trim handle is dragged and allowed again when the
                // drag finishes.
                override fun onTrimStarted(isStartChanged: Boolean, isEndChanged: Boolean) {
                    this@VideoEditorActivity.mBottomFunSecondScrollView.setScrollable(false)
                }

                override fun onTrimFinished(isStartChanged: Boolean, isEndChanged: Boolean, startTime: Long, endTime: Long) {
                    this@VideoEditorActivity.mBottomFunSecondScrollView.setScrollable(true)
                    // Trims only when there is a bean and at least one bound moved.
                    // setReady(false) and setReady(true) bracket the trim.
                    if (bean != null && (isStartChanged || isEndChanged)) {
                        this@VideoEditorActivity.setReady(false)
                        this@VideoEditorActivity.trimEffectInSelf(bean, startTime, endTime)
                        this@VideoEditorActivity.setReady(true)
                    }
                }
            }

            // Clears the normal bottom items and the effect list before the trim view takes their
            // place.
            this@VideoEditorActivity.setupBottomFunctions(false)
            this@VideoEditorActivity.setupBackItem(true, trimListener)

            // With no current effect, only the back item is shown.
            if (this@VideoEditorActivity.currentEffect != null) {
                var trimView = this@VideoEditorActivity.mediaTrimView
                if (trimView == null) {
                    trimView = MediaTrimView(this@VideoEditorActivity)
                    this@VideoEditorActivity.mediaTrimView = trimView
                }
                trimView.setArrowColor(ResourceUtils.getColor(R.color.white))
                trimView.setOnTimeChangeLintener(trimListener)
                trimView.setEffectBean(bean)
                val emptyList = ArrayList<View>()
                emptyList.add(trimView)
                this@VideoEditorActivity.populateBottomViews(
                    emptyList,
                    Gravity.START
                )
            }
        } else {
            // Leaving trim mode resets the trim view and restores the normal bottom functions.
            this@VideoEditorActivity.mediaTrimView?.reset()
            this@VideoEditorActivity.setupBottomFunctions(true)
        }
        // Marks trim mode as shown. The early return above skips this because the flag is already
        // set.
        this@VideoEditorActivity.isMenuVisible = show
    }

    // Maps a picked thumbnail to its timeline bean, or null for an unsupported type.
    private fun createEffectBean(effect: ThumbnailBean, startTime: Long): EditBean? {
        return when (effect.type) {
            MediaTypeChecker.EffectType.videoType(),
            MediaTypeChecker.EffectType.imageType(),
            MediaTypeChecker.EffectType.gifType() -> {
                return ThumbnailClip.Factory.create(effect, startTime)
            }
            MediaTypeChecker.EffectType.overlayType() -> {
                return ThumbnailAction.Factory.create(effect, startTime)
            }
            else -> {
                return null
            }
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        // Restores and rebuilds only when no list is held yet. This keeps an existing in-memory
        // list from being replaced.
        if (this@VideoEditorActivity.savedFilterList == null) {
            this@VideoEditorActivity.savedFilterList = savedInstanceState?.getParcelableArrayList("save_restore_thumb")
            this@VideoEditorActivity.loadEffectsFromIntent()
        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // Saved under the same key that onRestoreInstanceState reads back.
        outState?.putParcelableArrayList("save_restore_thumb", this@VideoEditorActivity.thumbnails)
    }

    // Builds the timeline from the picked thumbnails, falling back to the restored list;
    // with isBackgroundThread set it first hops onto a worker thread.
    private fun loadEffectsFromIntent(isBackgroundThread: Boolean = true) {
        // Without this extra nothing is loaded, even when a restored list exists.
        val cacheKey = this@VideoEditorActivity.getIntent()?.getStringExtra("pick_data_temp_storage_key")
        if (cacheKey != null) {
            // The default path starts a background task that calls this method again with false.
            // Building the beans then happens off the main thread.
            if (isBackgroundThread) {
                object : AsyncTask<Void, Void, Unit>() {
                    override fun doInBackground(vararg params: Void) {
                        this@VideoEditorActivity.loadEffectsFromIntent(false)
                    }

                    override fun onPostExecute(result: Unit?) {
                    }
                }.executeOnExecutor(AsyncTask.DEFAULT_EXECUTOR)
            } else {
                ThemeManager.plugins
                // remove() takes the entry out of the cache, so a second load with the same key
                // gets nothing and falls back to savedFilterList.
                val data = TimedCache.remove(cacheKey)
                // Only the container type is checked here; the elements are assumed to be
                // ThumbnailBean.
                val thumbnails = (if (data is ArrayList<*>) {
                    data as ArrayList<ThumbnailBean>
                } else {
                    null
                }) ?: this@VideoEditorActivity.savedFilterList
                this@VideoEditorActivity.thumbnails = thumbnails

                var currentDuration = 0L
                val beans = thumbnails?.mapNotNull { thumbBean ->
                    val clip = createEffectBean(thumbBean, currentDuration)
                    if (clip != null) {
                        // Each clip starts one unit after the previous one ends, so clips never
                        // share a start time. For example, durations 3000 and 2000 give starts 0,
                        // 3001 and then 5002 for the next clip. Unsupported thumbnails return
                        // null, add nothing and are dropped by mapNotNull.
                        currentDuration += clip.duration + 1
                    }
                    clip
                }
                val group = BeanGroup()
                if (beans != null && beans.isNotEmpty()) {
                    group.addBeans(beans)
                }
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
                // Applying the beans needs the preview. If it is not ready, the same runnable is
                // queued and run once it is.
                if (this@VideoEditorActivity.isPreviewReady()) {
                    applyBeans.run()
                } else {
                    this@VideoEditorActivity.runIfReady(applyBeans)
                }
            }
        }
    }

    private fun addThumbnail(thumbBean: ThumbnailBean) {
        this@VideoEditorActivity.thumbnails?.add(thumbBean)
        // Added beans start at 0 rather than after the last clip. The thumbnail is recorded only
        // when a list already exists.
        val clip = createEffectBean(thumbBean, 0L)
        if (clip != null) {
            this@VideoEditorActivity.mVideoEditorManager.addToMainTrack(clip)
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
        if (songInfo != null) {
            val existingSong: EditBean? =
                if (editorId != null && editorId != -1) {
                    this@VideoEditorActivity.mVideoEditorManager.findBeanById(editorId)
                } else {
                    null
                }

            if (existingSong == null) {
                val time = this@VideoEditorActivity.mVideoEditorManager.playbackPosition
                // A new song is placed at the current playback position.
                val songClip = MusicClip.Factory.create(songInfo, time, isAutoPlay)
                this@VideoEditorActivity.currentAudioBean = songClip
                this@VideoEditorActivity.mVideoEditorManager.addToOverlayTrack(songClip)
                this@VideoEditorActivity.mEffectEditLayout.addEffect(songClip, time)
                this@VideoEditorActivity.mEffectEditLayout.selectEffect(songClip)
                this@VideoEditorActivity.showTrimBar(true, songClip)
            } else {
                // If the found bean is not a MusicClip, the current audio bean is edited instead.
                val musicSong = existingSong as? MusicClip ?: this@VideoEditorActivity.currentAudioBean
                if (musicSong != null) {
                    // The old song info is taken before setSongInfo overwrites it, so the recorded
                    // action holds the previous value.
                    val oldInfo = musicSong.getSongInfo()?.copy()
                    musicSong.setSongInfo(songInfo)
                    musicSong.setAutoPlay(isAutoPlay)
                    this@VideoEditorActivity.currentAudioBean = musicSong
                    // A replaced song restarts from position 0, and the play button is shown as
                    // stopped.
                    this@VideoEditorActivity.currentAudioBean?.setPlayPosition(0)
                    this@VideoEditorActivity.mCustomGestureFrameLayout.updateEffect(musicSong)
                    this@VideoEditorActivity.mEffectEditLayout.selectEffect(musicSong)
                    this@VideoEditorActivity.showTrimBar(true, musicSong)
                    this@VideoEditorActivity.updatePlayButton(false, musicSong)
                    // Records the swap as a replace action holding the old and new info, so it can
                    // be undone.
                    val propertyAction = PropertyAction<SongInfo>(musicSong)
                    propertyAction.setType(
                        ActionType.TYPE_REPLACE
                    )
                    propertyAction.setOldValue(oldInfo)
                    propertyAction.setNewValue(songInfo)
                    this@VideoEditorActivity.onAction(propertyAction)
                }
            }
        }
    }

    companion object Launcher {
        fun start(context: Context, dataKey: String, funType: Int) {
            val intent = Intent(context, VideoEditorActivity::class.java)
            // These extra keys must match the ones read in loadEffectsFromIntent.
            intent.putExtra("pick_data_temp_storage_key", dataKey)
            intent.putExtra("fun_type", funType)
            context.startActivity(intent)
        }
    }
}
