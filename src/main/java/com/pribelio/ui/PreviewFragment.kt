/*
 * Shows one media item as either a still image or a playable video, chosen from the thumbnail's
 * media type when the view is created. The owner must call setThumbnail and setCallback before the
 * view is built, because onCreateView reads both only once. For a video, a VideoPreviewHolder is
 * bound to the view and driven through startPlayback and pausePlayback, and touches on the video
 * reach the listener as onFragmentReady. Destroying the view stops and releases the player and
 * drops the listener.
 */
package com.pribelio.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.VideoView
import com.pribelio.R
import com.pribelio.app.BaseFragment
import com.pribelio.ui.bean.ThumbnailBean
import com.pribelio.utils.ImageLoader
import com.pribelio.utils.MediaTypeChecker
import com.pribelio.utils.VideoPreviewHolder

class PreviewFragment : BaseFragment(), VideoPreviewHolder.PlaybackListener {
    private var callback: PreviewListener? = null
    private var thumbnail: ThumbnailBean? = null

    /**
     * Non-null only while a video item's view exists; it stays null for images, so the playback
     * methods then do nothing.
     */
    private var player: VideoPreviewHolder? = null

    fun setCallback(callback: PreviewListener?) {
        this.callback = callback
    }

    fun setThumbnail(thumbnail: ThumbnailBean?) {
        this.thumbnail = thumbnail
    }

    override
    fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val contentView = inflater?.inflate(R.layout.fragment_preview, container, false)
        val imageView = contentView?.findViewById<ImageView>(R.id.id_iv_image)
        val videoView = contentView?.findViewById<VideoView>(R.id.id_video_view)
        val videoController = contentView?.findViewById<ImageView>(R.id.id_iv_video_controller)

        // A missing thumbnail or media type becomes -1 for the checkers; if neither check passes,
        // neither branch runs and no player is created.
        if (MediaTypeChecker.isImage(thumbnail?.mediaType ?: -1)) {
            imageView?.visibility = View.VISIBLE
            ImageLoader.load(thumbnail?.path, imageView)
        } else if (isVideoThumbnail()) {
            imageView?.visibility = View.GONE
            player = VideoPreviewHolder()
            player?.setListener(this)
            player?.bind(videoView, thumbnail?.path, videoController)
        }
        // The listener hears onViewCreated for every media type, after any player has been bound.
        callback?.onViewCreated()
        return contentView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        player?.stopPlayback()
        player?.release()
        // Clearing the field turns later startPlayback or pausePlayback calls on a fragment
        // without a view into no-ops.
        player = null
        // The listener must be set again before the view is recreated, or onViewCreated and
        // onFragmentReady will not be delivered.
        callback = null
    }

    fun pausePlayback() {
        player?.pausePlayback()
    }

    fun startPlayback() {
        player?.startPlayback()
    }

    fun isVideoThumbnail() = MediaTypeChecker.isVideo(thumbnail?.mediaType ?: -1)

    override fun onVideoTouched() {
        callback?.onFragmentReady(this)
    }

    interface PreviewListener {
        fun onViewCreated()

        /**
         * The empty default body means implementers only have to handle onViewCreated.
         */
        fun onFragmentReady(fragment: PreviewFragment) {}
    }

    companion object {
        private val TAG = PreviewFragment::class.java.simpleName
    }
}
