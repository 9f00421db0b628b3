/*
 * Row holder that caches child views by id, so repeated binds skip findViewById. Its chainable
 * setters do nothing when an id is not found in the row.
 */
package com.pribelio.ui.adapter

import android.content.Context
import android.support.v4.util.SparseArrayCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class ItemHolder(private val context: Context, itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val views = SparseArrayCompat<View>()

    fun <V : View> findView(id: Int): V? {
        var view: View? = views.get(id)
        if (view == null) {
            view = itemView.findViewById(id)
            // A missing id is also stored as null, so the search is repeated on the next call.
            views.put(id, view)
        }
        return view as? V
    }

    fun setText(id: Int, text: String): ItemHolder {
        findView<TextView>(id)?.text = text
        return this
    }

    fun setTextColor(id: Int, color: Int): ItemHolder {
        findView<TextView>(id)?.setTextColor(color)
        return this
    }

    fun setVisible(id: Int, visible: Boolean): ItemHolder {
        // Hidden views use GONE, so they take up no layout space.
        findView<View>(id)?.visibility = if (visible) View.VISIBLE else View.GONE
        return this
    }

    companion object {

        fun create(context: Context, parent: ViewGroup, layoutRes: Int): ItemHolder {
            val itemView = LayoutInflater.from(context).inflate(layoutRes, parent, false)
            // Inflated with attachToRoot false because RecyclerView adds the view itself. The tag
            // lets code that holds only the view find its holder.
            return ItemHolder(context, itemView).apply { itemView.tag = this }
        }
    }
}
