/*
 * Shows a horizontal RecyclerView of square thumbnails backed by its own copy of the beans, with
 * one bean highlighted as current. A tap on the current item clears it and calls onClear, while a
 * tap on another item makes that one current and calls onItemClick. When allowed, a long-press
 * drag reorders the list one swap at a time, reports each swap through onItemMoved and the final
 * order through onDragEnd.
 */
package com.pribelio.ui.widget

import android.content.Context
import android.graphics.Color
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.ViewGroup
import android.widget.ImageView
import com.android.absbase.utils.DisplayUtils
import com.pribelio.function.editor.track.EditBean
import com.pribelio.function.editor.track.StickerEffect
import java.util.Collections

/** The clips of the main track in a row: a tap picks one, a long press drags it to a new place. */
class EffectListView(context: Context) : RecyclerView(context) {
    interface OnItemListener {
        fun onItemMoved(beans: List<EditBean>, from: Int, to: Int)
        fun onItemClick(effectBean: EditBean, position: Int)
        fun onClear()
        fun onPageChanged(page: Int)
        fun onDragStart()
        fun onDragEnd(beans: List<EditBean>)
    }

    /**
     * A copy filled by setData, so drags reorder this list and not the caller's.
     */
    private val beans = ArrayList<EditBean>()
    private var listener: OnItemListener? = null
    private var allowDrag = true
    private var current: EditBean? = null
    private val itemSize = DisplayUtils.dpToPx(context, 56f)

    private inner class Holder(val image: ImageView) : ViewHolder(image)

    init {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        adapter = object : Adapter<Holder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
                val image = ImageView(context).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    layoutParams = LayoutParams(itemSize, itemSize).apply { setMargins(4, 4, 4, 4) }
                }
                return Holder(image)
            }

            override fun getItemCount() = beans.size

            override fun onBindViewHolder(holder: Holder, position: Int) {
                val bean = beans[position]
                val effect = bean as? StickerEffect
                val thumb = effect?.getFrameThumbBitmaps()?.firstOrNull() ?: effect?.bitmaps?.firstOrNull()
                holder.image.setImageBitmap(thumb)
                // The highlight compares ids, so a different instance with the same id still shows
                // as current.
                holder.image.setBackgroundColor(if (bean.id == current?.id) Color.parseColor("#FF5722") else Color.DKGRAY)
                holder.image.setPadding(6, 6, 6, 6)
                holder.image.setOnClickListener {
                    val index = holder.adapterPosition
                    // The position is read at click time because the item may have moved since it
                    // was bound. A negative value means the holder is no longer in the adapter,
                    // and the click is ignored.
                    if (index < 0) return@setOnClickListener
                    if (beans[index].id == current?.id) {
                        setCurrentSelectEffectBean(null)
                        listener?.onClear()
                    } else {
                        setCurrentSelectEffectBean(beans[index])
                        listener?.onItemClick(beans[index], index)
                    }
                }
            }
        }
        // Drags run left and right only, and the zero swipe flags turn swiping off.
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0) {
            override fun isLongPressDragEnabled() = allowDrag

            override fun onMove(recyclerView: RecyclerView, from: ViewHolder, to: ViewHolder): Boolean {
                val a = from.adapterPosition
                val b = to.adapterPosition
                // Each call swaps the two adjacent slots the dragged item crosses, so dragging
                // from 0 to 2 arrives as swaps 0-1 and then 1-2.
                Collections.swap(beans, a, b)
                adapter.notifyItemMoved(a, b)
                listener?.onItemMoved(beans, a, b)
                return true
            }

            override fun onSwiped(viewHolder: ViewHolder, direction: Int) {}

            override fun onSelectedChanged(viewHolder: ViewHolder?, actionState: Int) {
                super.onSelectedChanged(viewHolder, actionState)
                // onDragStart fires once a long press lifts an item into the drag state.
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) listener?.onDragStart()
            }

            override fun clearView(recyclerView: RecyclerView, viewHolder: ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                // clearView also runs after a drag that moved nothing. The listener gets a
                // snapshot, so later changes to beans do not reach it.
                listener?.onDragEnd(ArrayList(beans))
            }
        }).attachToRecyclerView(this)
    }

    fun setOnItemListener(listener: OnItemListener) {
        this.listener = listener
    }

    fun setAllowDrag(allow: Boolean) {
        allowDrag = allow
    }

    /**
     * Replaces the whole list and rebinds it. current is kept and is matched by id against the new
     * beans.
     */
    fun setData(data: List<EditBean>) {
        beans.clear()
        beans.addAll(data)
        adapter.notifyDataSetChanged()
    }

    fun setCurrentSelectEffectBean(bean: EditBean?) {
        current = bean
        // Rebinding every item refreshes both the old and the new highlight in one call.
        adapter.notifyDataSetChanged()
    }
}
