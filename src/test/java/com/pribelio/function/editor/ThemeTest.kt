/*
 * Checks two things under Robolectric: how ThemeConfig parses a theme's JSON, and how an
 * EditorController lays a theme's beans over its clips. The parse test covers how host and path
 * are joined into asset paths, how the "sv" string becomes inclusive version ranges, and how frame
 * durations are filled out. The layout test loads a sample theme package over two stickers and
 * checks the bean order and the total time. It also checks where a shared transition bean sits at
 * a cut, and that hiding the transition or applying a null theme takes the theme's beans back out.
 */
package com.pribelio.function.editor

import com.pribelio.SampleTheme
import com.pribelio.function.editor.track.BeanGroup
import com.pribelio.function.editor.track.EffectClip
import com.pribelio.function.editor.track.StickerEffect
import com.pribelio.function.editor.track.ThemeEditController
import com.pribelio.function.editor.track.VideoTime
import com.pribelio.plugins.theme.ThemeConfig
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ThemeTest {
    @get:Rule val tmp = TemporaryFolder()
    private val context = RuntimeEnvironment.getApplication()

    @Test fun themeConfigResolvesPathsVersionsAndFrameDurations() {
        // "sv" of "3-5,7,9-x" is expected to give [3,5], [7,7] and [9, Int.MAX_VALUE]. A lone
        // number becomes a one-point range, and a non-numeric upper bound leaves the range open.
        val config = ThemeConfig.parse(JSONObject("""{"name":"N","sv":"3-5,7,9-x","host":"assets://","path":"theme",
            "smallImg":"a.png,b.png","transition":{"bsd":"t","bs":"1.png,2.png,3.png","ds":"10,20"},"head":{"bs":"","delay":-500}}"""))
        assertEquals("assets://theme", config.parentPath)
        assertEquals(listOf("assets://theme/a.png", "assets://theme/b.png"), config.smallImg.toList())
        assertEquals(listOf(listOf(3, 5), listOf(7, 7), listOf(9, Int.MAX_VALUE)), config.supportVersionRange.map { it.toList() })
        assertEquals("assets://theme/t", config.transition.imgDir)
        // There are three frames but only two durations, so the last duration, 20, is expected to
        // be repeated for the third frame.
        assertArrayEquals(intArrayOf(10, 20, 20), config.transition.imgDurations)
        // "bsd" and "bs" are given but no style type, so it stays null.
        assertEquals(null, config.transition.styleType)
        // The head has an empty "bs" and a negative delay, yet it is still expected to hold
        // exactly one DEFAULT_DURATION entry.
        assertArrayEquals(intArrayOf(ThemeConfig.ThemeStyleConfig.DEFAULT_DURATION), config.head.imgDurations)
    }

    @Test fun aThemeLaysItsIntroAndOutroOverTheClipsAndTransitionsBetween() {
        val editor = EditorController(context)
        // There are two stickers of 3000 and 2000 ms, and each has its source and destination
        // ranges starting at 0.
        editor.replaceBeans(BeanGroup().apply { addBeans(listOf(3000L, 2000L).map { StickerEffect().apply { timeRange = VideoTime(0, it, 0, it) } }) })
        val theme = SampleTheme.load(context, tmp.newFile("sample.apk"))
        assertTrue(theme.support(1) && !theme.support(0))
        editor.applyTheme(theme)
        val beans = editor.mainTrack.beans
        // The expected order is the head clip (index 1), the first sticker, the transition (index
        // 2), the second sticker, and the tail (index 3).
        assertEquals(listOf(1, null, 2, null, 3), beans.map { (it as? EffectClip)?.index })
        // the theme's clips are transitions: they lie over the clips and take no time of their own
        assertTrue(beans.filterIsInstance<EffectClip>().all { it.isTransition })
        assertEquals(0L, beans[1].timeRange.dstStartTime)
        // The total is 3000 + 2000 = 5000, so the three theme clips add no time.
        assertEquals(5000L, editor.mainTrack.totalDuration)
        assertEquals("3", editor.themeState.transitionStyle!!.styleType)
        // two cuts share the theme's transition bean: at the first cut it plays from that cut's start
        val style = editor.themeState.transitionStyle!!
        // A separate controller is made from the factory and given the same style. It lays out a
        // 9000 ms track with cuts at 3000 and 6000.
        val cuts = ThemeEditController.factory.create().apply { updateTransitionStyle(style) }
        cuts.layoutTransitions(9000, arrayListOf(EffectClip(), EffectClip()), arrayListOf(3000L, 6000L))
        assertTrue(cuts.getActiveBeans(3000).contains(style.bean))
        // The bean is centred on the first cut: its start is 3000 minus half its own duration.
        assertEquals(3000 - style.bean.totalDuration / 2, style.bean.startTime)
        assertTrue(editor.hasTheme)

        // Only the transition is hidden. After refresh, index 2 is gone and the head, both
        // stickers and the tail remain.
        editor.themeState.transitionVisible = false
        editor.refresh()
        assertEquals(listOf(1, null, null, 3), editor.mainTrack.beans.map { (it as? EffectClip)?.index })

        // A null theme is expected to strip every EffectClip and clear hasTheme.
        editor.applyTheme(null)
        assertFalse(editor.mainTrack.beans.any { it is EffectClip })
        assertFalse(editor.hasTheme)
    }
}
