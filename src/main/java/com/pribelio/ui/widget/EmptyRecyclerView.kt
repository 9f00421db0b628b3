/*
 * Shows the list or a separate placeholder, depending on whether the adapter has items. setAdapter
 * registers an observer that swaps the two visibilities, and runs it once so the state is correct
 * at once.
 */
package com.pribelio.ui.widget

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View

class EmptyRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        RecyclerView(context, attrs, defStyleAttr) {
    private var emptyView: View? = null

    /**
     * Only onChanged is overridden, so only whole-data notifications recheck the count. Range
     * insert and remove callbacks keep the base no-op.
     */
    private val dataObserver: RecyclerView.AdapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            val adapter = this@EmptyRecyclerView.adapter

            if (adapter != null) {
                if (adapter.itemCount == 0) {
                    // If no placeholder was set, the list is still hidden.
                    emptyView?.visibility = View.VISIBLE
                    this@EmptyRecyclerView.visibility = View.GONE

                } else {
                    emptyView?.visibility = View.GONE
                    this@EmptyRecyclerView.visibility = View.VISIBLE
                }
            }
        }
    }

    fun setEmptyView(emptyView: View?) {
        this.emptyView = emptyView
    }

    override fun setAdapter(adapter: RecyclerView.Adapter<*>?) {
        super.setAdapter(adapter)
        adapter?.registerAdapterDataObserver(dataObserver)
        // Without this manual call, visibility would wait for the first notification.
        dataObserver.onChanged()
    }


}
