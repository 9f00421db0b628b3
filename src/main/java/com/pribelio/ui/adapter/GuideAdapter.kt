/*
 * Shows guide entries, each with a title, a description and a looping video. The video plays from
 * a local file, or is downloaded first and played once the download completes. Three lists run
 * parallel to items and are indexed by adapter position: each row's VideoView, whether it should
 * be playing, and its background image. Each VideoView's tag holds the position it was last bound
 * to, and the image, prepare and download callbacks check it so a recycled view does not act for a
 * stale row. playItem, stopAll and releaseAll let the host control playback.
 */
package com.pribelio.ui.adapter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.view.View
import android.widget.VideoView
import com.android.absbase.ui.widget.RippleImageView
import com.android.absbase.utils.FileUtils
import com.android.absbase.utils.ResourceUtils
import com.pribelio.R
import com.pribelio.function.download.DownloadInfo
import com.pribelio.function.download.DownloadListener
import com.pribelio.function.online.EffectInfo
import com.pribelio.function.online.OnlineDataSource
import com.pribelio.utils.ImageLoader
import java.io.File
import java.util.Collections

class GuideAdapter(context: Context, layout: Int, list: List<EffectInfo>?)
    : BaseListAdapter<EffectInfo>(context, layout, list) {

    /**
     * These lists must always match items in size, which is why updateItems rebuilds them.
     */
    private lateinit var videoViews: MutableList<VideoView?>
    private lateinit var playingFlags: MutableList<Boolean>
    /**
     * Entry i is the background shown until the first frame renders; playItem puts it back because
     * GuideInfoListener clears it.
     */
    private lateinit var drawables: MutableList<Drawable?>

    private var showIcon: Boolean = false

    init {
        videoViews = ArrayList<VideoView?>(items.size).apply {
            (0 until items.size).forEach { add(null) }
        }
        playingFlags = ArrayList<Boolean>(items.size).apply {
            (0 until items.size).forEach { add(false) }
        }
        drawables = ArrayList<Drawable?>(items.size).apply {
            (0 until items.size).forEach { add(null) }
        }
    }

    override fun bindItem(holder: ItemHolder, position: Int, item: EffectInfo) {
        // Without an item colour, the resource colour is used for both the icon tint and the title
        // text.
        val color = item.color ?: ResourceUtils.getColor(R.color.guide_icon_color)
        val titleBox = holder.findView<RippleImageView>(R.id.title_icon)
        if (showIcon && titleBox != null) {
            with(titleBox) {
                visibility = View.VISIBLE
                ResourceUtils.getDrawable(item.selectedIndex)?.let {
                    setImageDrawable(it)
                    setColorFilter(color)
                }
                // load thumbnail
                item.firstSmallImgUrl?.let { ImageLoader.load(it, titleBox) }
            }
        } else titleBox?.visibility = View.GONE
        val imageUrl = item.firstBigImgUrl
        // Both texts prefer a string resource id from the item, then its plain text, then an empty
        // string.
        val title = item.extraColor?.let { ResourceUtils.getString(it) } ?: item.title ?: ""
        val description = item.extraInt?.let { ResourceUtils.getString(it) } ?: item.detailed ?: ""
        holder.setText(R.id.title_type, title)
        holder.setText(R.id.guide_description, description)
        holder.setTextColor(R.id.title_type, color)
        val videoView = holder.findView<VideoView>(R.id.guide_video_view)
        videoView?.apply {
            // The tag records which position this recycled view now shows, and the callbacks below
            // compare against it.
            tag = position
            if (item.lastIndex != -1) {
                val placeholder = ResourceUtils.getDrawable(item.lastIndex)
                drawables.set(position, placeholder)
                placeholder?.let { background = it }
            }
            imageUrl?.let {
                ImageLoader.loadBitmap(context, it, object : ImageLoader.BitmapCallback {
                    override fun onLoaded(obj: Any?) {
                        // The bitmap is dropped if the view has since been rebound, and it is kept
                        // off the background while a video plays.
                        if (obj is Bitmap && tag == position) {
                            BitmapDrawable(resources, obj).apply {
                                drawables.set(position, this)
                                if (!isPlaying) background = this
                            }
                        }
                    }
                })
            }
            if (item.downloadUrl.isNotEmpty()) {
                val width = item.width
                val height = item.height
                val videoWidth = ResourceUtils.getDimension(R.dimen.guide_video_width)
                layoutParams.width = videoWidth.toInt()
                // The video keeps its aspect ratio at a fixed width: a 300 px width with a 1080 by
                // 1920 video gives 300 * 1920 / 1080 = 533 px.
                layoutParams.height = (videoWidth * (height.toFloat() / width)).toInt()
                val isValid = FileUtils.exists(item.filePath)
                setOnCompletionListener(GuideCompletionListener)
                setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
                    override fun onPrepared(mp: MediaPlayer) {
                        mp.isLooping = true
                        // The video starts only if the position currently in the tag is still
                        // flagged to play.
                        if (playingFlags[tag as Int]) startVideo(this@apply)
                    }
                })
                setOnErrorListener(GuideErrorListener)
                setOnInfoListener(GuideInfoListener(this))
                // A view still playing from an earlier bind is stopped rather than restarted.
                // Otherwise a file on disk plays at once, and a missing file is downloaded first.
                when {
                    isPlaying -> stopPlayback()
                    isValid -> {
                        playingFlags.set(position, true)
                        setVideoPath(item.filePath)
                        startVideo(this)
                    }
                    else -> {
                        playingFlags.set(position, false)
                        stopPlayback()
                        OnlineDataSource.download(item.downloadUrl, item.md5FileName, item.dir, object : DownloadListener {

                            override fun onStart() {
                            }

                            override fun onConnected(time: Long) {
                            }

                            override fun onProgress(finished: Long, length: Long) {
                            }

                            override fun onCanceled(s: DownloadInfo) {
                            }

                            override fun onCompleted(s: DownloadInfo?) {
                                if (s != null && s.exists() && tag == position) {
                                    playingFlags.set(position, true)
                                    setVideoPath(item.filePath)
                                    startVideo(this@apply)
                                }
                            }

                            override fun onError(e: Exception) {
                                val videoFile = File(item.filePath)
                                // Whatever was written is removed, so the next bind's exists check
                                // does not treat it as ready.
                                if (videoFile.exists()) FileUtils.delete(videoFile)
                                // Only while the view still shows this position, as on completion.
                                if (tag == position) {
                                    playingFlags.set(position, false)
                                    stopPlayback()
                                }
                            }
                        })
                    }
                }
                // The view is recorded here so playItem and stopAll can reach it by position.
                videoViews.set(position, this)
            }
        }
    }

    private fun startVideo(view: VideoView) {
        view.start()
    }

    /**
     * The lists are rebuilt at the new size, with every entry null or false, so indexing by
     * position stays in range.
     */
    override fun updateItems(list: List<EffectInfo>?) {
        super.updateItems(list)
        videoViews = ArrayList<VideoView?>(items.size).apply {
            (0 until items.size).forEach { add(null) }
        }
        playingFlags = ArrayList<Boolean>(items.size).apply {
            (0 until items.size).forEach { add(false) }
        }
        drawables = ArrayList<Drawable?>(items.size).apply {
            (0 until items.size).forEach { add(null) }
        }
    }

    override fun onViewRecycled(holder: ItemHolder) {
        stopRecycled(holder)
    }

    /**
     * Public so a host can stop one holder's video directly; onViewRecycled also runs it, so a row
     * scrolled away stops playing.
     */
    fun stopRecycled(holder: ItemHolder?) {
        super.onViewRecycled(holder)
        holder?.findView<VideoView>(R.id.guide_video_view)?.apply {
            if (isPlaying) stopPlayback()
        }
    }

    fun playItem(index: Int) {
        if (items.size <= 0 || index < 0) return
        val item = items[index]
        if (index < videoViews.size) {
            videoViews[index]?.apply {
                // Plays only when the view is idle, its file exists and it still shows index. The
                // saved background is restored first.
                if (!isPlaying && FileUtils.exists(item.filePath) && tag == index) {
                    background = drawables[index]
                    setVideoPath(item.filePath)
                    start()
                }
            }
        }
    }

    /**
     * The references are kept, so playItem can start these views again.
     */
    fun stopAll() {
        videoViews.forEach { it?.stopPlayback() }
    }

    /**
     * Also drops the view and background references. The flags and list sizes stay, so later
     * indexing still works.
     */
    fun releaseAll() {
        videoViews.forEach { it?.stopPlayback() }
        Collections.fill(videoViews, null)
        Collections.fill(drawables, null)
    }

    companion object {
        private val TAG = GuideAdapter::class.java.simpleName
    }
}
