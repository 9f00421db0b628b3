/*
 * Generic RecyclerView adapter that inflates one layout for every row and hands each bound
 * position, with its item, to the subclass's bindItem. Subclasses can override createItemHolder or
 * bindItemHolder to change how rows are inflated or bound.
 */
package com.pribelio.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

abstract class BaseListAdapter<T>(private val context: Context, layout: Int, list: List<T>?) : RecyclerView.Adapter<ItemHolder>() {

    private var layoutRes = 0

    /**
     * A null list becomes an empty one, so getItemCount returns 0 instead of failing.
     */
    var items: List<T> = list ?: ArrayList()

    init {
        if (layout != 0) layoutRes = layout
    }

    override fun onBindViewHolder(holder: ItemHolder, position: Int) = bindItemHolder(holder, position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder = createItemHolder(parent, viewType)

    open fun createItemHolder(parent: ViewGroup, viewType: Int) = ItemHolder.create(context, parent, layoutRes)

    open fun bindItemHolder(holder: ItemHolder, position: Int) = bindItem(holder, position, items[position])

    override fun getItemCount() = items.size

    abstract fun bindItem(holder: ItemHolder, position: Int, item: T)

    open fun updateItems(list: List<T>?) {
        items = list ?: ArrayList()
        // Every row is redrawn, because no finer change events are sent.
        notifyDataSetChanged()
    }
}
