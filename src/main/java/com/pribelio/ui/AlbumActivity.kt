/*
 * Shows the current folder's items in a grid, a folder list that the title opens and closes, and a
 * horizontal strip of picked items that can be dragged into order. MediaManager supplies the
 * folders and item lists and calls onDataChanged after a refresh. Every folder switch goes through
 * showFolder, which rebuilds the grid's list and marks items already picked by path. Picks come in
 * from the grid adapter through onSelectToggle and leave through the strip's onDeleteClick. done
 * copies the picked list out.
 */
package com.pribelio.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.android.absbase.utils.ToastUtils
import com.pribelio.R
import com.pribelio.app.Base2Activity
import com.pribelio.function.TimedCache
import com.pribelio.ui.adapter.AlbumAdapter
import com.pribelio.ui.adapter.ThumbnailAdapter
import com.pribelio.ui.adapter.ThumbnailDeleteAdapter
import com.pribelio.ui.bean.AlbumBean
import com.pribelio.ui.bean.ThumbnailBean
import com.pribelio.ui.widget.EmptyRecyclerView
import com.pribelio.ui.widget.GalleryViewPager
import com.pribelio.utils.DragSwipeHelper

/**
 * The album screen: the device's photos and videos by folder (all of them first), picked by a
 * tap into the strip below, where they are removed or dragged into order; a long press shows an
 * item full screen. Next hands the picked items to the editor, or back to it in result mode.
 */
class AlbumActivity : Base2Activity(), MediaManager.DataListener, ThumbnailAdapter.ThumbnailSelectListener,
    ThumbnailDeleteAdapter.OnDeleteClickListener, AlbumAdapter.OnAlbumClickListener {

    /**
     * The picks in strip order. The same list object backs pickedAdapter and is handed to
     * DragSwipeHelper, so done reads whatever order the list holds when Next is tapped.
     */
    private val picked = ArrayList<ThumbnailBean>()
    private lateinit var thumbnailAdapter: ThumbnailAdapter
    private lateinit var pickedAdapter: ThumbnailDeleteAdapter
    private lateinit var albumAdapter: AlbumAdapter
    private lateinit var albumList: RecyclerView
    private lateinit var preview: GalleryViewPager
    private lateinit var title: TextView
    private var folder: AlbumBean? = null
    /**
     * A copy of the folder's list, taken in showFolder. The grid and the long-press pager both
     * index into it, so a grid position is also a pager page.
     */
    private var shown: List<ThumbnailBean> = emptyList()
    private var singleChoice = false

    /** 2 lists photos only (the slideshow), any other type photos and videos. */
    private var type = 1
    /**
     * True only when the intent carries EXTRA_REQUEST. startForResult sets that extra and start
     * does not.
     */
    private var resultMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_album)
        singleChoice = intent.getBooleanExtra("single_choice", false)
        type = intent.getIntExtra("type", 1)
        resultMode = intent.hasExtra(EXTRA_REQUEST)
        title = findViewById(R.id.tv_album_title)
        albumList = findViewById(R.id.rv_albums)
        preview = findViewById(R.id.vp_preview)

        val grid = findViewById<EmptyRecyclerView>(R.id.rv_thumbnails)
        grid.layoutManager = GridLayoutManager(this, 4)
        grid.setEmptyView(findViewById(R.id.tv_empty))
        thumbnailAdapter = ThumbnailAdapter(this, R.layout.item_thumbnail, shown)
        thumbnailAdapter.selectListener = this
        grid.adapter = thumbnailAdapter

        albumList.layoutManager = LinearLayoutManager(this)
        albumAdapter = AlbumAdapter(this, R.layout.item_album, MediaManager.folders)
        albumAdapter.listener = this
        albumList.adapter = albumAdapter

        val strip = findViewById<RecyclerView>(R.id.rv_picked)
        strip.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        pickedAdapter = ThumbnailDeleteAdapter(this, R.layout.item_thumbnail_delete, picked)
        pickedAdapter.listener = this
        strip.adapter = pickedAdapter
        DragSwipeHelper.attachTo(strip, picked, object : DragSwipeHelper.DragListener {
            override fun getItems(): List<*> = picked
            override fun canDrag(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) = true
            override fun canSwipe(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) = false
            override fun onItemSelected() {}
            override fun onItemMoved(fromPosition: Int, toPosition: Int) {}
            override fun onItemDropped(viewHolder: RecyclerView.ViewHolder, fromPosition: Int, toPosition: Int) {}
        })

        findViewById<View>(R.id.iv_back).setOnClickListener { onBackPressed() }
        title.setOnClickListener { albumList.visibility = if (albumList.visibility == View.VISIBLE) View.GONE else View.VISIBLE }
        findViewById<View>(R.id.tv_next).setOnClickListener { done() }

        // The listener is registered before refresh so onDataChanged hears its result. Meanwhile
        // the first cached folder is shown, or nothing when there are no folders yet.
        MediaManager.addListener(this)
        MediaManager.folders.firstOrNull()?.let { showFolder(it) }
        MediaManager.refresh()
    }

    override fun onDestroy() {
        MediaManager.removeListener(this)
        super.onDestroy()
    }

    override fun onDataChanged() {
        albumAdapter.updateItems(MediaManager.folders)
        // The open folder is found again by bucket id and path rather than by identity. When it is
        // gone, the default folder is shown instead, and nothing when that is null too.
        val current = MediaManager.folders.firstOrNull { it.bucketId == folder?.bucketId && it.path == folder?.path }
        (current ?: MediaManager.defaultFolder)?.let { showFolder(it) }
    }

    override fun onAlbumClick(album: AlbumBean, position: Int) {
        albumList.visibility = View.GONE
        showFolder(album)
    }

    private fun showFolder(album: AlbumBean) {
        folder = album
        MediaManager.setFolder(album)
        title.text = album.name
        // With type 2 only photoThumbnails are listed, otherwise images. Either list is read right
        // after setFolder(album).
        val items = if (type == 2) MediaManager.photoThumbnails else MediaManager.images
        // Marking goes by path, so an item picked in one folder shows as picked again when the
        // same file turns up in another folder or after a refresh.
        items.forEach { item -> item.selected = picked.any { it.path == item.path } }
        shown = ArrayList(items)
        thumbnailAdapter.updateItems(shown)
    }

    /**
     * bean.selected already holds the new state here: true means the item was just picked, false
     * that it was unpicked. The result is always true.
     */
    override fun onSelectToggle(bean: ThumbnailBean, position: Int): Boolean {
        if (bean.selected) {
            // In single choice, the earlier picks are unmarked and dropped. bean is then marked
            // again in case it was one of them, and the grid redraws to clear the old mark.
            if (singleChoice) {
                picked.forEach { it.selected = false }
                picked.clear()
                bean.selected = true
                thumbnailAdapter.notifyDataSetChanged()
            }
            picked.add(bean)
        } else {
            // Adding has no duplicate check. Removal goes by path, not identity, so every entry
            // for that file goes, including a copy taken from another folder's list.
            picked.removeAll { it.path == bean.path }
        }
        pickedAdapter.notifyDataSetChanged()
        return true
    }

    override fun onItemLongClick(bean: ThumbnailBean, position: Int) {
        // A fresh adapter is built on each long press and reads shown lazily. position is the grid
        // position, which is valid because the grid and the pager share shown. Example: a long
        // press on the fifth cell opens page 4.
        preview.adapter = object : FragmentStatePagerAdapter(supportFragmentManager) {
            override fun getCount() = shown.size

            override fun getItem(index: Int): Fragment = PreviewFragment().apply { setThumbnail(shown[index]) }
        }
        preview.setCurrentItem(position, false)
        preview.visibility = View.VISIBLE
    }

    override fun onDeleteClick(bean: ThumbnailBean, position: Int) {
        // The strip's own object is removed by identity. The grid's item is found by path, because
        // after a folder switch or a refresh it can be a different object for the same file.
        picked.remove(bean)
        shown.firstOrNull { it.path == bean.path }?.selected = false
        bean.selected = false
        pickedAdapter.notifyDataSetChanged()
        thumbnailAdapter.notifyDataSetChanged()
    }

    override fun onBackPressed() {
        when {
            preview.visibility == View.VISIBLE -> {
                preview.visibility = View.GONE
                preview.adapter = null
            }
            albumList.visibility == View.VISIBLE -> albumList.visibility = View.GONE
            else -> super.onBackPressed()
        }
    }

    /** Hands the picked items on, in the strip's order; nothing picked is refused. */
    private fun done() {
        if (picked.isEmpty()) {
            ToastUtils.show(getString(R.string.album_pick_nothing))
            return
        }
        val items = ArrayList(picked)
        if (resultMode) {
            setResult(Activity.RESULT_OK, Intent().putParcelableArrayListExtra("picked_data", items))
        } else {
            val key = "pick_" + System.currentTimeMillis()
            // The items go into TimedCache under a time-based key for PICK_TTL instead of into the
            // intent. Only the key reaches the editor, together with the caller's function_type,
            // which is 0 when absent.
            TimedCache.put(key, items, PICK_TTL)
            VideoEditorActivity.start(this, key, intent.getIntExtra("function_type", 0))
        }
        finish()
    }

    companion object {
        private const val EXTRA_REQUEST = "request_code"
        private const val PICK_TTL = 60_000L

        fun start(activity: Activity, from: String, singleChoice: Boolean, type: Int, functionType: Int) {
            activity.startActivity(Intent(activity, AlbumActivity::class.java).apply {
                putExtra("from", from)
                putExtra("single_choice", singleChoice)
                putExtra("type", type)
                putExtra("function_type", functionType)
            })
        }

        /** Opens the album to add media, with [selected] already picked; the result holds "picked_data". */
        fun startForResult(activity: Activity, from: String, selected: List<ThumbnailBean>?, requestCode: Int) {
            // Setting EXTRA_REQUEST turns on result mode in onCreate. selected is passed as a
            // copy, or as null when absent.
            activity.startActivityForResult(Intent(activity, AlbumActivity::class.java).apply {
                putExtra("from", from)
                putExtra(EXTRA_REQUEST, requestCode)
                putParcelableArrayListExtra("selected", selected?.let { ArrayList(it) })
            }, requestCode)
        }
    }
}
