/*
 * Keeps a process-wide, in-memory catalogue of the device's media albums, plus the contents of one
 * chosen album, and reloads it in the background when the MediaStore image or video tables change.
 * The object's initializer registers one observer on the main looper. Each change notification, or
 * a direct refresh call, starts a load task unless one is already running. The task builds the
 * album list off the main thread; on completion it replaces folders and notifies every registered
 * DataListener. setFolder copies one album's lists into images, photoThumbnails and
 * videoThumbnails, and findVideoUri separately maps a file path to its content Uri.
 */
package com.pribelio.ui

import android.content.Context
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import com.android.absbase.AppContext
import com.android.absbase.utils.ResourceUtils
import com.pribelio.R
import com.pribelio.ui.bean.AlbumBean
import com.pribelio.ui.bean.ThumbnailBean
import com.pribelio.utils.AsyncTask
import com.pribelio.utils.MediaThumbnailLoader
import com.pribelio.utils.MediaTypeChecker
import java.io.File
import java.util.ArrayList
import java.util.concurrent.ConcurrentLinkedQueue

object MediaManager {
  val folders = mutableListOf<AlbumBean>()
  val images = mutableListOf<ThumbnailBean>()
  val videoThumbnails = mutableListOf<ThumbnailBean>()
  val photoThumbnails = mutableListOf<ThumbnailBean>()
  val selectedThumbnails = mutableListOf<ThumbnailBean>()
  /**
   * After a load, index 0 holds the combined album whenever that album had data; before the first
   * successful load this returns null.
   */
  val defaultFolder: AlbumBean? get() = if (folders.size > 0) folders[0] else null


  /**
   * Replaces the contents rather than the list reference, so holders of selectedThumbnails see the
   * new selection.
   */
  fun setSelectedThumbnails(value: List<ThumbnailBean>) {
    selectedThumbnails.clear()
    selectedThumbnails.addAll(value)
  }

  /**
   * Any exception while probing the storage root reports false, which makes the observer skip the
   * refresh.
   */
  private fun canReadExternalStorage(): Boolean {
    try {
      return File(Environment.getExternalStorageDirectory().absolutePath).canRead()
    } catch (e: Throwable) {
      return false
    }
  }

  /**
   * Depends on the album's data and split lists, which the load task fills.
   */
  fun setFolder(imageFolder: AlbumBean) {
    images.clear()
    photoThumbnails.clear()
    videoThumbnails.clear()
    images.addAll(imageFolder.data)
    videoThumbnails.addAll(imageFolder.videoThumbnailBeans)
    photoThumbnails.addAll(imageFolder.photoThumbnailBeans)
  }

  /**
   * With the default false, setAllChecked(list) clears every check mark.
   */
  fun setAllChecked(data: List<ThumbnailBean>, checked: Boolean = false) {
    data.forEach {
      it.checked = checked
    }
  }

  interface DataListener {
    fun onDataChanged()
  }

  /**
   * The queue's weakly consistent iterator lets listeners be added or removed while onPostExecute
   * is iterating.
   */
  private val listeners = ConcurrentLinkedQueue<DataListener>()

  /**
   * onChange runs on mainHandler's thread, which is the main thread.
   */
  class MediaObserver(handler: Handler) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
      if (canReadExternalStorage()) {
        refresh()
      }
    }
  }

  // 1001 while a load task is running, 1000 otherwise
  private var loadState = 1000
  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * Runs on first access to MediaManager; passing false for notifyForDescendants limits
   * notifications to changes on these exact URIs.
   */
  init {
    val context = AppContext.context
    val observer = MediaObserver(mainHandler)
    context.contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, observer)
    context.contentResolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, observer)
  }

  fun addListener(listener: DataListener) {
    listeners.add(listener)
  }

  fun removeListener(listener: DataListener) {
    listeners.remove(listener)
  }

  /**
   * When a load is running, the call is dropped rather than queued.
   */
  fun refresh() {
    if (loadState != 1001) {
      createLoadTask().executeOnExecutor(AsyncTask.executor)
    }
  }

  /**
   * String.compareTo is case-sensitive, so "Zoo" sorts before "apple".
   */
  private object FolderNameComparator : Comparator<AlbumBean> {
    private fun compareByName(lhs: AlbumBean, rhs: AlbumBean): Int {
      return lhs.name.compareTo(rhs.name)
    }

    override fun compare(lhs: AlbumBean, rhs: AlbumBean): Int {
      return compareByName(lhs, rhs)
    }
  }

  private fun createLoadTask(): AsyncTask<Void, Void, ArrayList<AlbumBean>> {
    return object : AsyncTask<Void, Void, ArrayList<AlbumBean>>() {
      override fun doInBackground(vararg params: Void?): ArrayList<AlbumBean> {
        // The state flips only once the task actually starts on a worker thread, not when it is
        // queued.
        loadState = 1001
        val folders = MediaThumbnailLoader.getFolders(AppContext.context)
        folders.sortWith(FolderNameComparator)
        // The combined album has a null bucketId, which routes it to loadMediaThumbnails below; it
        // is inserted after sorting, so it stays first.
        val allMediaFolder = AlbumBean()
        allMediaFolder.path = null
        allMediaFolder.bucketId = null
        allMediaFolder.name = ResourceUtils.getString(R.string.album_default_album_name)
        folders.add(0, allMediaFolder)
        for (i in 0 until folders.size) {
          val folder = folders[i]
          val folderData: ArrayList<ThumbnailBean>

          if (folder.bucketId == null) {
            folderData = MediaThumbnailLoader.loadMediaThumbnails(AppContext.context, folder.path)
          } else {
            folderData = MediaThumbnailLoader.getFolderMedia(AppContext.context, folder.bucketId)
          }

          folder.data = folderData

          // The cover is the loader's first item; a folder with no data gets no cover and is
          // removed below.
          if (folderData.size > 0) {
            folder.cover = folderData[0]
          }

          val videoData = mutableListOf<ThumbnailBean>()
          val photoData = mutableListOf<ThumbnailBean>()

          // Items that are neither video nor photo stay only in data.
          for (j in 0 until folderData.size) {
            val bean = folderData[j]
            if (MediaTypeChecker.EffectType.isVideo(bean.mediaType)) {
              videoData.add(bean)
            } else if (MediaTypeChecker.EffectType.isPhoto(bean.mediaType)) {
              photoData.add(bean)
            }
          }
          folder.videoThumbnailBeans = videoData as ArrayList<ThumbnailBean>
          folder.photoThumbnailBeans = photoData as ArrayList<ThumbnailBean>
          folders[i] = folder
        }
        // Removing through the iterator avoids the index shifts that removal inside an indexed
        // loop would cause.
        val iterator = folders.iterator()
        while (iterator.hasNext()) {
          val next = iterator.next()
          if (next.data.isEmpty()) {
            iterator.remove()
          }
        }
        return folders
      }

      override fun onPostExecute(result: ArrayList<AlbumBean>?) {
        // A null or empty result keeps the previous folders and notifies no one.
        if (result == null || result.size == 0) {
          loadState = 1000
          return
        }

        MediaManager.folders.clear()
        MediaManager.folders.addAll(result)

        for (listener in listeners) {
          listener.onDataChanged()
        }
        // The reset happens after the listeners run, so a refresh called inside onDataChanged is
        // dropped.
        loadState = 1000
      }
    }
  }

  fun findVideoUri(context: Context, videoFile: File): Uri? {
    val filePath = videoFile.absolutePath
    var c: Cursor? = null
    var result: Uri? = null
    try {
      c = context.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
          arrayOf(MediaStore.Video.Media._ID),
          MediaStore.Video.Media.DATA + "=? ", arrayOf(filePath), null)
      if (c != null && c.moveToFirst()) {
        val id = c.getInt(c.getColumnIndex(MediaStore.MediaColumns._ID))
        val uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        result = Uri.withAppendedPath(uri, Integer.toString(id))
      }
    } catch (e: Exception) {
    } finally {
      // Closing happens in finally, so the cursor is released even when the query or read throws.
      try {
        c?.close()
      } catch (e: Exception) {
      }
    }
    return result
  }
}
