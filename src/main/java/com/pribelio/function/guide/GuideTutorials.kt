/*
 * Builds the list of guide tutorials from the tutorials that OnlineDataManager holds locally, plus
 * seven built-in EffectInfo defaults. Each refresh clears the list and copies in the local
 * entries. A default whose effectId matches an entry fills that entry's empty fields; otherwise
 * the default is appended. register subscribes this object as a listener and runs one refresh, so
 * the list is filled straight away. getGuideList hands out the backing list itself, so callers see
 * later refreshes.
 */
package com.pribelio.function.guide

import com.android.absbase.utils.ResourceUtils
import com.pribelio.R
import com.pribelio.function.online.EffectInfo
import com.pribelio.function.online.OnlineDataManager

/**
 * Guide Tutorials.
 */
object GuideTutorials : OnlineDataManager.Listener {
  /**
   * These ids are the match keys: a local entry with one of these ids is merged with the default,
   * not listed twice.
   */
  private val trimId = "201"
  private val musicId = "202"
  private val formatId = "203"
  private val stickerId = "204"
  private val textId = "205"
  private val themeId = "206"
  private val cropId = "207"

  /**
   * In each built-in entry, extraColor holds a title string resource, extraInt a detail string
   * resource, selectedIndex an icon drawable and lastIndex an image drawable. Color is resolved
   * through ResourceUtils once, when the object is initialised.
   */
  private val themeTutorial: EffectInfo = EffectInfo().apply {
    this.effectId = themeId
    this.type = 9
    this.extraColor = R.string.guide_theme_title
    this.extraInt = R.string.guide_theme_detailed
    this.color = ResourceUtils.getColor(R.color.fun_tone_theme)
    this.selectedIndex = R.drawable.icon_edit_theme
    this.lastIndex = R.drawable.guide_img_theme
    this.width = 576
    this.height = 640
  }

  private val cropTutorial: EffectInfo = EffectInfo().apply {
    this.effectId = cropId
    this.type = 9
    this.extraColor = R.string.guide_crop_title
    this.extraInt = R.string.guide_crop_detailed
    this.color = ResourceUtils.getColor(R.color.fun_tone_crop)
    this.selectedIndex = R.drawable.icon_edit_size
    this.lastIndex = R.drawable.guide_img_crop
    this.width = 576
    this.height = 640
  }

  private val trimTutorial: EffectInfo = EffectInfo().apply {
    this.effectId = trimId
    this.type = 9
    this.extraColor = R.string.guide_trim_title
    this.extraInt = R.string.guide_trim_detailed
    this.color = ResourceUtils.getColor(R.color.fun_tone_trim)
    this.selectedIndex = R.drawable.icon_edit_trim
    this.lastIndex = R.drawable.guide_img_trim
    this.width = 576
    this.height = 640
  }

  private val musicTutorial: EffectInfo = EffectInfo().apply {
    this.effectId = musicId
    this.type = 9
    this.extraColor = R.string.guide_music_title
    this.extraInt = R.string.guide_music_detailed
    this.color = ResourceUtils.getColor(R.color.fun_tone_music)
    this.selectedIndex = R.drawable.icon_edit_music
    this.lastIndex = R.drawable.guide_img_music
    this.width = 576
    this.height = 640
  }

  private val formatTutorial: EffectInfo = EffectInfo().apply {
    this.effectId = formatId
    this.type = 9
    this.extraColor = R.string.guide_format_title
    this.extraInt = R.string.guide_format_detailed
    this.color = ResourceUtils.getColor(R.color.fun_tone_format)
    this.selectedIndex = R.drawable.icon_edit_size
    this.lastIndex = R.drawable.guide_img_frame
    this.width = 576
    this.height = 640
  }

  private val stickerTutorial: EffectInfo = EffectInfo().apply {
    this.effectId = stickerId
    this.type = 9
    this.extraColor = R.string.guide_sticker_title
    this.extraInt = R.string.guide_sticker_detailed
    this.color = ResourceUtils.getColor(R.color.fun_tone_sticker)
    this.selectedIndex = R.drawable.icon_edit_sticker
    this.lastIndex = R.drawable.guide_img_stiker
    this.width = 576
    this.height = 640
  }

  private val textTutorial: EffectInfo = EffectInfo().apply {
    this.effectId = textId
    this.type = 9
    this.extraColor = R.string.guide_text_title
    this.extraInt = R.string.guide_text_detailed
    this.color = ResourceUtils.getColor(R.color.fun_tone_text)
    this.selectedIndex = R.drawable.icon_edit_font
    this.lastIndex = R.drawable.guide_img_text
    this.width = 576
    this.height = 640
  }

  /**
   * Defaults missing from the local list are appended after the local entries, in this order.
   */
  private val defaultTutorials = listOf(
      themeTutorial,
      cropTutorial,
      trimTutorial,
      musicTutorial,
      formatTutorial,
      stickerTutorial,
      textTutorial
  )

  /**
   * Does nothing unless the ids match. Text, resource and colour fields are copied only where src
   * has none, width and height only when newSrc's are positive, and both drawables always. For
   * example, a local entry with id 205, its own title and a null color keeps its title and gets
   * fun_tone_text, 576x640 and the default icon and image.
   */
  private fun mergeTutorial(src: EffectInfo, newSrc: EffectInfo) {
    if (src.effectId == newSrc.effectId) {
      // src is the same object as the local list's entry, so these writes change the
      // OnlineDataManager data too.
      if (src.title.isNullOrEmpty()) src.title = newSrc.title
      if (src.detailed.isNullOrEmpty()) src.detailed = newSrc.detailed
      if (src.extraColor == null) src.extraColor = newSrc.extraColor
      if (src.extraInt == null) src.extraInt = newSrc.extraInt
      if (src.color == null) src.color = newSrc.color
      if (newSrc.width > 0) src.width = newSrc.width
      if (newSrc.height > 0) src.height = newSrc.height
      src.selectedIndex = newSrc.selectedIndex
      src.lastIndex = newSrc.lastIndex
    }
  }

  private val guideList: MutableList<EffectInfo> = mutableListOf()

  fun getGuideList(): List<EffectInfo> = guideList

  override fun refreshTutorials() {
    // Clearing first keeps repeated refreshes from piling up duplicate entries.
    guideList.clear()

    val dataManager = OnlineDataManager.getInstance()

    val local = dataManager.localTutorialList

    if (local.isNotEmpty()) {
      guideList.addAll(local)
    }

    // find returns only the first entry with a matching id, so if ids repeat locally, only that
    // first entry is merged.
    defaultTutorials.forEach { dtut ->
      val src = guideList.find { it.effectId == dtut.effectId }
      if (src != null) {
        mergeTutorial(src, dtut)
      } else {
        guideList.add(dtut)
      }
    }
  }

  /**
   * The listener is added before the first refresh, so later data changes also rebuild the list.
   */
  fun register() {
    OnlineDataManager.getInstance().addListener(this)
    refreshTutorials()
  }
}
