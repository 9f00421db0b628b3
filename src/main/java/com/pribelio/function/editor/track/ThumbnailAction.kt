/*
 * Drives a video sticker on the editing track: the view found through the GestureHost is shown
 * only while the playback time falls inside one of the stored segments, and its TextureVideoView
 * is seeked, started or paused to match. Segments come from timeRange through addSegment, and
 * containsTime reads only them, so the sticker never shows before a segment is added. Per-frame
 * thumbnails are padded with null slots and filled by a background task that reports each frame
 * and then the whole list to the listeners. copyTo, duplicate and copyFrom carry the segments and
 * isEnabled2 between instances.
 */
package com.pribelio.function.editor.track

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.view.View
import com.pribelio.function.bitmap.BitmapUtils
import com.pribelio.ui.bean.ThumbnailBean
import com.pribelio.ui.widget.gesture.GestureHost
import com.pribelio.ui.widget.video.TextureVideoView
import com.pribelio.utils.ActionUtils
import com.pribelio.utils.AsyncTask

/**
 * 视频贴纸，在其时间片段内播放视频.
 */
class ThumbnailAction : StickerEffect() {

    /**
     * Playback windows in destination time; an empty list makes containsTime false at every time,
     * so the sticker stays hidden.
     */
    private var segments: MutableList<VideoTime> =  mutableListOf()

    /**
     * 启用状态.
     */
    var isEnabled2: Boolean = false

    /**
     * setVolume divides by 255, so 128 gives a player scale of about 0.5.
     */
    var volume: Int = 128
        private set

    /**
     * Stores the value even when no video view is attached and applies it to the player at once
     * when one is; example: 51 gives 51 / 255 = 0.2 on both channels.
     */
    fun setVolume(volume: Int, gestureHost: GestureHost?) {
        this.volume = volume
        val videoView = gestureHost?.findView(this) as? TextureVideoView
        val scale = volume.toFloat() / 255
        videoView?.mediaPlayer?.setVolume(scale, scale)
    }

    /**
     * 以当前时间范围添加一个播放片段.
     */
    fun addSegment() {
        // Each call appends without checking for duplicates; containsTime needs only one matching
        // range.
        segments.add(timeRange)
    }

    /**
     * Returns null when any retriever step throws; the retriever is released on every path.
     */
    private fun extractFrame(dstTime: Long): Bitmap? {
        val retriever = MediaMetadataRetriever()
        var bitmap: Bitmap? = null
        try {
            retriever.setDataSource(text)
            // Times past duration are clamped to duration; getFrameAtTime takes microseconds,
            // hence the factor of 1000 on a millisecond time.
            val time = if (dstTime > duration) duration else dstTime
            bitmap = retriever.getFrameAtTime(time * 1000)
        } catch (ignored: Exception) {
        } finally {
            try {
                retriever.release()
            } catch (ignored: Exception) {
            }

        }
        return bitmap
    }

    /**
     * Returns the same list object at once and, when any of the first restartCount slots is null,
     * starts a task that fills every null slot, so callers see slots change later. The cast
     * requires an ArrayList; with a null text the list is returned untouched.
     */
    private fun buildThumbnails(thumbnails: List<Bitmap?>?, restartCount: Int, cropToRatio: Boolean, bitmapListenerList: List<EditBean.BitmapListener>?): List<Bitmap?>? {
        val videoPath = text
        if (videoPath != null) {
            val thumbnailList = thumbnails as ArrayList<Bitmap?>
            // Example: restartCount 3 with slots [b, null, b] counts 2 non-null bitmaps, so
            // hasNull is true.
            val hasNull = thumbnailList.take(restartCount).filterNotNull().count() != restartCount
            if (hasNull) {
                val task = object : AsyncTask<Void, Unit, Unit>() {

                    override fun doInBackground(vararg params: Void?) {
                        val retriever = MediaMetadataRetriever()
                        try {
                            retriever.setDataSource(videoPath)
                            thumbnailList.forEachIndexed { index, bitmap ->
                                if (bitmap == null) {
                                    // Slot index stands for index seconds; with a duration of
                                    // 2500, slot 3 asks for 3000 and is clamped to 2500.
                                    val time = if (index * 1000L > duration) duration else index * 1000L
                                    var newBitmap = retriever.getFrameAtTime(time * 1000)
                                    if (cropToRatio) newBitmap = BitmapUtils.cropToRatio(newBitmap, defaultBitmapWidth, defaultBitmapHeight)
                                    thumbnailList[index] = newBitmap

                                    //回调
                                    bitmapListenerList?.forEach {
                                        // Fires once per filled slot inside doInBackground, before
                                        // onThumbnails reports the whole list.
                                        it.onThumbnail(index, newBitmap)
                                    }
                                }
                            }
                        } catch (ignored: Exception) {
                        } finally {
                            try {
                                retriever.release()
                            } catch (ignored: Exception) {
                            }
                        }
                    }

                    override fun onPostExecute(result: Unit) {
                        bitmapListenerList?.forEach {
                            it.onThumbnails(thumbnailList)
                        }
                    }
                }
                task.executeOnExecutor(AsyncTask.executor)

                //initially return the thumbnails, which will be filled in the background
                return thumbnailList
            } else {
                return thumbnailList
            }
        } else {
            return thumbnails
        }
    }


    /**
     * 获取每帧的缩略图
     */
    override fun getFrameThumbBitmaps(): List<Bitmap?> {
        // getTotalFrameCount decides how many slots the caller gets back.
        var restartCount: Int = getTotalFrameCount()
        var alreadyLoaded: Int = frameThumbBitmapList.size
        // Pads frameThumbBitmapList with null so it holds at least totalFrameCount slots. Example: 10
        // frames with 6 loaded adds 4; with 12 loaded it adds none.
        var needCreate: Int = Math.max(restartCount, alreadyLoaded) -  frameThumbBitmapList.size

        if (needCreate > 0) {
            for (i in 0 until needCreate) {
                frameThumbBitmapList.add(null)
            }
        }

        // If count more than what is available, we will just fill up the blanks with null.
        // Extra items are kept and cut off by subList.
        return buildThumbnails( frameThumbBitmapList, restartCount, true, listeners)!!.subList(0, restartCount)
    }

    /**
     * 视频播放
     */
    override fun applyAtTime(dstTime: Long, gestureHost: GestureHost?, shouldSelected: Boolean) {
        var visible = false
        val view = gestureHost?.findView(this)
        if (view != null) {
            // Kind 1 never shows, and an unselected sticker is hidden here even inside its
            // segments.
            if (containsTime(dstTime) && kind != 1 && shouldSelected) {
                view.visibility = View.VISIBLE
                visible = true
            } else {
                view.visibility = View.GONE
                visible = false
            }
        }

        val videoView = view as? TextureVideoView
        if(videoView != null){
            if(visible){
                // Length of the source clip; playback loops over it.
                val duration = timeRange.srcEndTime - timeRange.srcStartTime
                if(!videoView.isPlaying){
                    // Example: dstStartTime 1000, source 2000 to 5000, dstTime 7500 gives (7500 -
                    // 1000) % 3000 = 500, so the seek goes to 2500.
                    val startPosition = (dstTime.toInt() - timeRange.dstStartTime) % duration + timeRange.srcStartTime
                    videoView.seekTo(startPosition.toInt())
                    videoView.start()
                }else if(videoView.currentPosition >= timeRange.srcEndTime){
                    val startPosition = (dstTime.toInt() - timeRange.dstStartTime) % duration + timeRange.srcStartTime
                    videoView.seekTo(startPosition.toInt())
                }
            }else{
                if(videoView.isPlaying){
                    videoView.pause()
                }
            }
        }
    }

    override fun pausePlayback(gestureHost: GestureHost?) {
        val videoView = gestureHost?.findView(this) as? TextureVideoView
        videoView?.pause()
    }

    /**
     * 按时间显示或隐藏，并定位到对应的播放位置
     */
    override fun showOrHideAtTime(time: Long, gestureHost: GestureHost?, shouldSelected: Boolean) {
        val view = gestureHost?.findView(this)
        var visible = true
        if (view != null) {
            // Unlike applyAtTime, selection does not affect visibility here; it only decides
            // whether playback keeps going.
            if (containsTime(time) && kind != 1) {
                view.visibility = View.VISIBLE
                visible = true
            } else {
                view.visibility = View.GONE
                visible = false
            }
        }else{
            // Without a view nothing is changed.
            return
        }

        val videoView = view as? TextureVideoView
        if(videoView != null){
            if(visible){
                // Maps linearly without looping; example: dstStartTime 1000, srcStartTime 2000,
                // time 1500 seeks to 2500.
                val vtime = (time - timeRange.dstStartTime + timeRange.srcStartTime).toInt()

                videoView.seekTo(vtime)
                if(!shouldSelected){ //不选中暂停
                    if(videoView.isPlaying){
                        videoView.pause()
                    }
                }
            }else{
                if(videoView.isPlaying){
                    videoView.pause()
                }
            }
        }
    }

    override fun renderBitmap(gestureHost: GestureHost?, time: Long): Bitmap? {
        val videoView = gestureHost?.findView(this) as? TextureVideoView
        var bitmap : Bitmap? = null

        if (videoView != null) {
            // A time of -1 means the player's current position is used.
            bitmap = extractFrame(if(time == -1L) videoView.currentPosition.toLong() else  time)
            if(bitmap != null){
                return bitmap
            }
        }
        // Sometimes we couldn't get the frame using the above method.
        // We then use the first bitmap instead.
        bitmap  =  if (bitmaps.size > 0) bitmaps[0] else null
        return bitmap
    }

    /**
     * Both ends of each range are inclusive.
     */
    override fun containsTime(time: Long): Boolean {
        for (range in segments) {
            if (range.dstStartTime <= time && range.dstEndTime >= time) {
                return true
            }
        }
        return false
    }

    /**
     * Adds range.copy() for each segment instead of sharing the objects with the target.
     */
    public override fun copyTo(action: EditBean): EditBean {
        super.copyTo(action)
        if (action is ThumbnailAction) {
            action.segments.clear()
            for (range in segments) {
                action.segments.add(range.copy())
            }
            action.isEnabled2 = isEnabled2
        }
        return action
    }

    override fun duplicate(): EditBean {
        return copyTo(ThumbnailAction())
    }

    /**
     * Updates existing segment objects in place, appends copies for extra source ranges, then
     * trims the tail so the count matches eb; example: 3 local and 2 source segments updates two
     * and removes the third.
     */
    override fun copyFrom(eb: EditBean) {
        super.copyFrom(eb)
        if (eb is ThumbnailAction) {
            eb.segments.forEachIndexed { index, trange ->
                if (index < segments.size) {
                    segments[index].copyFrom(trange)
                } else {
                    segments.add(trange.copy())
                }
            }
            // When this action had fewer segments, the loop has already grown the list to eb's
            // size, so this sublist is empty.
            segments.subList(eb.segments.size, segments.size).clear()
            isEnabled2 = eb.isEnabled2
        }
    }

    companion object {

        /**
         *
         * @param obj the source object; only a [ThumbnailBean] fills in the action
         * @param time which time should be used as the initial clip time.
         * @param enabled the initial highlighted state
         * @return A new [ThumbnailAction]
         */
        fun create(obj: Any, time: Long, enabled: Boolean = false): ThumbnailAction {
            val action = ThumbnailAction()
            if(obj is ThumbnailBean ){

                action.text = obj.path
                action.imageUri = obj.uri
                action.anchor = obj.duration

                // text, imageUri and anchor are set before initAction; addSegment runs after
                // moveRange(time), so the first segment is taken from timeRange as it stands then.
                ActionUtils.initAction(action)

                action.moveRange(time)

                action.visible = false//第一次隐藏

                action.locked = true
                action.addSegment()
                // Creates the thumbnail slots and starts the background fill for the new action.
                action.getFrameThumbBitmaps()
            }

            //是否初始选中状态
            action.highlighted = enabled

            return action
        }
    }
}
