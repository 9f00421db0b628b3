/*
 * Binds each album to a row showing its first thumbnail, its photo and video counts and its name,
 * and passes row taps to an optional listener.
 */
package com.pribelio.ui.adapter

import android.content.Context
import com.pribelio.R
import com.pribelio.ui.bean.AlbumBean
import com.pribelio.utils.ImageLoader

class AlbumAdapter(context: Context, layout: Int, data: List<AlbumBean>) : BaseListAdapter<AlbumBean>(context, layout, data) {

    var listener: OnAlbumClickListener? = null

    override fun bindItem(holder: ItemHolder, position: Int, item: AlbumBean) {
        val thumb = item.getFirstThumbnailBean()
        ImageLoader.load(thumb.thumbnailPath, holder.findView(R.id.iv_image))
        holder.setText(R.id.tv_photo_count, item.photos.size.toString())
        holder.setText(R.id.tv_video_count, item.videos.size.toString())
        val name = item.name
        holder.setText(R.id.tv_album_name, name)
        // Sends the position captured at bind time; with no listener set, the tap does nothing.
        holder.itemView.setOnClickListener { listener?.onAlbumClick(item, position) }
    }

    interface OnAlbumClickListener {
        fun onAlbumClick(album: AlbumBean, position: Int)
    }
}
