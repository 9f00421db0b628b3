/*
 * Checks how single track beans drive their views. A TextClip must apply gravity, alpha and
 * background mode to an EffectTextView and show or hide itself by time. A StickerClip must scale
 * between keyframes, reset outside them and keep its animated flag through copies. ThumbnailAction
 * copies must keep segment lists apart from the original's. The Host stub stands in as
 * GestureHost, so beans can be attached and shown without a full editor.
 */
package com.pribelio.function.editor

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import com.pribelio.function.editor.track.EditBean
import com.pribelio.function.editor.track.StickerClip
import com.pribelio.function.editor.track.TextClip
import com.pribelio.function.editor.track.ThumbnailAction
import com.pribelio.function.editor.track.VideoTime
import com.pribelio.ui.widget.EffectTextView
import com.pribelio.ui.widget.gesture.GestureHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TrackRulesTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Host returns the same view for every bean, a fixed 100x100 video rect and 10x10 bounds. Its
     * refresh and exitEditing do nothing.
     */
    private class Host(val view: View) : GestureHost {
        override val videoRect = Rect(0, 0, 100, 100)
        override fun findView(bean: EditBean) = view
        override fun boundsOf(bean: EditBean) = RectF(0f, 0f, 10f, 10f)
        override fun refresh() {}
        override fun exitEditing() {}
    }

    @Test fun aTextClipLaysItsViewOutByItsSettingsAndShowsOnlyInItsTime() {
        // The instance is discarded; it is built only for the side effects of construction, before
        // any clip is made.
        EditorController(context)
        // Created with 1000, the clip is expected below to be hidden at 500, shown at 1500, and to
        // end at a destination time of 4000.
        val clip = TextClip.create("Hi", 1000)
        val view = EffectTextView(context)
        val host = Host(view)
        clip.gravity = Gravity.END
        // An alpha of 50 is expected to become a view alpha of 0.5, so alpha is read on a 0 to 100
        // scale.
        clip.alpha = 50
        // Background mode 2 is expected to set a fixed ColorDrawable colour, independent of the
        // text colour.
        clip.backgroundMode = 2
        clip.onViewAttached(host)
        assertEquals("Hi", view.text.toString())
        // The vertical bits are masked off, so only the horizontal part of the gravity is
        // compared.
        assertEquals(Gravity.END, view.gravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK)
        assertEquals(0.5f, view.alpha)
        assertEquals(0x99000000.toInt(), (view.background as ColorDrawable).color)
        // onViewAttached is called again so the new mode is reapplied; mode 1 is expected to take
        // the clip's text colour as the background.
        clip.backgroundMode = 1
        clip.onViewAttached(host)
        assertEquals(clip.textColor, (view.background as ColorDrawable).color)

        clip.showOrHideAtTime(500, host, false)
        assertEquals(View.INVISIBLE, view.visibility)
        clip.showOrHideAtTime(1500, host, false)
        assertEquals(View.VISIBLE, view.visibility)
        assertEquals(4000L, clip.timeRange.dstEndTime)
    }

    @Test fun anAnimatedStickerMovesWithinItsKeyframesAndComesBackAfter() {
        EditorController(context)
        val sticker = StickerClip.create(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), 0, true)
        val view = View(context)
        val host = Host(view)
        // a zoom from 1 to 1.2 over the clip's three seconds (keyframe times are in microseconds)
        sticker.keyframes = com.pribelio.function.animation.MotionParams().apply {
            startRotation = 1f
            endRotation = 1.2f
            startTime = 0
            endTime = 3_000_000
        }
        // 1500 ms is 1,500,000 µs, halfway through 0 to 3,000,000. That interpolates 1 → 1.2 to
        // 1.1, and the same value is expected on scaleX and scaleY.
        sticker.showOrHideAtTime(1500, host, true)
        assertEquals(1.1f, view.scaleX, 0.01f)
        assertEquals(view.scaleX, view.scaleY)
        // 5000 ms is past endTime, so every transform is expected back at identity: no
        // translation, scale 1, rotation 0.
        sticker.showOrHideAtTime(5000, host, true)
        assertEquals(listOf(0f, 0f, 1f, 0f), listOf(view.translationX, view.translationY, view.scaleX, view.rotation))

        // the history's copies, and a sticker restored from one, stay animated
        assertTrue((sticker.duplicate() as StickerClip).animated)
        assertTrue(StickerClip().apply { copyFrom(sticker) }.animated)

        // With animated off, the keyframes are ignored even at 1500 ms, inside their range.
        sticker.animated = false
        sticker.showOrHideAtTime(1500, host, true)
        assertEquals(listOf(0f, 0f, 1f, 0f), listOf(view.translationX, view.translationY, view.scaleX, view.rotation))
    }

    @Test fun aCopiedVideoOverlayKeepsItsOwnSegments() {
        // Each addSegment runs after that bean's own timeRange is set, giving the original, the
        // duplicate and the copyFrom target segments at 0–100, 500–600 and 800–900. The asserts
        // below show that neither duplicate() nor copyFrom shares the segment list back to the
        // original.
        val original = ThumbnailAction().apply { timeRange = VideoTime(0, 100, 0, 100) }
        original.addSegment()
        val copy = original.duplicate() as ThumbnailAction
        copy.timeRange = VideoTime(500, 600, 500, 600)
        copy.addSegment()
        val restored = ThumbnailAction()
        restored.copyFrom(original)
        restored.timeRange = VideoTime(800, 900, 800, 900)
        restored.addSegment()
        assertTrue(copy.containsTime(550))
        assertTrue(restored.containsTime(850))
        assertFalse(original.containsTime(550) || original.containsTime(850))
    }
}
