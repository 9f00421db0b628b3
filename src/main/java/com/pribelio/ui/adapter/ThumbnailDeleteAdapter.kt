/*
 * Binds thumbnail rows, each with a delete button that reports its item and its bind-time position
 * to an optional listener.
 */
package com.pribelio.ui.adapter

import android.content.Context
import android.view.View
import com.pribelio.R
import com.pribelio.ui.bean.ThumbnailBean
import com.pribelio.utils.ImageLoader

class ThumbnailDeleteAdapter(context: Context, layout: Int, data: List<ThumbnailBean>) : BaseListAdapter<ThumbnailBean>(context, layout, data) {

    var listener: OnDeleteClickListener? = null

    override fun bindItem(holder: ItemHolder, position: Int, item: ThumbnailBean) {
        ImageLoader.load(item.thumbnailPath, holder.findView(R.id.iv_image))
        val deleteView = holder.findView<View>(R.id.iv_delete)
        if (deleteView != null) {
            deleteView.setOnClickListener {
                // Sends the position captured at bind time; with no listener set, the tap does
                // nothing.
                listener?.onDeleteClick(item, position)
            }
        }
    }

    interface OnDeleteClickListener {
        fun onDeleteClick(bean: ThumbnailBean, position: Int)
    }
}
