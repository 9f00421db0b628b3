package com.pribelio.function.online

import android.os.Handler
import android.os.Looper
import com.pribelio.function.download.DownloadInfo
import com.pribelio.function.download.DownloadListener
import com.pribelio.function.download.DownloadManager

/**
 * Downloads of online resources.
 */
object OnlineDataSource {

    /** A download as the screens show it: started, percent done, then done or failed. */
    interface DownloadCallback {
        fun onStart()

        fun onProgress(progress: Int)

        fun onSuccess()

        fun onError()
    }

    /**
     * Downloads url to dir/fileName, unless the file is already there.
     */
    @JvmStatic
    fun download(url: String, fileName: String, dir: String, listener: DownloadListener) {
        // The listener is called as DownloadManager calls it, with no thread switch here.
        DownloadManager.getInstance().startDownload(DownloadInfo(fileName, dir, url), listener, false)
    }

    /**
     * Downloads an item of the catalogue to its path; the callback runs on the main thread.
     */
    @JvmStatic
    fun download(effect: OnlineEffect, callback: DownloadCallback) {
        // Every callback is posted, so each runs on the main thread, in the order it was posted.
        val main = Handler(Looper.getMainLooper())
        download(effect.downloadUrl, effect.fileName, effect.dir, object : DownloadListener {
            override fun onStart() {
                main.post { callback.onStart() }
            }

            override fun onConnected(length: Long) {}

            override fun onProgress(currentBytes: Long, totalBytes: Long) {
                // Skipped while the total is unknown (0 or less). For example, 512 of 2048 bytes
                // gives 25.
                if (totalBytes > 0) main.post { callback.onProgress((currentBytes * 100 / totalBytes).toInt()) }
            }

            override fun onCanceled(info: DownloadInfo) {
                // A cancel is reported as an error, because the callback has no cancel case.
                main.post { callback.onError() }
            }

            override fun onError(e: Exception) {
                main.post { callback.onError() }
            }

            override fun onCompleted(info: DownloadInfo) {
                main.post { callback.onSuccess() }
            }
        })
    }
}
