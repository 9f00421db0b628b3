/*
 * Drives an inline VideoView preview with an overlay ImageView that acts as a play/pause button.
 * bind stores the views and path, registers the listeners, shows the play icon and builds a
 * fade-out animator, so it must run before any playback call. Starting playback first checks on a
 * background task that the path is either a MediaStore video with a positive duration or an
 * existing file. Only then does the video start, the icon switch to pause and the overlay fade
 * out. Pausing, completion and cancelling the fade return the overlay to fully visible, and
 * release drops the views, the animator, the pending check and the listener.
 */
package com.pribelio.utils

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.database.Cursor
import android.media.MediaPlayer
import android.provider.MediaStore
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.VideoView
import com.android.absbase.AppContext
import com.android.absbase.utils.ResourceUtils
import com.android.absbase.utils.ToastUtils
import com.pribelio.R
import java.io.File
import java.lang.ref.WeakReference

/**
 * Helper class for binding ui elements for playing a video inline within the preview pane of the album holder
 */
class VideoPreviewHolder : MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, View.OnClickListener, View.OnTouchListener,
  Animator.AnimatorListener {
  private var animator: ObjectAnimator? = null
  private var imageView: ImageView? = null
  private var listener: PlaybackListener? = null
  private var videoPath: String? = null
  private var videoView: VideoView? = null

  interface PlaybackListener {
    fun onVideoTouched()
  }

  fun setListener(listener: PlaybackListener?) {
    this.listener = listener
  }

  private fun initViews() {
    imageView?.setOnClickListener(this)
    videoView?.setOnTouchListener(this)
    videoView?.setOnCompletionListener(this)
    videoView?.setOnPreparedListener(this)
    videoView?.setVideoPath(videoPath)
    imageView?.visibility = View.VISIBLE
    imageView?.setImageResource(R.drawable.icon_album_video_preview_play)
    videoView?.visibility = View.VISIBLE
    // Fades the overlay from opaque to transparent over 1000 ms after a 1000 ms delay; the fade
    // only starts once the existence check passes.
    animator = ObjectAnimator.ofFloat(imageView, "alpha", 1.0f, 0.0f)
    animator?.startDelay = 1000L
    animator?.duration = 1000L
    animator?.addListener(this)
  }

  fun bind(videoView: VideoView?, videoPath: String?, imageView: ImageView?) {
    this.imageView = imageView
    this.videoView = videoView
    this.videoPath = videoPath
    initViews()
  }

  fun startPlayback() {
    startVideoCheck()
  }

  fun pausePlayback() {
    videoView?.pause()
    imageView?.visibility = View.VISIBLE
    imageView?.setImageResource(R.drawable.icon_album_video_preview_play)
    imageView?.alpha = 1f
    animator?.cancel()
  }

  fun stopPlayback() {
    videoView?.stopPlayback()
    animator?.cancel()
  }

  /**
   * After this, view accesses fall through the nulls. Cancelling the check task keeps AsyncTask
   * from delivering onPostExecute for it.
   */
  fun release() {
    imageView = null
    videoView?.suspend()
    videoView = null
    animator?.removeListener(this)
    animator?.cancel()
    animator = null
    checkTask?.cancel(true)
    listener = null
  }

  private var checkTask: CheckVideoTask? = null

  /**
   * Checks in the background that the video exists; playback starts once the check succeeds.
   */
  private fun startVideoCheck() {
    // Each call creates a new task, and the field keeps only the latest one, which is the task
    // release cancels.
    checkTask = CheckVideoTask(this)
    checkTask?.execute()
  }

  class CheckVideoTask(videoViewHolder: VideoPreviewHolder) : AsyncTask<Void, Void, Boolean>() {
    /**
     * A weak reference lets the holder be collected while the check runs; a collected holder
     * counts as a failed check, which shows the unavailable toast.
     */
    private val holder: WeakReference<VideoPreviewHolder?> = WeakReference(videoViewHolder)
    override fun doInBackground(vararg params: Void): Boolean? {
      val previewHolder = holder.get()
      // Runs off the main thread. The MediaStore lookup is tried first, and the file system is
      // checked only when that lookup fails.
      return if (previewHolder == null) false else previewHolder.hasVideoInMediaStore(previewHolder.videoPath) || File(previewHolder.videoPath).exists()
    }

    override fun onPostExecute(result: Boolean?) {
      val previewHolder = holder.get()
      // Both false and null take the failure branch, which only shows a toast and leaves the
      // overlay as it was.
      if (result == true) {
        if (previewHolder != null) previewHolder.videoView?.start()
        if (previewHolder != null) previewHolder.videoView?.visibility = View.VISIBLE
        if (previewHolder != null) previewHolder.imageView?.setImageResource(R.drawable.icon_album_video_preview_pause)
        if (previewHolder != null) previewHolder.animator?.start()
      } else {
        ToastUtils.show(ResourceUtils.getString(R.string.preview_video_unavailable_tips))
      }
    }
  }

  // ========================================
  // Player Implementation Below
  // ========================================
  override fun onAnimationRepeat(animation: Animator?) {}
  override fun onAnimationEnd(animation: Animator?) {}
  /**
   * Pause, stop and completion all cancel the fade, which brings the overlay back fully opaque and
   * visible.
   */
  override fun onAnimationCancel(animation: Animator?) {
    imageView?.alpha = 1f
    imageView?.visibility = View.VISIBLE
  }

  /**
   * Every fade begins from a fully opaque overlay.
   */
  override fun onAnimationStart(animation: Animator?) {
    imageView?.alpha = 1f
  }

  /**
   * Scales the video to fit and positions it at 100 ms. The info listener below clears the view's
   * background once the frame signal arrives.
   */
  override fun onPrepared(player: MediaPlayer?) {
    player?.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT)
    videoView?.seekTo(100)
    player?.setOnInfoListener(object : MediaPlayer.OnInfoListener {
      override fun onInfo(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        // 3: first video frame rendered
        if (what == 3) {
          videoView?.setBackgroundColor(0)
        }
        return true
      }
    })
  }

  override fun onCompletion(player: MediaPlayer?) {
    // Returns to 100 ms rather than 0, matching onPrepared, and resets the overlay to the opaque
    // play icon.
    videoView?.seekTo(100)
    imageView?.visibility = View.VISIBLE
    imageView?.setImageResource(R.drawable.icon_album_video_preview_play)
    animator?.cancel()
    imageView?.alpha = 1f
  }

  /**
   * A tap on the overlay either pauses or runs the full start path, so resuming also reruns the
   * existence check.
   */
  override fun onClick(v: View?) {
    if (v == imageView) {
      if (videoView?.isPlaying == true) pausePlayback()
      else startPlayback()
    }
  }

  @SuppressLint("ClickableViewAccessibility")
  override fun onTouch(v: View?, event: MotionEvent?): Boolean {
    var consumed = false
    if (v == videoView) {
      listener?.onVideoTouched()
      consumed = true
    }
    return consumed
  }

  /**
   * Returns true only when a MediaStore video row with this data path exists and its duration is
   * above zero. An empty path or any query failure gives false, and the cursor is closed on every
   * path.
   */
  private fun hasVideoInMediaStore(filePath: String?): Boolean {
    if (TextUtils.isEmpty(filePath)) return false
    val cr = AppContext.context.contentResolver
    var cursor: Cursor? = null
    try {
      cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
        MediaStore.Video.Media.DURATION), MediaStore.Video.Media.DATA + " = ? ", arrayOf(videoPath),
        "datetaken DESC, _id ASC")
      if (cursor == null) return false
      if (!cursor.moveToFirst()) {
        cursor.close()
        return false
      }
      val duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION))
      if (duration <= 0) {
        cursor.close()
        return false
      }
    } catch (e: Exception) {
      e.printStackTrace()
      cursor?.close()
      return false
    }
    cursor?.close()
    return true
  }

  companion object {
    private val TAG = VideoPreviewHolder::class.java.simpleName
  }
}
