/*
 * Hosts a vertical list of guide videos, with a close button and a no-data placeholder.
 * onFinishInflate builds the views, wires the adapter into an EmptyRecyclerView and loads the
 * guides. Whenever a scroll comes to rest, the first visible item and the one after it are played.
 * The guide list is one instance shared with the adapter and refilled in place. Callers drive
 * playback through play, pause and release.
 */
package com.pribelio.ui.widget

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.android.absbase.ui.widget.RippleImageView
import com.android.absbase.utils.DisplayUtils
import com.pribelio.R
import com.pribelio.function.guide.GuideTutorials
import com.pribelio.function.online.EffectInfo
import com.pribelio.ui.adapter.GuideAdapter

class GuideVideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        FrameLayout(context, attrs, defStyleAttr), View.OnClickListener {
    private lateinit var mRecyclerView: EmptyRecyclerView
    private lateinit var mGuideAdapter: GuideAdapter
    private var layoutManager: LinearLayoutManager? = null
    /**
     * This same instance is handed to the adapter. loadGuides overwrites and appends entries
     * rather than replacing the list. Entries beyond the end of a shorter new list are left in
     * place.
     */
    private val guideList: MutableList<EffectInfo> = mutableListOf()
    private lateinit var mClose: RippleImageView
    private lateinit var mNoDataLayout: ViewGroup

    /**
     * All setup runs here, so it happens only when this view is inflated from XML. The lateinit
     * fields are unset until then.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        LayoutInflater.from(context).inflate(R.layout.activity_guide, this)
        mClose = findViewById(R.id.close) as RippleImageView
        mRecyclerView = findViewById(R.id.recycler_video_view) as EmptyRecyclerView
        mNoDataLayout = findViewById(R.id.no_data_layout) as ViewGroup

        layoutManager = LinearLayoutManager(context)

        // The placeholder is set before setAdapter, so the adapter's first visibility check can
        // already show it for an empty list.
        mRecyclerView.setEmptyView(mNoDataLayout)
        mRecyclerView.setLayoutManager(layoutManager)
        layoutManager?.setOrientation(LinearLayoutManager.VERTICAL)
        val space = DisplayUtils.dpToPx(10.0f)
        mRecyclerView.addItemDecoration(SpacingDecoration(space))
        mGuideAdapter = GuideAdapter(context, R.layout.ve_guide_video_item, guideList)
        mRecyclerView.setAdapter(mGuideAdapter)
        mRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(mRecyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(mRecyclerView, dx, dy)
            }

            override fun onScrollStateChanged(mRecyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(mRecyclerView, newState)
                // once scrolling stops, play the first visible item and the one after it
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // The fallback to 0 applies only while the layout manager is null.
                    val pos = layoutManager?.findFirstVisibleItemPosition() ?: 0
                    mGuideAdapter.playItem(pos)
                    // Example: with 5 guides and item 3 first visible, items 3 and 4 play. If item
                    // 4 is first visible, only item 4 plays, because 4 is not below 5 - 1 = 4.
                    if (pos < guideList.size - 1) {
                        mGuideAdapter.playItem(pos + 1)
                    }
                }
            }
        })
        loadGuides()
    }

    fun loadGuides() {
        // Example: if 3 guides are held and 4 arrive, indices 0 to 2 are overwritten and index 3
        // is appended.
        GuideTutorials.getGuideList().forEachIndexed { index, effectInfo ->
            if (index < guideList.size) {
                guideList[index] = effectInfo
            } else {
                guideList.add(effectInfo)
            }
        }
        mGuideAdapter.updateItems(guideList)
        // Every row's view is kept, so a guide's video is not rebuilt when it scrolls back.
        mRecyclerView.setItemViewCacheSize(guideList.size)
    }

    fun setCancelClickListener(listener: View.OnClickListener) {
        mClose.setOnClickListener(listener)
    }

    override fun onClick(v: View?) {
    }

    fun release() {
        mGuideAdapter.releaseAll()
    }

    fun play() {
        // The list is refreshed before playback starts. Unlike the scroll handler, this starts
        // only the first visible item.
        loadGuides()
        val pos = layoutManager?.findFirstVisibleItemPosition() ?: 0
        mGuideAdapter.playItem(pos)
    }

    fun pause() {
        mGuideAdapter.stopAll()
    }
}
