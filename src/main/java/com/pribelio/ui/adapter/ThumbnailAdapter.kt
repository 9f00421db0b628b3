/*
 * Shows media thumbnails in equal-height cells and marks videos with their duration. Taps toggle a
 * selection that a listener may accept or refuse. Selection is stored on each bean, so every bind
 * redraws the mask and flag from it.
 */
package com.pribelio.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import com.android.absbase.utils.DisplayUtils
import com.pribelio.R
import com.pribelio.ui.bean.ThumbnailBean
import com.pribelio.utils.ImageLoader
import com.pribelio.utils.MediaTypeChecker
import com.pribelio.function.music.MediaUtils

class ThumbnailAdapter(private val context: Context, private val layout: Int, list: List<ThumbnailBean>?) : BaseListAdapter<ThumbnailBean>(context, layout, list) {

    /**
     * Four columns with five 4 dp gaps: on a 1080 px screen at 3x density, (1080 - 12 * 5) / 4 =
     * 255 px.
     */
    private var itemHeight: Int = Math.round((DisplayUtils.getScreenWidth() - DisplayUtils.dpToPx(4f) * 5) / 4f)

    override fun createItemHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        val itemView = LayoutInflater.from(context).inflate(layout, parent, false)
        return ItemHolder(context, itemView).apply {
            val params = itemView.layoutParams
            // The height is set once when the cell is created, not on each bind.
            params.height = itemHeight
            itemView.layoutParams = params
            itemView.tag = this
        }
    }

    override fun bindItem(holder: ItemHolder, position: Int, item: ThumbnailBean) {
        ImageLoader.load(item.thumbnailPath, R.drawable.icon_album_default, holder.findView(R.id.iv_image))
        if (MediaTypeChecker.isVideo(item.path)) {
            holder.setVisible(R.id.tv_video_duration, true)
            holder.setText(R.id.tv_video_duration, MediaUtils.TimeFormatter.format(item.duration))
        } else {
            holder.setVisible(R.id.tv_video_duration, false)
        }
        holder.itemView.setOnClickListener {
            item.selected = !item.selected
            // The toggled state stands only if the listener returns true. With no listener, or a
            // false result, the bean ends up unselected.
            if (selectListener?.onSelectToggle(item, position) == true) {
                // 点击处理成功
                setSelectedState(holder, item)
            } else {
                // 点击无法处理
                item.selected = false
                setSelectedState(holder, item)
            }
        }
        holder.itemView.setOnLongClickListener {
            selectListener?.onItemLongClick(item, position) //长按处理
            // Returning true consumes the long press, so it does not also fire a click.
            true
        }
        // Applied on every bind because a recycled row may still show another item's selection.
        setSelectedState(holder, item)
    }

    private fun setSelectedState(holder: ItemHolder, bean: ThumbnailBean) {
        if (bean.selected) {
            holder.setVisible(R.id.mask, true)
            holder.setVisible(R.id.iv_select_flag, true)
        } else {
            holder.setVisible(R.id.mask, false)
            holder.setVisible(R.id.iv_select_flag, false)
        }
    }

    var selectListener: ThumbnailSelectListener? = null

    interface ThumbnailSelectListener {
        fun onSelectToggle(bean: ThumbnailBean, position: Int): Boolean
        fun onItemLongClick(bean: ThumbnailBean, position: Int)
    }

    companion object {
        private val TAG = ThumbnailAdapter::class.java.simpleName
    }
}
