/*
 * Drives AlbumActivity and VideoEditorActivity end to end under Robolectric, with native graphics
 * on a 360x640 mdpi screen. Before each test, phone writes two PNGs and a dummy video with set
 * modification times, then installs MediaStoreProvider over the temp root with a callback giving
 * each file's video length. album starts the album through MainActivity, waits for three folders
 * and a filled grid, then lays out the window. tapItem re-lays out and idles the main looper
 * around each click, so view holders exist and clicks take effect. The tests cover listing and
 * folder switching, the picked strip, preview, length limits and handoff to the editor.
 */
package com.pribelio.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.View
import android.widget.TextView
import com.pribelio.MediaStoreProvider
import com.pribelio.R
import com.pribelio.await
import com.pribelio.function.TimedCache
import com.pribelio.function.editor.EditorController
import com.pribelio.function.editor.track.StickerEffect
import com.pribelio.ui.bean.ThumbnailBean
import com.pribelio.ui.widget.GalleryViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class AlbumJobsTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by phone before each test, and compared by path throughout.
     */
    private lateinit var red: File
    private lateinit var blue: File
    private lateinit var clip: File

    /** The phone's media: a camera folder with a photo and a newer video, and an older holiday photo. */
    @Before fun phone() {
        val camera = tmp.newFolder("DCIM", "Camera")
        val holiday = tmp.newFolder("Pictures", "Holiday")
        // The times are red 2,000 s, clip 3,000,000 ms (3,000 s) and blue 1,000 s, so newest first
        // is clip, red, blue. image scales seconds to milliseconds, while clip is set in
        // milliseconds directly.
        red = image(File(camera, "red.png"), Color.RED, 2_000)
        clip = File(camera, "clip.mp4").apply { writeBytes(ByteArray(10)); setLastModified(3_000_000) }
        blue = image(File(holiday, "blue.png"), Color.BLUE, 1_000)
        // The callback gives the video length per file: 4000 for clip and 0 for everything else.
        MediaStoreProvider.install(tmp.root) { if (it == clip) 4000 else 0 }
    }

    private fun image(file: File, color: Int, time: Long): File = file.also {
        val bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        FileOutputStream(it).use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
        it.setLastModified(time * 1000)
    }

    private fun album(type: Int, single: Boolean = false): AlbumActivity {
        // MainActivity serves only as the caller of AlbumActivity.start. The intent it fires is
        // taken from the application shadow to build the album.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AlbumActivity.start(main, "main", single, type, 0)
        val album = Robolectric.buildActivity(AlbumActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // Polls until the three folders and some grid items are there before touching any view.
        await { MediaManager.folders.size == 3 && grid(album).adapter.itemCount > 0 }
        layout(album)
        return album
    }

    private fun layout(activity: Activity) {
        val root = activity.window.decorView
        // Measures and lays out the decor view at exactly 360x640 px, so the RecyclerViews bind
        // holders that findViewHolderForAdapterPosition can return.
        root.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 360, 640)
    }

    private fun grid(album: AlbumActivity) = album.findViewById<RecyclerView>(R.id.rv_thumbnails)

    private fun strip(album: AlbumActivity) = album.findViewById<RecyclerView>(R.id.rv_picked)

    private fun tapItem(album: AlbumActivity, list: RecyclerView, index: Int) {
        layout(album)
        // The !! fails the test if the position has no bound holder after layout.
        list.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /**
     * Paths are read straight from the grid adapter's items, in shown order.
     */
    private fun shownPaths(album: AlbumActivity) = (0 until grid(album).adapter.itemCount).map {
        (grid(album).adapter as com.pribelio.ui.adapter.ThumbnailAdapter).items[it].path
    }

    @Test fun theAlbumsListAllMediaFirstThenEachFolderNewestFirst() {
        val album = album(1)
        assertEquals(listOf("All", "Camera", "Holiday"), MediaManager.folders.map { it.name })
        // "All" is shown first and lists every file newest first.
        assertEquals(listOf(clip.path, red.path, blue.path), shownPaths(album))
        assertEquals("All", album.findViewById<TextView>(R.id.tv_album_title).text.toString())

        album.findViewById<View>(R.id.tv_album_title).performClick()
        val albums = album.findViewById<RecyclerView>(R.id.rv_albums)
        assertEquals(View.VISIBLE, albums.visibility)
        // Position 2 in the album list is Holiday, so only blue is left.
        tapItem(album, albums, 2)
        assertEquals(listOf(blue.path), shownPaths(album))

        // the slideshow tile lists photos only
        assertEquals(listOf(red.path, blue.path), shownPaths(album(2)))
    }

    @Test fun pickingFillsTheStripWhichDeletesAndReordersAndNothingPickedIsRefused() {
        val album = album(1)
        // Next with nothing picked shows a toast, and the activity must not finish.
        album.findViewById<View>(R.id.tv_next).performClick()
        assertEquals("Pick at least one photo or video", ShadowToast.getTextOfLatestToast())
        assertTrue(!album.isFinishing)

        // Grid positions 1, 2 and 0 are red, blue and clip. The strip keeps them in tap order, not
        // grid order.
        tapItem(album, grid(album), 1)
        tapItem(album, grid(album), 2)
        tapItem(album, grid(album), 0)
        val picked = strip(album).adapter as com.pribelio.ui.adapter.ThumbnailDeleteAdapter
        assertEquals(listOf(red.path, blue.path, clip.path), picked.items.map { it.path })

        layout(album)
        // Deleting strip position 1 removes blue and clears its selection at grid position 2.
        strip(album).findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.iv_delete).performClick()
        assertEquals(listOf(red.path, clip.path), picked.items.map { it.path })
        assertTrue(!(grid(album).adapter as com.pribelio.ui.adapter.ThumbnailAdapter).items[2].selected)

        // a drag in the strip moves the video before the photo
        layout(album)
        // Reflection reaches RecyclerView's private decoration list to find the one
        // ItemTouchHelper, then that helper's private callback. onMove can then be called
        // directly, as a drag would.
        val decorations = RecyclerView::class.java.getDeclaredField("mItemDecorations").apply { isAccessible = true }.get(strip(album)) as List<*>
        val helper = decorations.filterIsInstance<ItemTouchHelper>().single()
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        callback.onMove(strip(album), strip(album).findViewHolderForAdapterPosition(1)!!, strip(album).findViewHolderForAdapterPosition(0)!!)
        assertEquals(listOf(clip.path, red.path), picked.items.map { it.path })

        // single choice keeps the last pick only
        val single = album(1, single = true)
        tapItem(single, grid(single), 1)
        tapItem(single, grid(single), 2)
        assertEquals(listOf(blue.path), (strip(single).adapter as com.pribelio.ui.adapter.ThumbnailDeleteAdapter).items.map { it.path })
    }

    @Test fun aLongPressPreviewsFullScreenAndAVideoThatCannotPlayIsToldSo() {
        val album = album(1)
        layout(album)
        // Long-pressing grid position 1 (red) is expected to open the pager at that same index.
        grid(album).findViewHolderForAdapterPosition(1)!!.itemView.performLongClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val pager = album.findViewById<GalleryViewPager>(R.id.vp_preview)
        assertEquals(View.VISIBLE, pager.visibility)
        assertEquals(1, pager.currentItem)

        // Back closes the preview instead of the activity.
        album.onBackPressed()
        assertEquals(View.GONE, pager.visibility)
        // The video is removed from disk and from the provider, but the grid still lists it at
        // position 0. Previewing it and tapping the video controller must end in the toast.
        clip.delete()
        MediaStoreProvider.remove(clip.path)
        grid(album).findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        layout(album)
        album.findViewById<View>(R.id.id_iv_video_controller).performClick()
        await { ShadowToast.getTextOfLatestToast() == "This video cannot be played" }
    }

    @Test fun videosOverTheLimitOrWithoutALengthAreLeftOut() {
        val camera = File(tmp.root, "DCIM/Camera")
        val long = File(camera, "long.mp4").apply { writeBytes(ByteArray(10)) }
        val empty = File(camera, "empty.mp4").apply { writeBytes(ByteArray(10)) }
        // clip at 15,000 ms sits exactly at the limit and stays; long at 15,001 is over it and
        // empty has no length, so both are left out. Photos are always listed.
        MediaStoreProvider.install(tmp.root) { when (it) { clip -> 15_000; long -> 15_001; else -> 0 } }
        // A null folder means all media.
        val listed = com.pribelio.utils.MediaThumbnailLoader.loadMediaThumbnailsWithinDuration(app, null, 15_000).map { it.path }
        assertEquals(listOf(clip.path, red.path, blue.path), listed)
        val cameraBucket = com.pribelio.utils.MediaThumbnailLoader.getFolders(app).single { it.name == "Camera" }.bucketId
        val inFolder = com.pribelio.utils.MediaThumbnailLoader.getFolderMediaWithinDuration(app, cameraBucket, 15_000).map { it.path }
        // Compared as a set, since the order within a folder is not what is checked here.
        assertEquals(setOf(clip.path, red.path), inFolder.toSet())
    }

    @Test fun nextOpensTheEditorWithThePickedClipsOrReturnsThemToIt() {
        val album = album(1)
        // Picks red, then blue.
        tapItem(album, grid(album), 1)
        tapItem(album, grid(album), 2)
        album.findViewById<View>(R.id.tv_next).performClick()
        val started = shadowOf(album).nextStartedActivity
        assertEquals(VideoEditorActivity::class.java.name, started.component!!.className)
        // The picks travel to the editor under a TimedCache key. Once the editor is set up that
        // entry is gone, so removing it again gives null.
        val key = started.getStringExtra("pick_data_temp_storage_key")!!
        val editor = Robolectric.buildActivity(VideoEditorActivity::class.java, started).setup().get()
        await { EditorController.instance.getActiveBeans().size == 2 }
        // Each clip's StickerEffect text is expected to hold its source path, in pick order.
        assertEquals(listOf(red.path, blue.path), EditorController.instance.getActiveBeans().map { (it as StickerEffect).text })
        assertEquals(null, TimedCache.remove(key))

        // the editor's "+" opens the album for a result, whose picks join the clips
        editor.onAddMediaClick()
        val forResult = shadowOf(editor).nextStartedActivityForResult
        val more = Robolectric.buildActivity(AlbumActivity::class.java, forResult.intent).setup().get()
        // All three media show in the album opened for a result; position 2 is blue.
        await { grid(more).adapter.itemCount == 3 }
        tapItem(more, grid(more), 2)
        more.findViewById<View>(R.id.tv_next).performClick()
        // The album returns its picks as "picked_data" in its result intent instead of starting
        // the editor again.
        val result = shadowOf(more).resultIntent
        assertEquals(listOf(blue.path), result.getParcelableArrayListExtra<ThumbnailBean>("picked_data")!!.map { it.path })
        // Delivering that result to the editor is expected to append blue as a third active bean.
        shadowOf(editor).receiveResult(forResult.intent, Activity.RESULT_OK, result)
        await { EditorController.instance.getActiveBeans().size == 3 }
    }
}
