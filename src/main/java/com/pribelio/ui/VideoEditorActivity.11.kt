package com.pribelio.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.support.v4.content.res.ResourcesCompat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.android.absbase.utils.DisplayUtils
import com.android.absbase.utils.ResourceUtils
import com.pribelio.R
import com.pribelio.app.Base2Activity
import com.pribelio.function.AspectRatio
import com.pribelio.function.editor.EffectTrimmer
import com.pribelio.function.editor.ClipSelectionListener
import com.pribelio.function.editor.PositionListener
import com.pribelio.function.editor.action.ActionApplier
import com.pribelio.function.editor.action.ActionHistory
import com.pribelio.function.editor.action.ActionType
import com.pribelio.function.editor.action.PropertyAction
import com.pribelio.function.editor.track.EditBean
import com.pribelio.function.editor.track.MusicClip
import com.pribelio.function.editor.track.TextClip
import com.pribelio.function.online.OnlineDataManager
import com.pribelio.function.sticker.StickerManager
import com.pribelio.function.sticker.model.StickerType
import com.pribelio.function.timer.PlaybackTimer
import com.pribelio.ui.dialog.ExportSettings
import com.pribelio.ui.widget.CircleSeekBar
import com.pribelio.ui.widget.CustomNumSeekBar
import com.pribelio.ui.widget.EffectEditLayout
import com.pribelio.ui.widget.IndicativeHorizontalScrollView
import com.pribelio.ui.widget.NumSeekBarListener
import com.pribelio.ui.widget.gesture.CustomGestureFrameLayout
import com.pribelio.utils.BitmapCache
import com.pribelio.utils.ImageLoader
import java.util.ArrayList

class VideoEditorActivity : Base2Activity(), View.OnClickListener,
		PlaybackTimer.TimerListener, ActionHistory.ChangeListener,
		ActionHistory.ActionListener, ActionApplier, EffectTrimmer,
		PositionListener, ClipSelectionListener, OnlineDataManager.Listener,
		ExportSettings.ThemeListener, EffectEditLayout.EffectEditListener,
		CustomGestureFrameLayout.GestureFrameListener {
	companion object Launcher {
		fun start(context: Context, dataKey: String, funType: Int) {
			val intent = Intent(context, VideoEditorActivity::class.java)
			intent.putExtra("pick_data_temp_storage_key", dataKey)
			intent.putExtra("fun_type", funType)
			context.startActivity(intent)
		}
	}

	private var isLoaded: Boolean = false

	private var rootLayout: RelativeLayout? = null
	private lateinit var mCustomGestureFrameLayout: CustomGestureFrameLayout

	private lateinit var mBottomHorizontalScrollView: IndicativeHorizontalScrollView
	private var bottomFunLayout: LinearLayout? = null

	private var bottomFunSecondScrollView: IndicativeHorizontalScrollView? = null
	private lateinit var mBottomFunSecondLayout: LinearLayout

	private var mediaContainer: ViewGroup? = null

	private var currentEditorBean: EditBean? = null
	private var currentSubKey: String? = null
	private var brushPanel: BottomTabHolder? = null

	private var selectedTab: BottomTabHolder? = null
	private var itemCount = 0
	private var lastAudioBean: MusicClip? = null
	private var durationText: TextView? = null
	private var opacitySeekBar2: CircleSeekBar? = null
	private var ratioTabs = ArrayList<BottomTabHolder>()
	private var frameCropTabs = ArrayList<BottomTabHolder>()
	private var bottomPanels = ArrayList<BottomTabHolder>()

	private val sideMargin = 0f

	private fun showOpacityPanel(visible: Boolean) {
		if(visible) {
			val op = object : View.OnClickListener, NumSeekBarListener {
				private var savedProgress = 100
				override fun onClick(v: View?) {
					val id = v?.id
					if(id == getSubtitlePanel()?.id()) {
						applyPlayState(false)
					}
				}

				override fun onProgressChanged(cusSeekBar: CustomNumSeekBar?,
				                       progress: Int, fromUser: Boolean) {
					val opacity = resources.getString(R.string.video_edit_bottom_item_font_opacity_text, progress.toString())
					setSelectedIndex(progress)
					durationText?.text = opacity
					// While dragging, opacity is applied to the clip directly. History gets one
					// entry, in onStopTrackingTouch.
					val bean = mCustomGestureFrameLayout.currentEditorBean
					(bean as? TextClip)?.let {
						it.setOpacity(progress)
						mCustomGestureFrameLayout.updateEditorBean(it)
					}
				}

				override fun onStartTrackingTouch(cusSeekBar: CustomNumSeekBar?) {
					val bean = mCustomGestureFrameLayout.currentEditorBean
					(bean as? TextClip)?.let {
						savedProgress = it.opacity()
					}
				}

				override fun onStopTrackingTouch(cusSeekBar: CustomNumSeekBar?) {
					val bean = mCustomGestureFrameLayout.currentEditorBean
					(bean as? TextClip)?.let { it ->
						val action = PropertyAction(it)
						action.setType(ActionType.TYPE_OPACITY)
						action.setNewValue(it.opacity())
						// The old value is captured in onStartTrackingTouch, so one undo step
						// covers the whole drag.
						action.setOldValue(savedProgress)
						applyAction(action)
					}
				}
			}
			// The panel is inflated once and kept. Later calls only reset its progress and re-add
			// it to the bar.
			if(mediaContainer == null) {
				val view = layoutInflater.inflate(R.layout.layout_text_opacity, null) as ViewGroup
				opacitySeekBar2 = view.findViewById(R.id.seekbar)
				opacitySeekBar2?.setOnSeekBarChangeListener(op)
				durationText = view.findViewById(R.id.textview)
				mediaContainer = view
				val margin = ResourceUtils.getDimension(R.dimen.video_edit_bottom_text_font_opacity_margin)
				// Screen width less the margin on both sides and sideMargin. For example, 1080 - 2
				// * 24 - 0 = 1032 px. The height of -2 is WRAP_CONTENT.
				val fontOpacityWidth = DisplayUtils.getScreenWidth() - margin * 2 - sideMargin
				view.setLayoutParams(LinearLayout.LayoutParams(fontOpacityWidth.toInt(), -2))
			}

			val bean = currentEditorBean
			// With no text clip selected, the seek bar shows full opacity, 100.
			opacitySeekBar2?.setProgress((bean as? TextClip)?.opacity() ?: 100)
			updateBottomBar(visible, op)
			populateBottomViews(listOf<View>(mediaContainer!!), Gravity.CENTER)
			mBottomHorizontalScrollView.setScrollable(false)
		} else {
			setFontPanelVisible(true)
		}
	}

	private fun showBottomStickerFun(visible: Boolean) {
		if (visible) {
			isLoaded = true
			val listener = object : View.OnClickListener {
				override fun onClick(v: View) {
					val tab = v.tag as BottomTabHolder
					// The subtitle panel tab collapses the panel. Any other tab opens the pack
					// whose key is stored as its tab data.
					if (tab == getSubtitlePanel()) {
						setPanelExpanded(false)
						applyPageState(false)
					} else {
						showSubItems(true, tab.tabData() as String)
						selectTab(tab)
					}
				}
			}

			fun createStickerItem(listener: View.OnClickListener? = null): BottomTabHolder {
				val holder = BottomTabHolder.create(this,
						R.layout.edit_bottom_item_sticker_view,
						null, null, listener)
				holder.titleView()?.setVisibility(View.GONE)
				holder.markView()?.setVisibility(View.GONE)
				holder.downloadIconView()?.setVisibility(View.GONE)
				holder.downloadLayout()?.setVisibility(View.GONE)
				return holder
			}

			// The tab list is built only on the first show and reused after, so itemCount grows
			// only during that build.
			if (bottomPanels.isEmpty()) {
				for (key in StickerManager.instance.packageNames()) {
					val icon = StickerManager.instance.getStickerGroup(key)
					if (icon != null) {
						val holder = createStickerItem(listener)
						if (icon.iconRes() != 0) {
							holder.setIconResource(icon.iconRes())
						}
						holder.setTabData(key)
						bottomPanels.add(holder)
						itemCount++
					}
				}

				// Installed online packs are listed before the ones still to download
				val downloadedItems = ArrayList<BottomTabHolder>()
				val downloadingItems = ArrayList<BottomTabHolder>()

				for ((key, emoji) in StickerManager.instance.onlineStickers()) {
					val holder = createStickerItem(listener)

					if (emoji.isNew()) holder.markView()?.setVisibility(View.VISIBLE)
					else holder.markView()?.setVisibility(View.GONE)

					if (emoji.isDownloaded()) {
						val d = StickerManager.instance.getPackForItem(emoji)
						holder.downloadIconView()?.setVisibility(View.GONE)
						val resId = d?.iconResId()
						if (resId != null && resId != 0) {
							val bmp = BitmapFactory.decodeResource(d!!.resources(), resId)
							holder.setIconBitmap(bmp)
						}
						holder.setTabData(key)
						downloadedItems.add(holder)
						itemCount++
					} else {
						// Packs not yet downloaded get a download click handler instead of the tab
						// listener, and no tab data. They are not counted in itemCount.
						val downloadListener = DownloadClickListener(this, holder, emoji, key, listener)
						val downloadAction = DownloadAction(holder, emoji, downloadListener)
						holder.setOnClickListener(downloadAction)

						holder.titleView()?.setVisibility(View.GONE)
						holder.downloadIconView()?.setVisibility(View.VISIBLE)
						holder.downloadLayout()?.setVisibility(View.VISIBLE)
						ImageLoader.display(emoji.iconUrl(), R.drawable.icon_album_default, holder.iconView())
						downloadingItems.add(holder)
					}
				}

				// Final order is installed packs, then downloaded online packs, then those still
				// to download.
				bottomPanels.addAll(downloadedItems)
				bottomPanels.addAll(downloadingItems)
			}

			updateBottomBar(visible, listener)
			populateSecondBottomLayout(bottomPanels, Gravity.START)
			// Needs at least one installed pack and one tab; an empty list throws here.
			showSubItems(true, StickerManager.instance.packageNames()[0])
			// The first tab is the first installed pack, matching the key opened on the line
			// above.
			selectTab(bottomPanels[0])
		} else {
			createBottomTabItems()
			showSubItems(false)
			selectTab(reset = true)
			isLoaded = false
		}
	}

	private fun showSubItems(visible: Boolean, key: String? = null) {
		val itemKey = if (visible) {
			// Picking the pack that is already shown returns before the row is cleared, so its
			// items are not rebuilt.
			if (currentSubKey === key) return
			key
		} else null
		currentSubKey = itemKey

		mBottomFunSecondLayout.removeAllViews()
		setBottomBarSecondVisible(visible)

		if (visible) {
			val listener = object : View.OnClickListener {
				override fun onClick(v: View) {
					// The tag is an asset path for sticker groups but a full-size Bitmap for
					// resource packs, so addSticker gets either.
					addSticker(v.tag, key)
				}
			}

			if (key != null) {
				val emoji = StickerManager.instance.getStickerGroup(key)
				if (emoji != null && emoji.isAvailable()) {
					val itemWidth: Int
					val itemMargin: Int
					val iconSize: Int

					// Emoji groups use their own item width, margin and icon size. All other types
					// share one set.
					if (emoji.type() == StickerType.emoji()) {
						itemWidth = ResourceUtils.getDimension(R.dimen.video_edit_bottom_sticker_second_item_width_emoji).toInt()
						itemMargin = ResourceUtils.getDimension(R.dimen.video_edit_bottom_sticker_second_item_margin_top_emoji).toInt()
						iconSize = ResourceUtils.getDimension(R.dimen.video_edit_bottom_sticker_second_item_sticker_emoji_size).toInt()
					} else {
						itemWidth = ResourceUtils.getDimension(R.dimen.video_edit_bottom_sticker_second_item_width_other).toInt()
						itemMargin = ResourceUtils.getDimension(R.dimen.video_edit_bottom_sticker_second_item_margin_top_other).toInt()
						iconSize = ResourceUtils.getDimension(R.dimen.video_edit_bottom_sticker_second_item_sticker_other_size).toInt()
					}

					emoji.stickerPaths()?.forEach { path ->
						BitmapCache.instance.loadScaledAssetBitmap(path, iconSize, iconSize)?.let {
							addSecondItem(it, path, listener, itemWidth, itemMargin)
						}
					}
				}

				// A key may match both a sticker group and a resource pack. Items from both are
				// appended to the same row.
				val icon = StickerManager.instance.getPack(key)
				if (icon != null && icon.isAvailable()) {
					val itemWidth = ResourceUtils.getDimension(R.dimen.video_edit_bottom_sticker_second_item_width_other).toInt()
					val itemMargin = ResourceUtils.getDimension(R.dimen.video_edit_bottom_sticker_second_item_margin_top_other).toInt()
					val iconSize = ResourceUtils.getDimension(R.dimen.video_edit_bottom_sticker_second_item_sticker_other_size).toInt()

					if (icon.resources() != null) {
						val resName = icon.packageName()
						for (resId in icon.stickerResIds()) {
							// The scaled bitmap is the thumbnail. The full bitmap is loaded only
							// once the thumbnail succeeds.
							val scaled = BitmapCache.instance.loadScaledResourceBitmap(icon.resources()!!, resName, resId.toInt(), iconSize, iconSize)
							if (scaled != null) {
								val bmp = BitmapCache.instance.loadResourceBitmap(icon.resources()!!, resName, resId.toInt())
								if (bmp != null) {
									addSecondItem(scaled, bmp, listener, itemWidth, itemMargin)
									continue
								}
							}
							// Stop at the first sticker that fails to load
							return
						}
					}
				}
			}
		}
	}

	/**
	 * The old tab is set back to black before the new one is highlighted. With reset, the
	 * highlight is cleared but selectedTab still refers to that tab.
	 */
	private fun selectTab(holder: BottomTabHolder? = null, reset: Boolean = false) {
		if (holder != null) {
			selectedTab?.container()?.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.black, null))
			holder.container()?.setBackgroundColor(ResourcesCompat.getColor(resources,
					R.color.video_edit_bottom_selected_background_color, null))
			selectedTab = holder
		}
		if (reset) {
			selectedTab?.container()?.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.black, null))
		}
	}

	private fun refreshRatioTabs() {
		val currentRatio = mCustomGestureFrameLayout.getRatio()
		val currentRatioType = mCustomGestureFrameLayout.getRatioType()

		// Only tabs whose data is an AspectRatio can match. The first match wins.
		val ratioTab = ratioTabs.firstOrNull {
			val ratio = it.tabData() as? AspectRatio
			ratio?.let { AspectRatio.isSameRatio(currentRatio, it) } ?: false
		}
		if (ratioTab != null) {
			selectPanel(ratioTab)
		}

		// The old frame-crop highlight is cleared first. If nothing matches below, brushPanel
		// keeps pointing at that now-unhighlighted tab.
		brushPanel?.container()?.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.black, null))

		val frameCropTab = frameCropTabs.firstOrNull {
			(it.tabData() as? Int ?: 0) == currentRatioType
		}
		if (frameCropTab != null) {
			frameCropTab.container()?.setBackgroundColor(ResourcesCompat.getColor(resources,
					R.color.video_edit_bottom_selected_background_color, null))
			brushPanel = frameCropTab
		}
	}

	private fun addSecondItem(bitmap: Bitmap, tag: Any, listener: View.OnClickListener?, width: Int, topMargin: Int) {
		val view = ImageView(this)
		view.scaleType = ImageView.ScaleType.CENTER_INSIDE
		view.setImageBitmap(bitmap)
		view.tag = tag
		view.setOnClickListener(listener)

		// The height of -1 is MATCH_PARENT. The same value is used as top and bottom margin, which
		// centres the icon vertically.
		val lp = LinearLayout.LayoutParams(width, -1)
		lp.topMargin = topMargin
		lp.bottomMargin = topMargin

		mBottomFunSecondLayout.addView(view, lp)
	}
}
