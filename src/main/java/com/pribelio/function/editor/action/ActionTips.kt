/*
 * Builds the short localized messages shown for editor actions and displays them as toasts. Each
 * text is made by joining resource strings, fetched through a soft-referenced id-to-string cache,
 * with an optional trailing detail. buildMediaTip first picks a prefix from a media type and then
 * hands off to buildTip.
 */
package com.pribelio.function.editor.action

import android.content.Context
import com.android.absbase.utils.DebugUtils
import com.android.absbase.utils.ResourceUtils
import com.android.absbase.utils.ToastUtils
import com.pribelio.R
import com.pribelio.utils.MediaTypeChecker
import java.lang.ref.SoftReference

object ActionTips {

    /**
     * Held softly so the cached strings can be dropped under memory pressure; loadString installs
     * a new map when that happens.
     */
    private var cache = SoftReference(hashMapOf<Int, String>())

    /**
     * Returns the string for a resource id, reading resources only on a cache miss and storing the
     * result for later calls.
     */
    private fun loadString(id: Int): String {
        var map = cache.get()
        var string: String? = null
        if (null == map) {
            map = hashMapOf()
            cache = SoftReference(map)
        } else {
            string = map[id]
        }

        if (null == string) {
            string = ResourceUtils.getString(id)
            map[id] = string
        }
        return string
    }

    /**
     * Concatenates prefix, optional suffix and optional detail with no separator, so any spacing
     * must be part of the resource strings. A null suffix or detail adds nothing.
     */
    fun buildTip(prefixResId: Int, suffixResId: Int? = null, otherInfo: String? = null): String {
        return loadString(prefixResId) +
                (if (suffixResId != null) loadString(suffixResId) else "") +
                (otherInfo ?: "")
    }

    fun buildMediaTip(mediaType: Int, suffixResId: Int? = null, otherInfo: String? = null): String {
        // Image, GIF, PNG, SVG and video share the clip prefix; music, text and sticker each have
        // their own.
        val prefixResId = when {
            (mediaType == MediaTypeChecker.EffectType.IMAGE) ||
                    (mediaType == MediaTypeChecker.EffectType.GIF) ||
                    (mediaType == MediaTypeChecker.EffectType.PNG) ||
                    (mediaType == MediaTypeChecker.EffectType.SVG) ||
                    (mediaType == MediaTypeChecker.EffectType.VIDEO) -> {
                R.string.action_tips_prefix_clip
            }

            mediaType == MediaTypeChecker.EffectType.musicType() -> {
                R.string.action_tips_prefix_music
            }

            mediaType == MediaTypeChecker.EffectType.textType() -> {
                R.string.action_tips_prefix_text
            }

            mediaType == MediaTypeChecker.EffectType.stickerType() -> {
                R.string.action_tips_prefix_sticker
            }

            else -> {
                // An unrecognized type returns early without calling buildTip: debug builds get a
                // diagnostic string, other builds an empty string.
                return if (DebugUtils.isDebug())
                    "Debug: mediaType: $mediaType, suffixResId: $suffixResId: otherInfo:$otherInfo"
                else ""
            }
        }

        return buildTip(prefixResId, suffixResId, otherInfo)
    }

    /**
     * A null tip shows nothing in release builds and a placeholder toast in debug builds. Any
     * non-null tip is toasted, even an empty one.
     */
    fun showTip(context: Context, tips: String?) {
        if (null != tips) {
            ToastUtils.Companion.show(context, tips)
        } else {
            if (DebugUtils.isDebug()) {
                ToastUtils.Companion.show(context, "test: no tips")
            }
        }
    }

}
