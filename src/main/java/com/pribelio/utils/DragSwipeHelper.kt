/*
 * Attaches an ItemTouchHelper to a RecyclerView so items can be dragged to reorder them, with the
 * listener deciding per item whether dragging is allowed and supplying the list to reorder. During
 * a drag, onMove rewrites that list in place, notifies the adapter and records the latest move.
 * When the item is released, clearView shrinks it back, refreshes the whole adapter and reports
 * the recorded move to the listener. Selection and release each run a 100 ms scale animation
 * between 1.0 and 1.2.
 */
package com.pribelio.utils

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import java.util.Collections

object DragSwipeHelper {
  fun <T> attachTo(view: RecyclerView?, data: List<T>, listener: DragListener?) {
    ItemTouchHelper(DragCallback(listener)).attachToRecyclerView(view)
  }

  interface DragListener {

    fun getItems(): List<*>?

    fun canDrag(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Boolean

    fun canSwipe(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Boolean

    fun onItemSelected()

    fun onItemMoved(fromPosition: Int, toPosition: Int)

    fun onItemDropped(viewHolder: RecyclerView.ViewHolder, fromPosition: Int, toPosition: Int)
  }

  class DragCallback(private val callback: DragListener? = null) : ItemTouchHelper.Callback() {
    /**
     * Positions from the most recent successful onMove, read by clearView; they start at -1 and
     * are not reset between drags.
     */
    private var fromPosition = -1;
    private var toPosition = -1;

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
      var dragFlags = 0;
      // With no listener every item can be dragged, in all four directions.
      dragFlags = if (callback == null || callback.canDrag(recyclerView, viewHolder)) {
        ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
      } else 0
      var swipeFlags = 0
      if (callback != null) {
        // the swipe answer is queried, but swiping stays disabled
        if (callback.canSwipe(recyclerView, viewHolder)) {
        }
      }
      return makeMovementFlags(dragFlags, swipeFlags)
    }

    /**
     * Moves the dragged item by swapping adjacent entries: going from 1 to 3 swaps (1,2) then
     * (2,3), so the item lands at 3 and the items in between shift back by one. The list from
     * getItems() must allow element replacement, or Collections.swap throws.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
      val fromPosition = viewHolder.adapterPosition
      val toPosition = target.adapterPosition
      val callback = callback ?: return false
      val list = callback.getItems() ?: return false
      // A target at or past the end of the list rejects the move and leaves the list unchanged.
      if (toPosition < list.size) {
        if (fromPosition < toPosition) {
          for (i in fromPosition until toPosition) {
            Collections.swap(list, i, i + 1)
          }
        } else if (fromPosition >= toPosition) {
          for (i in fromPosition downTo toPosition + 1) {
            Collections.swap(list, i, i - 1)
          }
        }
        recyclerView.adapter?.notifyItemMoved(fromPosition, toPosition)
        this.callback?.onItemMoved(fromPosition, toPosition)
        this.fromPosition = fromPosition
        this.toPosition = toPosition
        return true
      }
      return false
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
      if (viewHolder != null) {
        val holder = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 1.2f)
        val holder1 = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 1.2f)
        val animator = ObjectAnimator.ofPropertyValuesHolder(viewHolder.itemView, holder, holder1)
        animator.duration = 100
        animator.start()
        callback?.onItemSelected()
      }
      super.onSelectedChanged(viewHolder, actionState)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
      // RecyclerView rejects adapter notifications while it computes layout, so the rescale, the
      // full refresh and the drop callback are all skipped during layout or while the list is
      // scrolling.
      if (!recyclerView.isComputingLayout && recyclerView.scrollState == RecyclerView.SCROLL_STATE_IDLE) {
        val holder = PropertyValuesHolder.ofFloat("scaleX", 1.2f, 1.0f)
        val holder1 = PropertyValuesHolder.ofFloat("scaleY", 1.2f, 1.0f)
        val animator = ObjectAnimator.ofPropertyValuesHolder(viewHolder.itemView, holder, holder1)
        animator.duration = 100
        animator.start()
        recyclerView.adapter?.notifyDataSetChanged()
        callback?.onItemDropped(viewHolder, fromPosition, toPosition)
      }
      super.clearView(recyclerView, viewHolder)
    }

    companion object {
      private val TAG: String = DragCallback::class.java.simpleName
    }
  }
}
