package com.pribelio.ui.bean

import java.io.File

/** A folder of the device's media: its name and place, its items newest first and its cover. */
class AlbumBean {
    var name: String = ""
    var path: String? = null
    var bucketId: String? = null
    var data: ArrayList<ThumbnailBean> = ArrayList()
    var videoThumbnailBeans: ArrayList<ThumbnailBean> = ArrayList()
    var photoThumbnailBeans: ArrayList<ThumbnailBean> = ArrayList()
    var count: Int = 0

    /** The folder's cover, its newest item. */
    var thumbnail: ThumbnailBean? = null

    /**
     * Another name for thumbnail: both read and write the same field.
     */
    var cover: ThumbnailBean?
        get() = thumbnail
        set(value) { thumbnail = value }

    val photos: List<ThumbnailBean> get() = photoThumbnailBeans

    val videos: List<ThumbnailBean> get() = videoThumbnailBeans

    /**
     * Falls back to the first item, then to an empty bean, so the result is never null.
     */
    fun getFirstThumbnailBean(): ThumbnailBean = thumbnail ?: data.firstOrNull() ?: ThumbnailBean()

    /** Names the folder after the last part of [path]. */
    fun setPathAsName(path: String) {
        this.path = path
        name = File(path).name
    }
}
