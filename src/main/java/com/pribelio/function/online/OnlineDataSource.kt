package com.pribelio.function.online

import com.pribelio.function.download.DownloadInfo
import com.pribelio.function.download.DownloadListener
import com.pribelio.function.download.DownloadManager

/**
 * Downloads of online resources.
 */
object OnlineDataSource {
    /**
     * Downloads url to dir/fileName, unless the file is already there.
     */
    @JvmStatic
    fun download(url: String, fileName: String, dir: String, listener: DownloadListener) {
        DownloadManager.getInstance().startDownload(DownloadInfo(fileName, dir, url), listener, false)
    }
}
