/*
 * Checks ShareActivity's share tiles for a video file. Clicking a tile either sends an ACTION_SEND
 * Intent to that app's package, shows a toast when the package is absent, or opens the system
 * chooser. Only the YouTube package is installed in the shadow package manager, so that tile
 * succeeds and the TikTok tile does not. Tiles are found by their label text by walking the
 * window's view tree.
 */
package com.pribelio.ui

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import com.pribelio.function.share.ShareImageItem
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShareJobsTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()

    @Test fun theShareScreenSendsTheVideoToTheAppPickedOrSaysItIsMissing() {
        // An empty file is enough, because only its path and Uri are checked.
        val video = tmp.newFile("VID_1.mp4")
        // Installing this package lets the YouTube tile resolve to a real target.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.youtube" })
        ShareActivity.start(app, null, video.path, false)
        val share = Robolectric.buildActivity(ShareActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // Searches the decor view depth-first for the first ShareImageItem whose label text equals
        // label; !! fails the test when no tile matches.
        fun target(label: String): ShareImageItem {
            val root = share.window.decorView as android.view.ViewGroup
            fun find(v: android.view.View): ShareImageItem? = when {
                v is ShareImageItem && v.getLabel().text.toString() == label -> v
                v is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
                else -> null
            }
            return find(root)!!
        }

        target("YouTube").performClick()
        val youtube = shadowOf(share).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, youtube.action)
        assertEquals("com.google.android.youtube", youtube.component!!.packageName)
        // The stream extra is the file Uri of the video itself.
        assertEquals(Uri.fromFile(video), youtube.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

        target("TikTok").performClick()
        // The TikTok package was never installed, so no activity starts and the toast is shown
        // instead.
        assertEquals("The app is not installed", ShadowToast.getTextOfLatestToast())

        // "More" wraps a send Intent in a chooser instead of naming a package.
        target("More").performClick()
        val chooser = shadowOf(share).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("video/*", sent.type)
    }
}
