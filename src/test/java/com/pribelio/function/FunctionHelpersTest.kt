/*
 * Checks small helpers in isolation under Robolectric: range parsing, a timed hand-off cache whose
 * expiry follows the paused main looper's clock, per-size asset scaling, interpolation at, before
 * and past the end of its time, motion timing, point, rect and index math, and opening a browser.
 * The tests share no setup; the cache checks use a new key for each case so earlier entries cannot
 * interfere.
 */
package com.pribelio.function

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.graphics.RectF
import android.view.animation.LinearInterpolator
import com.pribelio.function.animation.InterpolatorUtil
import com.pribelio.function.animation.MotionParams
import com.pribelio.utils.BrowserOpener
import com.pribelio.utils.PointRotator
import com.pribelio.utils.inflate
import com.zenveza.util.MathUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FunctionHelpersTest {

    @Test fun rangeSetParsesRangesAndSingleValues() {
        // The input mixes spaces, a single value, an open end ("9-") and a reversed pair
        // ("20-15"); toString shows each normalised, with 5 as 5-5, the open end running to
        // Int.MAX_VALUE and the reversed pair kept as 20-20.
        val set = RangeSet.parse(" 1-3, 5 , 9-, 20-15")
        assertTrue(2 in set)
        assertTrue(5 in set)
        // Only the open range 9- can contain a value this large.
        assertTrue(1_000_000 in set)
        assertTrue(20 in set)
        // 4 falls in the gap between 1-3 and 5-5.
        assertFalse(4 in set)
        assertEquals("1-3, 5-5, 9-${Int.MAX_VALUE}, 20-20", set.toString())
    }

    @Test fun timedCacheHandsOverUntilItsTimeRunsOut() {
        TimedCache.put("a", "A", 50)
        assertEquals("A", TimedCache.remove("a"))
        // A value is handed over once; the first remove takes it out.
        assertNull(TimedCache.remove("a"))
        TimedCache.put("b", "B", 50)
        // 60 ms of looper time passes the 50 ms lifetime, so the expiry must already have dropped
        // "b".
        ShadowLooper.idleMainLooper(60, TimeUnit.MILLISECONDS)
        assertNull(TimedCache.remove("b"))
        // a key put again lives its own time, past the first put's
        TimedCache.put("c", "C1", 50)
        ShadowLooper.idleMainLooper(30, TimeUnit.MILLISECONDS)
        TimedCache.put("c", "C2", 50)
        // The second put was at 30 ms, so at 60 ms the first lifetime (ending at 50) is over but
        // the second (ending at 80) is not.
        ShadowLooper.idleMainLooper(30, TimeUnit.MILLISECONDS)
        assertEquals("C2", TimedCache.remove("c"))
    }

    @Test fun aScaledAssetIsCachedPerSize() {
        val small = com.pribelio.utils.BitmapCache.loadScaledAssetBitmap("transition/white/1.png", 10, 10)!!
        val large = com.pribelio.utils.BitmapCache.loadScaledAssetBitmap("transition/white/1.png", 20, 30)!!
        // A second request for the same asset at another size must not get the 10×10 bitmap back.
        assertEquals(listOf(10, 10, 20, 30), listOf(small.width, small.height, large.width, large.height))
    }

    @Test fun interpolationFollowsTheClock() {
        val linear = LinearInterpolator()
        // 50 of 100 ms with a linear curve gives halfway, 5.
        assertEquals(5f, InterpolatorUtil.interpolateLinear(0f, 10f, 100, 50, linear), 0.001f)
        // Elapsed time before the start (-1) and past the end (101) are held at the start and end
        // values.
        assertEquals(0f, InterpolatorUtil.interpolateLinear(0f, 10f, 100, -1, linear), 0.001f)
        assertEquals(10f, InterpolatorUtil.interpolateLinear(0f, 10f, 100, 101, linear), 0.001f)
        assertEquals(1f, InterpolatorUtil.interpolateClamped(0f, 0f, 100, 50, linear), 0.001f)
        assertEquals(0f, InterpolatorUtil.interpolateClamped(-10f, 2f, 100, 50, linear), 0.001f)
        // The results sit above 0 by the base 5: 5 + half of 10 = 10 at 50 ms, and 5 + 10 = 15
        // past the end.
        assertEquals(10f, InterpolatorUtil.interpolateFromBase(0f, 10f, 5f, 100, 50, linear), 0.001f)
        assertEquals(15f, InterpolatorUtil.interpolateFromBase(0f, 10f, 5f, 100, 101, linear), 0.001f)
    }

    @Test fun motionParamsShiftKeepsTheLength() {
        val params = MotionParams()
        params.startTime = 2000
        params.endTime = 5000
        // Moving the start from 2000 to 3 s shifts the end by the same 1000 ms, 5000 to 6000.
        params.shiftTime(3, null)
        assertEquals(3000L, params.startTime)
        assertEquals(6000L, params.endTime)
        params.shiftTime(null, 9)
        assertEquals(3000L, params.getDuration())
        val random = MotionParams.createRandom(2, 5)
        // Only these two start times are accepted from the random params.
        assertTrue(random.startTime == 0L || random.startTime == 2000L)
    }

    @Test fun geometryHelpers() {
        val p = floatArrayOf(9f, 1f, 0f)
        // The pair (p[1], p[2]) = (1, 0) must come out as (0, 1) after the 90° turn.
        PointRotator.rotatePoint(p, 1, 90f)
        assertEquals(0f, p[1], 0.0001f)
        assertEquals(1f, p[2], 0.0001f)
        val r = RectF(0f, 0f, 10f, 10f)
        // RectF.inflate changes the receiver and returns it, so r itself grows by 2 on each side.
        assertSame(r, r.inflate(2f))
        assertEquals(RectF(-2f, -2f, 12f, 12f), r)
        assertEquals(Rect(1, 1, 9, 9), Rect(0, 0, 10, 10).inflate(-1))
        // 2 × 5 + 3 = 13.
        assertEquals(13, MathUtils.toLinearIndex(2, 3, 5))
        // Index 0 wraps to the last index 4 of 5; other indexes step down by one.
        assertEquals(4, MathUtils.previousIndex(0, 5))
        assertEquals(2, MathUtils.previousIndex(3, 5))
    }

    @Test fun browserOpenerStartsAViewIntentOrSaysItCannot() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        BrowserOpener.openUrl(activity, "https://example.org/x")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.org/x", intent.dataString)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_DOCUMENT != 0)
        // A context whose startActivity throws, so openUrl must catch the failure and report it
        // with a toast instead.
        val failing = object : android.content.ContextWrapper(app) {
            override fun startActivity(intent: Intent?) = throw android.content.ActivityNotFoundException()
        }
        BrowserOpener.openUrl(failing, "https://example.org/y")
        assertEquals("Sorry, Your mobile can't be supported", ShadowToast.getTextOfLatestToast())
    }
}
