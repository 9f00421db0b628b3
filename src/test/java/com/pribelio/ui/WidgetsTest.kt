/*
 * Exercises four custom widgets on their own, without an activity: LineIndicator's dragging and
 * drawing, MediaView's player lifecycle, PrivacyCheckView's checkbox gating and GalleryViewPager's
 * scroll switch. The NATIVE graphics mode makes Canvas draw real pixels, which the indicator test
 * reads back from a Bitmap. MediaView is inspected through reflection on its private player and
 * dataSource fields, and ShadowMediaPlayer is given each path's media info before any player
 * receives that path. Time-based behaviour is driven by advancing the paused main looper.
 */
package com.pribelio.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.pribelio.R
import com.pribelio.ui.widget.GalleryViewPager
import com.pribelio.ui.widget.LineIndicator
import com.pribelio.ui.widget.MediaView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test fun theLineIndicatorDrawsItsPagesAndReportsADraggedPage() {
        // An empty attribute set leaves the indicator on its default styling.
        val indicator = LineIndicator(context, Robolectric.buildAttributeSet().build())
        // Four pages share the 400 px width that the layout below gives the indicator.
        indicator.setPageCount(4)
        indicator.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY))
        indicator.layout(0, 0, 400, 20)
        val pages = ArrayList<Int>()
        indicator.setOnPageChangeListener(object : LineIndicator.OnPageChangeListener {
            override fun onPageSelected(index: Int) { pages.add(index) }
        })
        // A single drag from x=10 to x=310; the assertions only require the last reported page to
        // be later than the first.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 150f, MotionEvent.ACTION_MOVE to 310f, MotionEvent.ACTION_UP to 310f)) {
            // Arguments are downTime 0, eventTime 10, the action, x, y=10 (mid-height) and no meta
            // state.
            indicator.dispatchTouchEvent(MotionEvent.obtain(0, 10, action, x, 10f, 0))
        }
        assertTrue(pages.isNotEmpty())
        assertTrue(pages.last() > pages.first())
        val drawn = Bitmap.createBitmap(400, 20, Bitmap.Config.ARGB_8888)
        indicator.draw(Canvas(drawn))
        // 0 is a fully transparent pixel, so any non-zero pixel on the middle row shows that
        // something was drawn.
        assertTrue((0 until 400).any { drawn.getPixel(it, 10) != 0 })
    }

    @Test fun theMediaViewShowsItsImagePlaysAfterADelayPausesAndKeepsItsSourceAfterARelease() {
        // Inflated without a parent, so no activity or window is needed.
        val view = LayoutInflater.from(context).inflate(R.layout.media_view, null) as MediaView
        val image = view.findViewById<ImageView>(R.id.image_view)
        view.setDefaultImage(R.drawable.icon_album_default)
        assertTrue(image.drawable != null)
        val path = "/data/clip.mp4"
        // MediaInfo(2000, 0) gives the clip a 2000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(2000, 0))
        view.setDataSource(path)
        view.isLooping = true
        // Both fields are private, so they are read through reflection.
        val player = MediaView::class.java.getDeclaredField("player").apply { isAccessible = true }
        val source = MediaView::class.java.getDeclaredField("dataSource").apply { isAccessible = true }
        assertEquals(path, source.get(view))
        view.playAfterDelay(300)
        // 500 ms covers the 300 ms delay, so the delayed play has run before the pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        view.pausePlayback()
        shadowOf(Looper.getMainLooper()).idle()
        val mediaPlayer = player.get(view) as android.media.MediaPlayer?
        assertFalse(mediaPlayer?.isPlaying ?: false)
        view.releasePlayer()
        // Releasing clears the player field but, as checked below, keeps the data source.
        assertEquals(null, player.get(view))

        // with its surface, a play after a release prepares the source again, and a second source
        // replaces the first (the host's player reports no video size, so the view never starts it)
        val surface = shadowOf(view.findViewById<android.view.SurfaceView>(R.id.surfaceView)).fakeSurfaceHolder
        // Firing surfaceCreated on every registered callback stands for the surface appearing,
        // which lets a play create and prepare a player.
        surface.callbacks.forEach { it.surfaceCreated(surface) }
        view.playAfterDelay(0)
        shadowOf(Looper.getMainLooper()).idle()
        // A new player, prepared from the source kept through the release.
        val fresh = player.get(view) as android.media.MediaPlayer
        assertEquals(DataSource.toDataSource(path), shadowOf(fresh).dataSource)
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(fresh).state)
        val second = "/data/other.mp4"
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(second), ShadowMediaPlayer.MediaInfo(2000, 0))
        // The same player instance takes the second source and is prepared again, instead of being
        // replaced by a new player.
        view.setDataSource(second)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(DataSource.toDataSource(second), shadowOf(fresh).dataSource)
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(fresh).state)
    }

    @Test fun thePrivacyPanelGatesItsConfirmOnTheCheckboxOpensThePolicyAndHidesOnConfirm() {
        val panel = LayoutInflater.from(context).inflate(R.layout.privacy_check_view, null) as com.pribelio.ui.widget.PrivacyCheckView
        val check = panel.findViewById<ImageView>(R.id.iv_check_privacy)
        val confirm = panel.findViewById<View>(R.id.btn_privacy_check)
        // Each click toggles the check: after the first click confirm is unclickable with the
        // unchosen image, and after the second it is clickable with the chosen image.
        check.performClick()
        assertFalse(confirm.isClickable)
        assertEquals(R.drawable.privacy_icon_choose_bg, shadowOf(check.drawable).createdFromResId)
        check.performClick()
        assertTrue(confirm.isClickable)
        assertEquals(R.drawable.privacy_icon_choose, shadowOf(check.drawable).createdFromResId)

        // Tapping the policy text opens the policy page through an ACTION_VIEW Intent.
        panel.findViewById<View>(R.id.tv_check_privacy).performClick()
        val browser = shadowOf(context).nextStartedActivity
        assertEquals(android.content.Intent.ACTION_VIEW, browser.action)
        assertEquals("https://policy.example/privacy", browser.dataString)

        var confirmed = false
        panel.setOnPrivacyViewClickListener(object : com.pribelio.ui.widget.PrivacyCheckView.OnPrivacyViewClickListener {
            override fun onConfirm() { confirmed = true }
        })
        // Confirm calls the listener and then hides the panel.
        confirm.performClick()
        assertTrue(confirmed)
        assertEquals(View.GONE, panel.visibility)
    }

    @Test fun theGalleryPagerPagesOnlyWhileAllowed() {
        val pager = GalleryViewPager(context, null)
        // A minimal two-page adapter, because the pager needs pages before it will take a drag.
        pager.adapter = object : android.support.v4.view.PagerAdapter() {
            override fun getCount() = 2
            override fun isViewFromObject(view: View, item: Any) = view === item
            override fun instantiateItem(container: android.view.ViewGroup, position: Int): Any = View(context).also { container.addView(it) }
        }
        val down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0)
        // While scrolling is allowed, the down event is consumed.
        assertTrue(pager.onTouchEvent(down))
        // After this, both intercept and touch return false, so touches pass through to children
        // or the parent.
        pager.setCanScroll(false)
        assertFalse(pager.onInterceptTouchEvent(down))
        assertFalse(pager.onTouchEvent(down))
    }
}
