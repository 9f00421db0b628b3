/*
 * Adds a fixed gap below every RecyclerView item by growing the bottom offset. The other sides are
 * left unchanged.
 */
package com.pribelio.ui.widget

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

class SpacingDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect?, view: View?, parent: RecyclerView?, state: RecyclerView.State?) {
        if (outRect != null) {
            outRect.bottom += spacing
        }
    }
}
