package com.pribelio.ui

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.android.absbase.utils.ResourceUtils
import com.android.absbase.utils.ToastUtils
import com.pribelio.R
import com.pribelio.app.Base2Activity
import com.pribelio.function.f.AudioStyleManager
import com.pribelio.function.editor.ClipSelectionListener
import com.pribelio.function.editor.EffectTrimmer
import com.pribelio.function.editor.PositionListener
import com.pribelio.function.editor.action.ActionApplier
import com.pribelio.function.editor.action.ActionHistory
import com.pribelio.function.editor.track.MusicClip
import com.pribelio.function.music.MusicManager
import com.pribelio.function.music.SongInfo
import com.pribelio.function.online.LocalDataBean
import com.pribelio.function.online.OnlineDataManager
import com.pribelio.function.online.OnlineDataSource
import com.pribelio.function.timer.PlaybackTimer
import com.pribelio.plugins.theme.AudioStyle
import com.pribelio.ui.dialog.ExportSettings
import com.pribelio.ui.widget.EffectEditLayout
import com.pribelio.ui.widget.IndicativeHorizontalScrollView
import com.pribelio.ui.widget.gesture.CustomGestureFrameLayout
import com.pribelio.utils.BitmapUtils
import com.pribelio.utils.ImageLoader
import java.util.ArrayList
import java.util.Collections

/**
 * 视频剪辑界面。
 */
class VideoEditorActivity : Base2Activity(), View.OnClickListener,
    PlaybackTimer.TimerListener, ActionHistory.ChangeListener, ActionHistory.ActionListener,
    ActionApplier,
    EffectTrimmer,
    PositionListener,
    ClipSelectionListener,
    OnlineDataManager.Listener, ExportSettings.ThemeListener,
    EffectEditLayout.EffectEditListener,
    CustomGestureFrameLayout.GestureFrameListener {

    companion object {

        /**
         * Opens the editor, passing the data storage key and function type as extras.
         */
        fun start(context: Context, dataKey: String, funType: Int) {
            val intent = Intent(context, VideoEditorActivity::class.java)
            intent.putExtra("pick_data_temp_storage_key", dataKey)
            intent.putExtra("fun_type", funType)
            context.startActivity(intent)
        }
    }

    private var mRootLayout: RelativeLayout? = null

    private var mCloseIcon: ImageView? = null
    private var mMusicTabHolder: BottomTabHolder? = null
    private var mBottomFunLayout: LinearLayout? = null

    private var mMusicItemHoldersSize = 0

    private var mMusicItemHolders: ArrayList<BottomTabHolder> = ArrayList()

    private var mBottomFunTabLayout: LinearLayout? = null
    private var mFontAlignLeftTabHolder: BottomTabHolder? = null
    private var mBottomFunScrollView: IndicativeHorizontalScrollView? = null
    private fun showBottomMusicList(
        show: Boolean,
        replace: Boolean = false,
        replaceTrack: MusicClip? = null, endOfSong: Boolean = false
    ) {
        if (show) {
            val mOnThemeItemClickListener = View.OnClickListener { v ->
                val tag = v.id
                if (mMusicTabHolder?.rootViewId == tag) {
                    // The track state is applied before leaving for the local music picker, which
                    // opens with request code 10002.
                    applyTrackState(false, replaceTrack)
                    var bundle: Bundle? = null
                    // replace_effect_id is put in the bundle only when an existing track is being
                    // replaced. Otherwise the bundle stays null.
                    if (replace && replaceTrack != null) {
                        bundle = Bundle()
                        bundle!!.putInt("replace_effect_id", replaceTrack.id)
                    }
                    LocalMusicActivity.start(this, 10002, bundle)
                } else if (mSubtitleSettingHolder?.rootViewId == tag) {
                    if (replace) {
                        // This branch is taken when the replaced track is animated, or when
                        // endOfSong is set. In that case the list is simply closed. Otherwise the
                        // bottom menu for replaceTrack is reopened.
                        if (replaceTrack != null && replaceTrack.isAnimated || endOfSong) {
                            showBottomMusicList(false)
                        } else {
                            showBottomMenu(true, replaceTrack)
                        }
                    } else {
                        showBottomMusicList(false)
                    }
                }
            }
            mMusicTabHolder?.setOnClickListener(mOnThemeItemClickListener)
            val textStateColor = ResourcesCompat.getColor(
                resources,
                R.color.video_edit_bottom_online_music_text_color, null
            )
            // Each online item is a square of w by w, with margin on both sides.
            val w = ResourceUtils.getDimension(R.dimen.video_edit_bottom_item_music_online_width).toInt()
            val margin = ResourceUtils.getDimension(R.dimen.video_edit_bottom_item_music_online_margin).toInt()
            val typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            val factory = {
                val holder =
                    BottomTabHolder.Factory.create(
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

            val mOnThemeItemDataClickListener = View.OnClickListener { view ->
                val holder = view.tag as BottomTabHolder
                val clickItem = holder.tag
                if (clickItem is String) {
                    val songInfo =
                        SongInfo.CREATOR.fromPath(clickItem)
                    // At the end of a song the choice is applied directly with its file path.
                    // Otherwise it is added, or replaces the track whose id is mSongTrack's.
                    if (endOfSong) {
                        applySong(
                            songInfo,
                            clickItem
                        )
                    } else {
                        addOrReplaceSong(songInfo, mSongTrack?.id)
                    }
                } else if (clickItem is AudioStyle) {
                    val path = clickItem.cachePath
                    if (path != null) {
                        val songInfo = SongInfo.CREATOR.fromPath(path)
                        if (endOfSong) {
                            applySong(
                                songInfo,
                                path
                            )
                        } else {
                            addOrReplaceSong(songInfo, mSongTrack?.id)
                        }
                    }
                } else if (clickItem is LocalDataBean) {
                    val songItem = clickItem
                    if (MusicManager.isBuiltIn(songItem)) {
                        val songInfo = MusicManager.toSongInfo(songItem)
                        if (endOfSong) {
                            val path = MusicManager.getSongPath(songItem)
                            applySong(
                                songInfo,
                                path
                            )
                        } else {
                            addOrReplaceSong(
                                songInfo,
                                mSongTrack?.id,
                                isVip = songItem.isVip
                            )
                        }
                    } else if (songItem.isDownloaded) {
                        if (MusicManager.hasLocalFile(songItem)) {
                            val songInfo = MusicManager.toSongInfo(songItem)
                            if (endOfSong) {
                                val path = MusicManager.getSongPath(songItem)
                                applySong(
                                    songInfo,
                                    path
                                )
                            } else {
                                addOrReplaceSong(
                                    songInfo,
                                    mSongTrack?.id,
                                    isVip = songItem.isVip
                                )
                            }
                        } else {
                            ToastUtils.show(getString(R.string.download_error_tips))
                        }
                    } else {
                        // While downloading, the progress and mask views are shown and the crown
                        // and image views are hidden. onSuccess and onError restore these.
                        holder.progressContainer?.visibility = View.VISIBLE
                        holder.maskView?.visibility = View.VISIBLE
                        holder.crownView?.visibility = View.GONE
                        holder.imageView?.visibility = View.GONE
                        MusicManager.download(
                            songItem, object : OnlineDataSource.DownloadCallback {

                                override fun onStart() {
                                    // The progress bar runs from 0 to 100, and onProgress writes
                                    // the same value to the text and the bar.
                                    holder.progressBar?.maxProgress = 100
                                    holder.progressBar?.progress = 0
                                }

                                override fun onSuccess() {
                                    // A reported success still counts as a failure if no local
                                    // file is found afterwards.
                                    if (MusicManager.hasLocalFile(
                                            songItem
                                        )
                                    ) {
                                        holder.progressContainer?.visibility = View.GONE
                                        holder.imageView?.visibility = View.GONE
                                        holder.maskView?.visibility = View.GONE
                                        holder.crownView?.visibility = View.VISIBLE
                                        // Moves the finished item to position
                                        // mSecondBottomLayoutTotalSize and then grows that
                                        // boundary by one. For example, a holder at index 8 with a
                                        // boundary of 5 is swapped into index 5, and the boundary
                                        // becomes 6.
                                        val index =
                                            (mSecondaryThemeList as ArrayList<BottomTabHolder>).indexOf(
                                                holder
                                            )
                                        val size = mSecondBottomLayoutTotalSize
                                        Collections.swap(mSecondaryThemeList, index, size)
                                        mSecondBottomLayoutTotalSize += 1
                                        // The row is redrawn with the new order only while
                                        // mIsLoadingSong is set. Otherwise only the list order
                                        // changes here.
                                        if (mIsLoadingSong) {
                                            populateSecondBottomLayout(
                                                mSecondaryThemeList,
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
                                    holder.progressBar?.progress = progress
                                }

                                override fun onError() {
                                    holder.imageView?.visibility = View.VISIBLE
                                    // On error the crown reappears only for VIP songs, matching
                                    // how the list first marks them.
                                    if (songItem.isVip) {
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
            val size = 1 + AudioStyleManager.getAudioStyles().size +
                MusicManager.collectedSongs().size + MusicManager.onlineSongs().size
            // Both listeners are rebuilt on every call because they capture replace, replaceTrack
            // and endOfSong. The holder list is rebuilt only when the expected count changes. That
            // count is one local-music tab, plus one holder per audio style, collected song and
            // online song. For example, 3 styles, 2 collected and 5 online songs give 11.
            if (mMusicItemHolders.size != size) {
                mMusicItemHolders.clear()
                mMusicTabHolder = BottomTabHolder.Factory.create(
                    this,
                    R.layout.edit_bottom_item_view, mThemeDescStringRes, R.drawable.icon_edit_music_local,
                    mOnThemeItemClickListener
                )
                mMusicItemHolders.add(mMusicTabHolder!!)
                for (theme in AudioStyleManager.getAudioStyles()) {
                    val holder = factory()
                    holder.tag = theme
                    // A null name gives an empty label.
                    holder.setText(theme.name ?: "")
                    holder.setImageResource(R.drawable.icon_album_default)
                    ImageLoader.load(
                        theme.smallImgCachePath,
                        holder.coverView
                    )
                    holder.setOnClickListener(mOnThemeItemDataClickListener)
                    mMusicItemHolders.add(holder)
                }
                val collectedMusicItems = MusicManager.collectedSongs()
                for (song in collectedMusicItems) {
                    val holder = factory()
                    holder.setText(song.name ?: "")
                    // Decoding can return null. In that case the holder keeps whatever image the
                    // layout gives it.
                    val bitmap =
                        BitmapUtils.decodeBitmap(
                            song.cover
                        )
                    bitmap?.let {
                        holder.setImageBitmap(bitmap)
                    }
                    // The holder tag records the item type: a path String for collected songs, an
                    // AudioStyle or a LocalDataBean. The data listener branches on this type.
                    holder.tag = song.path
                    holder.setOnClickListener(mOnThemeItemDataClickListener)
                    mMusicItemHolders.add(holder)
                    mMusicItemHoldersSize++
                }
                // Built-in and downloaded online songs are collected first, and not-yet-downloaded
                // ones after them. This keeps usable items ahead of those that need a download.
                val groupWatermark =
                    ArrayList<BottomTabHolder>()
                val groupNoWatermark =
                    ArrayList<BottomTabHolder>()
                MusicManager.onlineSongs().forEach {
                    val onlineSong = it.value
                    val holder = factory()
                    holder.setText(onlineSong.title)
                    holder.tag = onlineSong
                    holder.setOnClickListener(mOnThemeItemDataClickListener)
                    holder.maskView?.visibility = View.GONE
                    if (onlineSong.isVip) {
                        holder.crownView?.visibility = View.VISIBLE
                    } else {
                        holder.crownView?.visibility = View.GONE
                    }
                    if (MusicManager.isBuiltIn(
                            onlineSong
                        )
                    ) {
                        // BitmapFactory.decodeFile returns null for a missing or undecodable file,
                        // so the cover is set only on success.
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
                        // mMusicItemHoldersSize counts only items that can be applied without a
                        // download: collected songs, built-in songs and downloaded songs.
                        mMusicItemHoldersSize++
                    } else {
                        if (onlineSong.isDownloaded) {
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
                                // A downloaded song without its local file loads its cover from
                                // coverUrl, with the default album icon as placeholder.
                                ImageLoader.load(
                                    onlineSong.coverUrl,
                                    R.drawable.icon_album_default, holder.coverView
                                )
                            }
                            groupWatermark.add(holder)
                            mMusicItemHoldersSize++
                        } else {
                            // A song that is not downloaded shows its image and mask views so the
                            // item looks distinct until a download finishes.
                            holder.imageView?.visibility = View.VISIBLE
                            holder.maskView?.visibility = View.VISIBLE
                            ImageLoader.load(
                                onlineSong.coverUrl,
                                R.drawable.icon_album_default, holder.coverView
                            )
                            groupNoWatermark.add(holder)
                        }
                    }
                }
                mMusicItemHolders.addAll(groupWatermark)
                mMusicItemHolders.addAll(groupNoWatermark)
            } else {
                // When the count matches, the cached holders are reused. Every holder after index
                // 0 is rebound to the new data listener so that clicks use this call's arguments.
                // Index 0 is the local-music tab, already rebound above.
                var idx = 0
                mMusicItemHolders?.forEach {
                    if (idx > 0) {
                        it.setOnClickListener(mOnThemeItemDataClickListener)
                    }
                    idx++
                }
            }
            // The back item is set up before the row is populated, so that it shares the same
            // listener for closing or reopening the menu.
            setupBackItem(show, mOnThemeItemClickListener)
            populateSecondBottomLayout(mMusicItemHolders, Gravity.START)
        } else {
            // Hiding the music list restores the main bottom tabs.
            createBottomTabItems()
        }
    }

}
