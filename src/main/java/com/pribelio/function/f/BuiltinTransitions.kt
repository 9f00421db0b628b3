/*
 * Keeps a fixed table of three built-in clip transitions, keyed by their style type string, and
 * turns each one into a frame-animation Style on demand. A transition's frames come from its
 * assets folder: buildStyle lists and sorts the files, loads one bitmap per file and gives each
 * frame the same duration. Callers look entries up, call reloadStyle to attach a fresh Style to
 * the shared entry, and call releaseStyles to destroy every attached Style.
 */
package com.pribelio.function.f

import android.graphics.Bitmap
import com.android.absbase.AppContext
import com.pribelio.R
import com.pribelio.plugins.ResourceUtils
import com.pribelio.plugins.theme.Style

object BuiltinTransitions {

    /**
     * style is the only mutable field. reloadStyle sets it and releaseStyles clears it. Because
     * entries live in a shared map, every caller that asks for the same type sees the same Style.
     */
    data class BuiltinTransitionInfo(
        val styleType: String,
        val iconResId: Int,
        val textResId: Int,
        val assetsPath: String,
        val singleDuration: Int,
        var style: Style? = null
    )

    private val transitionMap: Map<String, BuiltinTransitionInfo> = mapOf(
        Pair(
            "0",
            BuiltinTransitionInfo(
                styleType = "0",
                iconResId = R.drawable.icon_edit_transfer_none,
                textResId = R.string.video_edit_bottom_theme_item_cut_to_none,
                assetsPath = "",
                singleDuration = 0
            )
        ),
        Pair(
            "1",
            BuiltinTransitionInfo(
                styleType = "1",
                iconResId = R.drawable.icon_edit_transfer_white,
                textResId = R.string.video_edit_bottom_theme_item_cut_to_white,
                assetsPath = "transition/white",
                singleDuration = 30
            )
        ),
        Pair(
            "2",
            BuiltinTransitionInfo(
                styleType = "2",
                iconResId = R.drawable.icon_edit_transfer_black,
                textResId = R.string.video_edit_bottom_theme_item_cut_to_black,
                assetsPath = "transition/black",
                singleDuration = 30
            )
        )
    )

    fun getTransitions(): Map<String, BuiltinTransitionInfo> {
        return transitionMap
    }

    fun getTransition(transitionType: String): BuiltinTransitionInfo? {
        return transitionMap[transitionType]
    }

    /**
     * Any Style already attached is destroyed before the new one takes its place, so repeated
     * reloads never leave the old one on the entry.
     */
    fun reloadStyle(bti: BuiltinTransitionInfo): Boolean {
        bti.style?.destroy()
        val s = buildStyle(bti)
        bti.style = s
        return s != null
    }

    fun getIconResId(transitionType: String): Int {
        // Unknown types fall back to the "none" icon, so every type string maps to some drawable.
        return transitionMap[transitionType]?.iconResId ?: R.drawable.icon_edit_transfer_none
    }

    fun releaseStyles() {
        transitionMap.values.forEach {
            it.style?.destroy()
            // Clearing the field also makes the next reloadStyle skip its destroy step for this
            // entry.
            it.style = null
        }
    }

    private fun buildStyle(bti: BuiltinTransitionInfo): Style? {
        val res = AppContext.context.resources
        val uriList = try {
            // "None" has no folder; listing "" would list the assets' root.
            val names = if (bti.assetsPath.isEmpty()) emptyArray() else res.assets.list(bti.assetsPath)
            // A null listing throws here and, like any other failure, lands in the catch, which
            // leaves the Style with no frames.
            if (names!!.isNotEmpty()) {
                // Frames play in plain string order of their file names, so "f10.png" comes before
                // "f2.png".
                names.sort()
                names.map { ResourceUtils.resolveFirstUri(bti.assetsPath, it) }
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }
        val style = Style()
        val size = uriList.size
        val bitmaps = ArrayList<Bitmap?>(size)
        val durations = ArrayList<Long>(size)
        var totalDuration: Long = 0
        if (size > 0) {
            // Every frame gets the same length. With 4 files and singleDuration 30, durations is
            // [30, 30, 30, 30] and totalDuration is 120.
            val duration = bti.singleDuration.toLong()
            for (uri in uriList) {
                bitmaps.add(ResourceUtils.loadBitmap(res, uri))
                durations.add(duration)
                totalDuration += duration
            }
        }
        style.bitmaps = bitmaps
        style.durations = durations
        style.delay = 0L
        style.duration = totalDuration
        style.styleType = bti.styleType
        style.textConfig = null
        // The "none" transition, or a folder that failed to list, gets no bean and a duration of
        // 0, but a Style is still returned.
        if (bitmaps.isNotEmpty()) {
            style.bean = DynamicImage(bitmaps, durations, totalDuration)
        }
        return style
    }
}
