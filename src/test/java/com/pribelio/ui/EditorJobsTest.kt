/*
 * Robolectric tests that drive the video editor screen end to end: each test stages picked files,
 * opens VideoEditorActivity through its own start, presses views or feeds touch events, then reads
 * the shared EditorController.instance and the view tree to check the result. Helpers build the
 * inputs (PNG pictures, registered fake videos, songs made with ffmpeg, a local server folder of
 * online items) and find views by type or visible text. Most actions run the main looper
 * afterwards so posted work finishes before the checks. Where the editor works in the background
 * (downloads, themes, export), the tests poll with await instead. Undo and redo are checked after
 * most edits by pressing iv_revert and iv_restore.
 */
package com.pribelio.ui

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.pribelio.R
import com.pribelio.await
import com.pribelio.function.AspectRatio
import com.pribelio.function.TimedCache
import com.pribelio.function.editor.EditorController
import com.pribelio.function.editor.track.TextClip
import com.pribelio.function.editor.track.ThumbnailAction
import com.pribelio.function.editor.track.ThumbnailClip
import com.pribelio.ui.bean.ThumbnailBean
import com.pribelio.ui.widget.EffectListView
import com.pribelio.ui.widget.gesture.CustomGestureFrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * NATIVE graphics mode gives real bitmap pixels for compress and getPixel, and the qualifiers fix
 * a 360x640 mdpi screen, so dp equal px and match the sizes used by layout().
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class EditorJobsTest {
    /**
     * A fresh folder for each test; every picture, song, server root and export folder lives under
     * it, so tests don't see each other's files.
     */
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Used both to start the editor and, through its shadow, to read which activities the code
     * under test started.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Writes a 64x48 PNG filled with one colour, so later checks can tell pictures apart by their
     * pixels.
     */
    private fun image(name: String, color: Int): File = tmp.newFile(name).also { file ->
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        // Quality 100 is passed to compress; the use block closes the stream even if compress
        // throws.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Makes an empty file and tells ShadowMediaPlayer that its path is a 4000 ms clip with no
     * preparation delay, so the player treats it as a real video.
     */
    private fun video(name: String): File = tmp.newFile(name).also {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it.path), ShadowMediaPlayer.MediaInfo(4000, 0))
    }

    /** Hands the picked items over as the album does and opens the editor through its own start. */
    private fun open(vararg files: File, funType: Int = 0): VideoEditorActivity {
        // Wraps the picked items in ThumbnailBeans in the order given, which becomes the clip
        // order the first test checks.
        val picked = ArrayList(files.map { file ->
            ThumbnailBean().apply {
                path = file.path
                // Files ending in .mp4 get type 4 and all others type 0; the first test shows the
                // .mp4 entry becoming a ThumbnailAction and the pictures ThumbnailClips.
                type = if (file.name.endsWith(".mp4")) 4 else 0
                duration = 4000
            }
        })
        // The list goes into TimedCache under the key passed to start, so the activity receives a
        // key rather than the list itself.
        TimedCache.put("picked", picked, 60_000)
        // start only fires an intent; the activity is built in the next line from that intent,
        // which nextStartedActivity takes off the application's queue.
        VideoEditorActivity.start(app, "picked", funType)
        // setup runs create, start, resume and makes the window visible, so views report isShown
        // and clicks work.
        val editor = Robolectric.buildActivity(VideoEditorActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // Loading is not finished when setup returns; this waits until the controller holds one
        // bean per file, and callers depend on that count.
        await { EditorController.instance.getActiveBeans().size == files.size }
        return editor
    }

    private fun editor() = EditorController.instance

    /**
     * Measures and lays out the whole window at exactly 360x640; without this, widths read 0 and
     * the RecyclerView has no bound holders, so callers run it before reading sizes or view
     * holders.
     */
    private fun layout(activity: VideoEditorActivity) {
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 360, 640)
    }

    /**
     * The preview container that holds one view per bean and handles drags on it.
     */
    private fun VideoEditorActivity.gesture() = findViewById<CustomGestureFrameLayout>(R.id.edit_gesture_container)

    /**
     * Clicks a view by id, then drains the main looper so handlers that post their work have run
     * before the caller asserts.
     */
    private fun VideoEditorActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** Clicks the item of the bottom bars that shows [text]. */
    private fun VideoEditorActivity.tap(text: String) {
        // Finds the first shown TextView with exactly this text and clicks its parent, not the
        // label itself; it fails the test at once when no such label is on screen.
        val view = find(window.decorView) { it is TextView && it.isShown && it.text.toString() == text }
            ?: throw AssertionError("no '$text' on screen")
        (view.parent as View).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /**
     * Depth-first search that tests a view before its children, so the first match in tree order
     * wins; returns null when nothing matches.
     */
    private fun find(view: View, match: (View) -> Boolean): View? {
        if (match(view)) return view
        // Only ViewGroups are descended; any child's match returns at once without looking at the
        // rest.
        if (view is android.view.ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), match)?.let { return it }
        return null
    }

    /**
     * Whether a shown TextView with exactly this text exists; hidden labels don't count.
     */
    private fun VideoEditorActivity.shows(text: String) =
        find(window.decorView) { it is TextView && it.isShown && it.text.toString() == text } != null

    /**
     * Three clips: two pictures and one video, checked for order, type, start times and which one
     * the preview shows at time zero.
     */
    @Test fun theEditorOpensWithThePickedClipsInOrderAndShowsTheFirstFrame() {
        val red = image("red.png", Color.RED)
        val blue = image("blue.png", Color.BLUE)
        val clip = video("clip.mp4")
        val editor = open(red, blue, clip)
        val beans = editor().getActiveBeans()
        // Each bean's text holds the source path, so comparing them proves the order of the picked
        // list was kept.
        assertEquals(listOf(red.path, blue.path, clip.path), beans.map { (it as com.pribelio.function.editor.track.StickerEffect).text })
        assertTrue(beans[0] is ThumbnailClip && beans[2] is ThumbnailAction)
        // Each clip starts 3001 ms after the one before: 0, then 3001, then 6002 for the third.
        assertEquals(listOf(0L, 3001L, 6002L), beans.map { it.timeRange.dstStartTime })
        // The preview adds its views after loading, so the test waits for the last clip's view
        // before reading visibilities.
        await { editor.gesture().findView(beans[2]) != null }
        assertEquals(View.VISIBLE, editor.gesture().findView(beans[0])!!.visibility)
        // At playhead 0 only the first clip is visible; the second starts at 3001 and stays
        // INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, editor.gesture().findView(beans[1])!!.visibility)
        // The bottom function bar is visible after opening.
        assertFalse(editor.findViewById<View>(R.id.rl_function_container).visibility != View.VISIBLE)
    }

    /**
     * funType picks the panel that opens first: 1 shows the music list with its Local tab, 2 the
     * format panel with Frame, Crop and the 9:16 ratio.
     */
    @Test fun funTypeOneOpensTheMusicListAndTwoTheFramePanel() {
        val music = open(image("a.png", Color.RED), funType = 1)
        assertTrue(music.shows("Local"))
        // A second open in the same test reuses the shared controller.
        val format = open(image("b.png", Color.RED), funType = 2)
        assertTrue(format.shows("Frame") && format.shows("Crop") && format.shows("9:16"))
    }

    /**
     * Play starts rendering and the clock; full screen hides the function bar and title panel, and
     * a second press brings them back.
     */
    @Test fun playRunsTheClockAndFullScreenHidesTheControls() {
        val editor = open(image("a.png", Color.RED), image("b.png", Color.GREEN))
        editor.click(R.id.iv_play)
        // isRendering turns true straight after the click, before any time passes.
        assertTrue(editor().isRendering)
        // Advancing the looper clock by 3500 ms moves playback past 3001, where the second picture
        // begins.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(3500))
        val beans = editor().getActiveBeans()
        // Only checks that the position passed the second clip's start, not an exact time.
        assertTrue(editor().getPlaybackPosition() > 3001)
        assertEquals(View.VISIBLE, editor.gesture().findView(beans[1])!!.visibility)
        editor.click(R.id.iv_play)
        assertFalse(editor().isRendering)

        // The same button toggles: the first press hides both panels with GONE, the second shows
        // the function bar again.
        editor.click(R.id.iv_full_screen)
        assertEquals(View.GONE, editor.findViewById<View>(R.id.rl_function_container).visibility)
        assertEquals(View.GONE, editor.findViewById<View>(R.id.title_panel).visibility)
        editor.click(R.id.iv_full_screen)
        assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.rl_function_container).visibility)
    }

    /**
     * Alpha shows whether undo and redo are available: 0.2 means dimmed, 1 means usable.
     */
    @Test fun undoAndRedoRevertAndReapplyAnEditAndTheButtonsDim() {
        val editor = open(image("a.png", Color.RED))
        val undo = editor.findViewById<View>(R.id.iv_revert)
        val redo = editor.findViewById<View>(R.id.iv_restore)
        // With nothing edited yet, undo starts dimmed.
        assertEquals(0.2f, undo.alpha)
        // Adding a text is one step: undo lights up, redo stays dimmed.
        editor.tap("Text")
        val text = editor().overlayTrack.beans.single() as TextClip
        assertEquals(1f, undo.alpha)
        assertEquals(0.2f, redo.alpha)

        // Undo removes the text and swaps the states: undo dims and redo lights up.
        editor.click(R.id.iv_revert)
        assertTrue(editor().overlayTrack.beans.isEmpty())
        assertEquals(0.2f, undo.alpha)
        assertEquals(1f, redo.alpha)

        // Redo brings back the same text, checked by id, and undo is lit again.
        editor.click(R.id.iv_restore)
        assertEquals(listOf(text.id), editor().overlayTrack.beans.map { it.id })
        assertEquals(1f, undo.alpha)
    }

    /**
     * Clip list: drag reorder, pick, delete after confirmation, then two undos in reverse order.
     */
    @Test fun theClipListSelectsReordersTrimsAndDeletesWithConfirm() {
        val editor = open(image("a.png", Color.RED), image("b.png", Color.GREEN), image("c.png", Color.BLUE))
        val (a, b, c) = editor().getActiveBeans()
        editor.tap("Trim")
        val list = find(editor.window.decorView) { it is EffectListView } as EffectListView
        // Laid out so the RecyclerView creates its rows before itemCount and view holders are
        // read.
        layout(editor)
        assertEquals(3, list.adapter.itemCount)

        // drag: the list hands its new order to the editor, one undoable step
        val listener = EffectListView::class.java.getDeclaredField("listener").apply { isAccessible = true }.get(list) as EffectListView.OnItemListener
        // The private listener field is read by reflection and onDragEnd is called with [c, a, b],
        // as if a drag had ended; the editor adopts that order.
        listener.onDragEnd(listOf(c, a, b))
        assertEquals(listOf(c, a, b), editor().getActiveBeans())

        // pick the clip (its trim and delete come on), then delete it after the confirmation
        layout(editor)
        // After the reorder, position 1 holds a, so a is the clip picked and later deleted.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Picking a clip lights up the bar item at bottom_tab_item_left_2.
        assertEquals(1f, editor.findViewById<View>(R.id.bottom_tab_item_left_2).alpha)
        editor.tap("Delete")
        // Delete shows an AlertDialog first; nothing is removed until its positive button is
        // pressed and the looper is drained.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Only a is gone, and the order of the others stays c then b.
        assertEquals(listOf(c, b), editor().getActiveBeans())
        // the list stays, and the timeline outlines no clip
        assertTrue(list.isAttachedToWindow)
        // The timeline's private selected field is read by reflection; null means no clip is
        // outlined after the delete.
        val timeline = find(editor.window.decorView) { it is com.pribelio.ui.widget.EffectEditLayout }!!
        assertEquals(null, com.pribelio.ui.widget.EffectEditLayout::class.java.getDeclaredField("selected").apply { isAccessible = true }.get(timeline))

        // The first undo brings a back at its place in c, a, b; the second undoes the reorder.
        editor.click(R.id.iv_revert)
        assertEquals(listOf(c, a, b), editor().getActiveBeans())
        editor.click(R.id.iv_revert)
        assertEquals(listOf(a, b, c), editor().getActiveBeans())
    }

    /**
     * Trims the start of clip a with the trim bar handles and checks that the edit is one undo
     * step.
     */
    @Test fun aPickedClipIsTrimmedWithTheHandlesAsOneUndoableStep() {
        val editor = open(image("a.png", Color.RED), image("b.png", Color.GREEN))
        val (a, b) = editor().getActiveBeans()
        editor.tap("Trim")
        layout(editor)
        val list = find(editor.window.decorView) { it is EffectListView } as EffectListView
        // Picks clip a in the list, which switches the bottom bar to that clip's own Trim item.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The second Trim tap is on the picked clip's menu; it brings up the MediaTrimView.
        editor.tap("Trim")
        layout(editor)
        // The trim bar has a width only after the layout call above.
        val bar = find(editor.window.decorView) { it is com.pribelio.ui.widget.MediaTrimView } as com.pribelio.ui.widget.MediaTrimView
        // 14 px is taken off each side of the bar width and the rest split into four; with the
        // 3000 ms picture that quarter is 750 ms.
        val step = (bar.width - 2 * 14f) / 4
        // Builds a raw MotionEvent at a fixed y of 20 and sends it straight to the bar, bypassing
        // the looper.
        fun touch(action: Int, x: Float) = bar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, x, 20f, 0))
        touch(android.view.MotionEvent.ACTION_DOWN, 10f)
        touch(android.view.MotionEvent.ACTION_MOVE, 10f + step)
        touch(android.view.MotionEvent.ACTION_UP, 10f + step)
        // A drag of one quarter from x=10 moves the start handle 750 ms into the source.
        assertEquals(750L, a.timeRange.srcStartTime)
        // a now spans 0 to 2250 (3000 minus 750) and b moves up to start at 2251, keeping the 1 ms
        // step between clips.
        assertEquals(listOf(0L to 2250L, 2251L to 5251L), listOf(a, b).map { it.timeRange.dstStartTime to it.timeRange.dstEndTime })

        // One undo puts back both the source start of a and the start of b at 3001.
        editor.click(R.id.iv_revert)
        assertEquals(0L, a.timeRange.srcStartTime)
        assertEquals(3001L, b.timeRange.dstStartTime)
    }

    /**
     * Timeline drags: moving a text in time, then trimming a clip's end, each as one undo step.
     */
    @Test fun onTheTimelineATextMovesInTimeAndAClipIsTrimmedEachAsOneStep() {
        val editor = open(image("a.png", Color.RED), image("b.png", Color.GREEN))
        editor.tap("Text")
        val text = editor().overlayTrack.beans.single()
        layout(editor)
        val timeline = editor.findViewById<com.pribelio.ui.widget.EffectEditLayout>(R.id.effect_edit)
        // Sends down, move, up at one height and drains the looper; a drag with from equal to to
        // is a plain tap.
        fun drag(y: Float, from: Float, to: Float) {
            for ((action, x) in listOf(android.view.MotionEvent.ACTION_DOWN to from, android.view.MotionEvent.ACTION_MOVE to to,
                    android.view.MotionEvent.ACTION_UP to to)) {
                timeline.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, x, y, 0))
            }
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }
        // the picked text's bar starts at the playhead (the middle); 60 px is one second
        drag(55f, 200f, 260f)
        // The drag at y=55 grabs the text bar and moves it 60 px, which is one second: 0..3000
        // becomes 1000..4000 and its length stays 3000.
        assertEquals(1000L to 4000L, text.timeRange.dstStartTime to text.timeRange.dstEndTime)
        editor.click(R.id.iv_revert)
        assertEquals(0L to 3000L, text.timeRange.dstStartTime to text.timeRange.dstEndTime)

        // a tap on the first clip picks it; its right handle trims a second off its end
        drag(20f, 200f, 200f)
        val first = editor().getActiveBeans()[0]
        // After a tap at y=20 picks the first clip, a drag moving its right handle 60 px to the
        // left cuts one second: srcEndTime goes from 3000 to 2000, and the second clip starts at
        // 2001 instead of 3001.
        drag(20f, 185f + 180f, 185f + 120f)
        assertEquals(2000L, first.timeRange.srcEndTime)
        assertEquals(2001L, editor().getActiveBeans()[1].timeRange.dstStartTime)
        // Undo restores srcEndTime 3000.
        editor.click(R.id.iv_revert)
        assertEquals(3000L, first.timeRange.srcEndTime)
    }

    /** The items of the main bottom bar. */
    private fun VideoEditorActivity.bar(): List<com.pribelio.ui.ItemHolder> {
        // Each item of the bottom bar keeps its ItemHolder as the view tag.
        val layout = findViewById<android.view.ViewGroup>(R.id.bottom_fun_layout)
        // Children whose tag is not an ItemHolder are skipped, so the result can be shorter than
        // childCount.
        return (0 until layout.childCount).mapNotNull { layout.getChildAt(it).tag as? com.pribelio.ui.ItemHolder }
    }

    /**
     * A theme listed by a local server is downloaded, applied, undone, redone, edited through its
     * menu and then cleared.
     */
    @Test fun aThemeFromTheServerDownloadsAppliesIsUndoneAndNoneClearsIt() {
        val root = tmp.newFolder("online")
        // Builds a sample theme package into the server folder.
        com.pribelio.SampleTheme.build(File(root, "theme.apk"))
        // config.json points the theme category at themes.json; the download URL there uses the
        // {server} placeholder for the local server's address.
        File(root, "config.json").writeText("""{"time":60,"child":[{"packageName":"theme","url":"themes.json"}]}""")
        File(root, "themes.json").writeText("""[{"id":"sample","title":"Sample","downloadUrl":"{server}/theme.apk"}]""")
        // Providers are installed before the online data is read.
        com.pribelio.AppStart.installProviders()
        // The local server serves the folder only inside this block, so every network step must
        // finish within it.
        com.pribelio.LocalServer(root).use().use {
            com.pribelio.function.online.OnlineDataManager.getInstance().refresh()
            // The refresh runs in the background; the test waits until the theme list is filled
            // before opening the editor.
            await { com.pribelio.function.online.OnlineDataManager.getInstance().localThemeBeanList.isNotEmpty() }
            val editor = open(image("a.png", Color.RED), image("b.png", Color.GREEN))
            editor.tap("Theme")
            val items = editor.bar()
            // Exactly one bar item has the sample OnlineEffect as its tag; single fails on none or
            // more than one.
            val sample = items.single { (it.tag as? com.pribelio.function.online.OnlineEffect)?.id == "sample" }
            assertEquals(View.VISIBLE, sample.downloadView!!.visibility)
            sample.rootView!!.performClick()
            // Tapping an item not yet downloaded downloads it, toasts, and applies it; await waits
            // for hasTheme.
            await(20) { editor().hasTheme }
            assertEquals("Sample downloaded", ShadowToast.getTextOfLatestToast())
            // The theme puts three EffectClips numbered 1, 2 and 3 before, between and after the
            // two pictures on the main track.
            assertEquals(listOf(1, null, 2, null, 3), editor().mainTrack.beans.map { (it as? com.pribelio.function.editor.track.EffectClip)?.index })
            assertEquals(View.GONE, sample.downloadView!!.visibility)

            // Removing and re-adding the theme run asynchronously, so undo and redo are followed
            // by await rather than a looper drain.
            editor.click(R.id.iv_revert)
            await { !editor().hasTheme }
            editor.click(R.id.iv_restore)
            await(20) { editor().hasTheme }

            // tapping the applied theme opens its menu: the intro's text and switch, the cuts
            editor.bar().single { it.tag === sample.tag }.rootView!!.performClick()
            // Tapping the theme that is already on opens its menu instead of applying it again.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            // The intro page shows the theme's default text "Hello".
            editor.tap("Intro")
            assertTrue(editor.shows("Hello"))
            // The text edit opens an AlertDialog with an EditText; the new text goes into the
            // first entry of the head style's texts.
            editor.findViewById<View>(R.id.theme_text_edit1).performClick()
            val input = ShadowDialog.getLatestDialog() as AlertDialog
            find(input.window!!.decorView) { it is android.widget.EditText }.let { (it as android.widget.EditText).setText("Hi") }
            input.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(android.os.Looper.getMainLooper()).idle()
            assertEquals("Hi", (editor().themeState.headStyle!!.textBean as com.pribelio.plugins.theme.IDynamicTextBean).texts[0])
            // The switch turns the intro off, seen through headVisible.
            editor.findViewById<View>(R.id.switch_view).performClick()
            shadowOf(android.os.Looper.getMainLooper()).idle()
            assertFalse(editor().themeState.headVisible)

            // the built-in white cut for every transition
            editor.tap("Back")
            // Picking White under Cut to sets the transition style, read as styleType "1".
            editor.tap("Cut to")
            editor.tap("White")
            // Waits, since applying the cut does not finish within the click.
            await { editor().themeState.transitionStyle?.styleType == "1" }

            // Two Backs leave the theme menu; if the Theme label is still on screen it is tapped
            // to show the theme bar again.
            editor.tap("Back")
            editor.tap("Back")
            if (editor.shows("Theme")) editor.tap("Theme")
            // The first item of the theme bar clears the theme, as the await that follows checks.
            editor.bar().first().rootView!!.performClick()
            await { !editor().hasTheme }
        }
    }

    /**
     * A package that cannot load leaves the edit unchanged; a theme needing a newer app shows an
     * update dialog that opens the store.
     */
    @Test fun aThemeThatFailsToLoadLeavesTheEditAndOneTooNewAsksForAnUpdate() {
        val root = tmp.newFolder("online")
        // Plain text named .apk, so loading it fails.
        File(root, "broken.apk").writeText("not a package")
        // Built with versions "9-x", which the app does not meet, as the update dialog below
        // shows.
        com.pribelio.SampleTheme.build(File(root, "new.apk"), versions = "9-x")
        File(root, "config.json").writeText("""{"time":60,"child":[{"packageName":"theme","url":"themes.json"}]}""")
        File(root, "themes.json").writeText("""[{"id":"broken","title":"Broken","downloadUrl":"{server}/broken.apk"},
            {"id":"new","title":"New","downloadUrl":"{server}/new.apk"}]""")
        com.pribelio.AppStart.installProviders()
        // Both items must be listed, hence size 2, before the editor opens.
        com.pribelio.LocalServer(root).use().use {
            com.pribelio.function.online.OnlineDataManager.getInstance().refresh()
            await { com.pribelio.function.online.OnlineDataManager.getInstance().localThemeBeanList.size == 2 }
            val editor = open(image("a.png", Color.RED))
            editor.tap("Theme")
            fun item(id: String) = editor.bar().single { (it.tag as? com.pribelio.function.online.OnlineEffect)?.id == id }
            item("broken").rootView!!.performClick()
            // Failure only shows a toast; no theme is set.
            await(20) { ShadowToast.getTextOfLatestToast() == "The theme could not be loaded" }
            assertFalse(editor().hasTheme)
            // no step to undo, and the theme that was on (none) is picked again
            assertFalse(editor().canUndo())
            // The broken item has no background, so it is not shown as picked; the earlier choice,
            // no theme, is the picked one.
            assertEquals(null, item("broken").rootView!!.background)

            // The too-new theme downloads, then shows a dialog instead of applying.
            item("new").rootView!!.performClick()
            await(20) { ShadowDialog.getLatestDialog()?.isShowing == true }
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // The dialog message is read through the shadow, since the text is not in a view the
            // test can find.
            assertEquals("This theme needs a newer version of the app.", shadowOf(dialog).message.toString())
            assertFalse(editor().hasTheme)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(android.os.Looper.getMainLooper()).idle()
            // The positive button starts an activity whose data is a store link for the app's
            // package.
            assertEquals("market://details?id=com.pribelio", shadowOf(app).nextStartedActivity.dataString)
        }
    }

    /** A real song made with ffmpeg, in the phone's media store (lengths read with ffprobe, as the runner does). */
    private fun song(name: String): File {
        // newFolder fails if the folder already exists, so each test can call song only once.
        val folder = tmp.newFolder("Music")
        val song = File(folder, name)
        // ffmpeg writes a four-second 440 Hz sine tone; waitFor blocks until the file is written,
        // and ffmpeg must be on the PATH.
        ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=4", song.path).start().waitFor()
        // Makes the folder the phone's song list; each file is passed to registerVideo so its
        // length is known.
        com.pribelio.MediaStoreProvider.install(folder) { com.pribelio.AppStart.registerVideo(it) }
        return song
    }

    /**
     * Music, then Local, then the first row in the picker.
     */
    private fun VideoEditorActivity.pickLocalSong() {
        tap("Music")
        tap("Local")
        pickInPicker()
    }

    /** Picks the first song in the phone's song list the editor asked for. */
    private fun VideoEditorActivity.pickInPicker() {
        // Local starts the picker for a result; the request is taken from the editor's shadow so
        // its intent and request code can be replayed.
        val request = shadowOf(this).nextStartedActivityForResult
        // The picker is built from the same intent, as the editor started it.
        val picker = Robolectric.buildActivity(LocalMusicActivity::class.java, request.intent).setup().get()
        val list = find(picker.window.decorView) { it is android.widget.ListView } as android.widget.ListView
        // Clicking row 0 makes the picker set its result.
        list.performItemClick(null, 0, 0)
        // The picker's result code and intent are handed back to the editor as if the picker had
        // finished.
        shadowOf(this).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /**
     * A phone song becomes an overlay MusicClip at the playhead with its full length, shows its
     * name, length and trim bar, and one undo removes it.
     */
    @Test fun aSongPickedOnThePhoneIsAddedAtThePlayheadWithItsTrimBarAndUndoRemovesIt() {
        val tone = song("tone.mp3")
        val editor = open(image("a.png", Color.RED), image("b.png", Color.GREEN))
        // The playhead is at 0 after opening, so the clip starts at 0.
        editor.pickLocalSong()
        val clip = editor().overlayTrack.beans.single() as com.pribelio.function.editor.track.MusicClip
        assertEquals(tone.path, clip.songInfo!!.path)
        // Checked against the playhead, which has not moved.
        assertEquals(0L, clip.timeRange.dstStartTime)
        assertEquals(clip.songInfo!!.duration, clip.duration)
        // The screen shows the name without extension and 00:04 for the four-second tone.
        assertTrue(editor.shows("tone") && editor.shows("00:04"))
        assertTrue(find(editor.window.decorView) { it is com.pribelio.ui.widget.SoundTrimView } != null)

        // One undo removes the whole add, trim bar included.
        editor.click(R.id.iv_revert)
        assertTrue(editor().overlayTrack.beans.isEmpty())
    }

    /**
     * Replacing a song keeps the same MusicClip and changes only its song, as one step.
     */
    @Test fun theSongMenuReplacesTheSongAsOneUndoableStep() {
        val tone = song("tone.mp3")
        // A copy named other.mp3 gives the picker a second row.
        val other = File(tone.parentFile, "other.mp3")
        tone.copyTo(other)
        // The folder is installed again so the song list also holds the copy.
        com.pribelio.MediaStoreProvider.install(tone.parentFile!!) { com.pribelio.AppStart.registerVideo(it) }
        val editor = open(image("a.png", Color.RED))
        editor.pickLocalSong()
        val clip = editor().overlayTrack.beans.single() as com.pribelio.function.editor.track.MusicClip
        val first = clip.songInfo!!.path
        editor.tap("Back")
        editor.tap("Music")
        editor.tap("Local")
        val request = shadowOf(editor).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(LocalMusicActivity::class.java, request.intent).setup().get()
        val list = find(picker.window.decorView) { it is android.widget.ListView } as android.widget.ListView
        // Picks the first row whose title does not start with the current song's name, so a
        // different file is chosen.
        val second = (0 until list.count).first { !(list.getItemAtPosition(it) as String).startsWith(File(first).nameWithoutExtension) }
        list.performItemClick(null, second, 0)
        shadowOf(editor).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Still a single clip, and the same object, so the song was replaced rather than a clip
        // added.
        assertEquals(listOf(clip), editor().overlayTrack.beans)
        val replaced = clip.songInfo!!.path
        assertTrue(replaced != first)
        // Undo puts back the first path on the same clip.
        editor.click(R.id.iv_revert)
        assertEquals(first, clip.songInfo!!.path)
    }

    /**
     * Started with a theme music track's id, the picker puts the song into that track instead of
     * adding an overlay clip.
     */
    @Test fun aSongFromThePhoneReplacesTheThemesMusic() {
        val tone = song("tone.mp3")
        // The theme's own music is a copy of the tone, registered so its length is known.
        val themeSong = File(tmp.root, "theme.mp3").also { tone.copyTo(it); com.pribelio.AppStart.registerVideo(it) }
        val editor = open(image("a.png", Color.RED))
        // Loads the sample theme with that music file and applies it directly, without the theme
        // bar.
        editor().applyTheme(com.pribelio.SampleTheme.load(app, tmp.newFile("theme.apk"), themeSong.path))
        val music = editor().themeState.musicTrack!!
        // the theme's music menu opens the phone's songs for its track
        LocalMusicActivity.start(editor, 10002, android.os.Bundle().apply { putInt("replace_effect_id", music.id) })
        // The request started by LocalMusicActivity.start is the next one pickInPicker reads;
        // 10002 is its request code and replace_effect_id carries the track's id.
        editor.pickInPicker()
        // The theme track now plays the picked song.
        assertEquals(tone.path, music.songInfo!!.path)
        // No new overlay clip was made.
        assertTrue(editor().overlayTrack.beans.isEmpty())
    }

    /**
     * The volume bar changes the song's volume as one step, and Delete removes the song.
     */
    @Test fun theSongMenuChangesTheVolumeInOneStepAndDeletesTheSong() {
        song("tone.mp3")
        val editor = open(image("a.png", Color.RED))
        editor.pickLocalSong()
        val clip = editor().overlayTrack.beans.single() as com.pribelio.function.editor.track.MusicClip
        editor.tap("Back")
        editor.tap("Volume")
        layout(editor)
        // Read after layout so its width is known.
        val bar = editor.findViewById<android.widget.SeekBar>(R.id.seekbar_soundtrack)
        val y = bar.height / 2f
        // Drags the thumb from 90% to 30% of the bar's width at mid height.
        for ((action, x) in listOf(android.view.MotionEvent.ACTION_DOWN to bar.width * 0.9f, android.view.MotionEvent.ACTION_MOVE to bar.width * 0.3f,
                android.view.MotionEvent.ACTION_UP to bar.width * 0.3f)) {
            bar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, x, y, 0))
        }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val dragged = clip.volume
        // The test accepts any volume in 60..100 after the drag.
        assertTrue(dragged in 60..100)
        editor.click(R.id.iv_revert)
        // Undo restores 128, the volume before the drag.
        assertEquals(128, clip.volume)

        editor.tap("Back")
        editor.tap("Delete")
        // Delete in the song menu sets kind to 1 and empties the overlay track, without a confirm
        // dialog.
        assertEquals(1, clip.kind)
        assertTrue(editor().overlayTrack.beans.isEmpty())
    }

    /**
     * An online song downloads on first tap, is added on the second, and its player follows play
     * and pause.
     */
    @Test fun anOnlineSongDownloadsIsAddedAndPlaysInStepWithThePreview() {
        val root = tmp.newFolder("online")
        val source = File(root, "song.mp3")
        // The server's song is a four-second tone made with ffmpeg.
        ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=4", source.path).start().waitFor()
        // config.json names the music category and music.json lists one song, Tune.
        File(root, "config.json").writeText("""{"time":60,"child":[{"packageName":"music","url":"music.json"}]}""")
        File(root, "music.json").writeText("""[{"id":"m1","title":"Tune","downloadUrl":"{server}/song.mp3"}]""")
        com.pribelio.AppStart.installProviders()
        // The server runs only for this block.
        com.pribelio.LocalServer(root).use().use {
            val data = com.pribelio.function.online.OnlineDataManager.getInstance()
            data.refresh()
            await { data.getEffects(com.pribelio.function.online.OnlineDataManager.MUSIC).isNotEmpty() }
            // the phone's decoder knows the song once it is on the device
            val target = org.robolectric.shadows.util.DataSource.toDataSource(data.getEffects(com.pribelio.function.online.OnlineDataManager.MUSIC)[0].path)
            // registerVideo returns the song's length; the same length is registered for the
            // downloaded path below.
            val length = com.pribelio.AppStart.registerVideo(source)
            // Both the metadata shadow and the player shadow are told the length of the file at
            // the effect's path, the path the song is downloaded to.
            org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(target, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, length.toString())
            ShadowMediaPlayer.addMediaInfo(target, ShadowMediaPlayer.MediaInfo(length.toInt(), 0))

            val editor = open(image("a.png", Color.RED), image("b.png", Color.GREEN))
            editor.tap("Music")
            // The first tap downloads; the toast shows when it is done.
            editor.tap("Tune")
            await(20) { ShadowToast.getTextOfLatestToast() == "Tune downloaded" }
            // the list shown again still opens the phone's songs from its Local tab
            editor.tap("Back")
            editor.tap("Music")
            editor.tap("Local")
            // Reads and removes the picker request so it does not stay queued.
            assertEquals(LocalMusicActivity::class.java.name, shadowOf(editor).nextStartedActivityForResult.intent.component!!.className)
            // Now that the song is on the device, a tap adds it.
            editor.tap("Tune")
            await { editor().overlayTrack.beans.isNotEmpty() }
            val clip = editor().overlayTrack.beans.single() as com.pribelio.function.editor.track.MusicClip
            // The clip's length matches the length registered above.
            assertEquals(length, clip.duration)

            editor.click(R.id.iv_play)
            // One second of looper time passes while playing.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
            // The clip's player plays in step with the preview and stops as soon as play is
            // pressed again.
            assertTrue(clip.player!!.isPlaying())
            editor.click(R.id.iv_play)
            assertFalse(clip.player!!.isPlaying())
        }
    }

    /**
     * Text styling: each of colour, background and opacity is one undo step, and Delete removes
     * the text and its view after the confirm.
     */
    @Test fun aTextIsStyledStepByStepEachUndoableAndDeletedAfterConfirm() {
        val editor = open(image("a.png", Color.RED))
        editor.tap("Text")
        val text = editor().overlayTrack.beans.single() as TextClip
        val view = editor.gesture().findView(text) as com.pribelio.ui.widget.EffectTextView
        // Typing in the preview view updates the clip's text2.
        view.setText("Hello")
        assertEquals("Hello", text.text2)

        editor.tap("Color")
        // Finds the swatch whose ColorView colour equals the value then checked on both the clip
        // and the view.
        val red = find(editor.window.decorView) { it is com.pribelio.ui.widget.ColorView && it.color == 0xFFF44336.toInt() }!!
        red.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(0xFFF44336.toInt(), text.textColor)
        assertEquals(0xFFF44336.toInt(), view.currentTextColor)
        // Undo returns the text to white.
        editor.click(R.id.iv_revert)
        assertEquals(Color.WHITE, text.textColor)

        editor.tap("Back")
        editor.tap("Align")
        // Align sets CENTER on its first tap.
        assertEquals(android.view.Gravity.CENTER, text.gravity)
        editor.tap("Background")
        // Background sets backgroundMode 1, and undo puts back 0.
        assertEquals(1, text.backgroundMode)
        editor.click(R.id.iv_revert)
        assertEquals(0, text.backgroundMode)

        // Opacity needs layout so the seek bar's width is known.
        editor.tap("Opacity")
        layout(editor)
        val bar = editor.findViewById<android.widget.SeekBar>(R.id.seekbar)
        // Drags from 95% to 50% of the bar's width.
        for ((action, x) in listOf(android.view.MotionEvent.ACTION_DOWN to bar.width * 0.95f, android.view.MotionEvent.ACTION_MOVE to bar.width * 0.5f,
                android.view.MotionEvent.ACTION_UP to bar.width * 0.5f)) {
            bar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, x, bar.height / 2f, 0))
        }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The drag gives an alpha in 30..70; the failure message shows the value.
        assertTrue("${text.alpha}", text.alpha in 30..70)
        editor.click(R.id.iv_revert)
        // Undo restores full opacity, 100.
        assertEquals(100, text.alpha)
        editor.tap("Back")

        editor.tap("Delete")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Delete asks first; after the positive button the clip and its preview view are gone.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(editor().overlayTrack.beans.isEmpty())
        assertEquals(null, editor.gesture().findView(text))
    }

    /**
     * A paid online font shows a crown, downloads, styles the text, and Save then opens
     * BillingActivity.
     */
    @Test fun aPremiumOnlineFontDownloadsStylesTheTextAndSaveThenAsksForPremium() {
        val root = tmp.newFolder("online")
        // the font file is a copy of a font this machine has
        File("/usr/share/fonts/truetype/dejavu/DejaVuSansMono.ttf").copyTo(File(root, "mono.ttf"))
        // Copies a system font file as the font to serve; the test needs that file on the machine.
        File(root, "config.json").writeText("""{"time":60,"child":[{"packageName":"font","url":"fonts.json"}]}""")
        // isPaid marks the font as paid, which shows the crown.
        File(root, "fonts.json").writeText("""[{"id":"f1","title":"Mono","downloadUrl":"{server}/mono.ttf","isPaid":true}]""")
        com.pribelio.AppStart.installProviders()
        com.pribelio.LocalServer(root).use().use {
            val data = com.pribelio.function.online.OnlineDataManager.getInstance()
            data.refresh()
            await { data.getEffects(com.pribelio.function.online.OnlineDataManager.FONT).isNotEmpty() }
            val editor = open(image("a.png", Color.RED))
            editor.tap("Text")
            val text = editor().overlayTrack.beans.single() as TextClip
            editor.tap("Font")
            // The font items are ItemHolders tagged with their OnlineEffect.
            val font = editor.bar().single { (it.tag as? com.pribelio.function.online.OnlineEffect)?.id == "f1" }
            assertEquals(View.VISIBLE, font.crownView!!.visibility)
            font.fontView!!.performClick()
            // Download and apply are asynchronous; effectName is empty until the font is on.
            await(20) { text.effectName.isNotEmpty() }
            assertEquals((font.tag as com.pribelio.function.online.OnlineEffect).fileName, text.effectName)
            // The font change counts as an edit.
            assertTrue(editor().hasChanges)

            // Saving with a paid item used opens BillingActivity.
            editor.click(R.id.save)
            assertEquals(BillingActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        }
    }

    /**
     * An online sticker pack downloads into a tab; opening it shows its stickers, and a tap adds
     * an animated StickerClip.
     */
    @Test fun anOnlineStickerPackDownloadsBecomesATabAndItsAnimatedStickersJoin() {
        val root = tmp.newFolder("online")
        // Builds a sticker pack package into the server folder.
        com.pribelio.SampleTheme.buildStickers(File(root, "pack.apk"))
        File(root, "config.json").writeText("""{"time":60,"child":[{"packageName":"sticker","url":"stickers.json"}]}""")
        // isAnimated and isNew are set on the listed pack.
        File(root, "stickers.json").writeText("""[{"id":"pack1","title":"Pack","downloadUrl":"{server}/pack.apk","isAnimated":true,"isNew":true}]""")
        com.pribelio.AppStart.installProviders()
        com.pribelio.LocalServer(root).use().use {
            val data = com.pribelio.function.online.OnlineDataManager.getInstance()
            data.refresh()
            await { data.getEffects(com.pribelio.function.online.OnlineDataManager.STICKER).isNotEmpty() }
            val editor = open(image("a.png", Color.RED))
            editor.tap("Sticker")
            val row = editor.findViewById<android.view.ViewGroup>(R.id.bottom_fun_layout)
            // The online pack is the last item in the sticker row.
            val pack = (row.getChildAt(row.childCount - 1).tag as com.pribelio.ui.ItemHolder)
            assertEquals(View.VISIBLE, pack.newFlagView!!.visibility)
            // The first click downloads the pack; the holder's tag becomes the pack's id when it
            // is done.
            pack.rootView!!.performClick()
            await(20) { pack.tag == "pack1" }
            // The second click opens the downloaded pack.
            pack.rootView!!.performClick()
            shadowOf(android.os.Looper.getMainLooper()).idle()
            val stickers = editor.findViewById<android.view.ViewGroup>(R.id.bottom_fun_second_layout)
            // The pack holds two stickers.
            assertEquals(2, stickers.childCount)
            stickers.getChildAt(0).performClick()
            shadowOf(android.os.Looper.getMainLooper()).idle()
            val sticker = editor().overlayTrack.beans.single() as com.pribelio.function.editor.track.StickerClip
            assertTrue(sticker.bitmap != null)
            // The sticker has a bitmap and is marked animated, as the pack was listed.
            assertTrue(sticker.animated)
        }
    }

    /**
     * A built-in sticker is added at the playhead, and a drag on the preview moves it as its own
     * undo step.
     */
    @Test fun aStickerFromAPackIsAddedAtThePlayheadAndMovesOnThePreviewAsOneStep() {
        val editor = open(image("a.png", Color.RED), image("b.png", Color.GREEN))
        editor.tap("Sticker")
        val row = editor.findViewById<android.view.ViewGroup>(R.id.bottom_fun_second_layout)
        // The built-in sticker row has three items.
        assertEquals(3, row.childCount)
        row.getChildAt(1).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val sticker = editor().overlayTrack.beans.single() as com.pribelio.function.editor.track.StickerClip
        // The second item adds the sticker at asset path sticker/emoji/2.png.
        assertEquals("sticker/emoji/2.png", sticker.text)
        assertTrue(sticker.bitmap != null)
        assertEquals(0L, sticker.timeRange.dstStartTime)

        // Laid out so the preview has its video rectangle and the sticker its bounds.
        layout(editor)
        val view = editor.gesture().findView(sticker)!!
        assertEquals(View.VISIBLE, view.visibility)
        val bounds = editor.gesture().boundsOf(sticker)
        val gesture = editor.gesture()
        // boundsOf is relative to the video rectangle, so its left and top are added to touch the
        // sticker's centre.
        val x = gesture.videoRect.left + bounds.centerX()
        val y = gesture.videoRect.top + bounds.centerY()
        // Down at the centre, then move and up 40 px to the right.
        for ((action, dx) in listOf(android.view.MotionEvent.ACTION_DOWN to 0f, android.view.MotionEvent.ACTION_MOVE to 40f, android.view.MotionEvent.ACTION_UP to 40f)) {
            gesture.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, x + dx, y, 0))
        }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The view moves by exactly the drag distance.
        assertEquals(40f, view.translationX)
        // The first undo undoes the move, the second the add.
        editor.click(R.id.iv_revert)
        assertEquals(0f, view.translationX)
        editor.click(R.id.iv_revert)
        assertTrue(editor().overlayTrack.beans.isEmpty())
    }

    /**
     * Save exports a real mp4 with the pictures and a theme, then opens the share screen; ffprobe
     * and ffmpeg check the file.
     */
    @Test fun saveExportsARealVideoWithItsPicturesAndThemeAndOpensTheShareScreen() {
        val out = tmp.newFolder("saved")
        // Exports go into the test's own folder, so the new file is the only one there.
        com.pribelio.utils.SaveDirSettings.path = out.path
        // The export pipeline is set up before Save.
        com.pribelio.function.export.ExportPipeline.init(app)
        val editor = open(image("a.png", Color.RED), image("b.png", Color.BLUE))
        editor().applyTheme(com.pribelio.SampleTheme.load(app, tmp.newFile("theme.apk")))
        // Earlier stat events are cleared, so the check at the end only sees this save.
        com.statagent.core.event.StatEvent.sent.clear()
        editor.click(R.id.save)
        val quality = ShadowDialog.getLatestDialog() as AlertDialog
        // Save shows a quality list; item 0 starts the export.
        shadowOf(quality).clickOnItem(0)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Up to 120 passes of waiting for the share screen; peek leaves the intent queued.
        await(120) { shadowOf(app).peekNextStartedActivity()?.component?.className == ShareActivity::class.java.name }
        val saved = out.listFiles()!!.single()
        assertTrue(saved.name.startsWith("VID_") && saved.name.endsWith(".mp4"))
        // ffprobe prints one line per stream type, then the duration last.
        val probe = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type:format=duration", "-of", "csv=p=0", saved.path)
            .start().inputStream.bufferedReader().readText()
        assertTrue(probe, probe.contains("video"))
        // The last non-blank line is the duration in seconds.
        val seconds = probe.lines().last { it.isNotBlank() }.toDouble()
        // Two pictures plus the theme give between 5 and 7 seconds.
        assertTrue("$seconds", seconds in 5.0..7.0)
        // the first second shows the red picture, not a black frame
        val frame = File(tmp.root, "frame.png")
        // Grabs the frame at 1 second into a PNG.
        ProcessBuilder("ffmpeg", "-v", "error", "-y", "-ss", "1", "-i", saved.path, "-frames:v", "1", frame.path).start().waitFor()
        // Reads the centre pixel of that frame.
        val pixel = java.io.FileInputStream(frame).use { android.graphics.BitmapFactory.decodeStream(it) }.let { it.getPixel(it.width / 2, it.height / 2) }
        // Red above 200 and blue under 60 means the red picture, not black or the blue one; the
        // message prints the pixel in hex.
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.blue(pixel) < 60)
        // the result handler reports the save
        assertTrue(com.statagent.core.event.StatEvent.sent.any { it.name == "save_video" && it.attributes["state"] == "success" })
    }

    /**
     * Back while exporting stops the export, keeps the clips and stays on the editor.
     */
    @Test fun backWhileSavingCancelsTheExportAndLeavesTheEditAsItWas() {
        val out = tmp.newFolder("saved")
        com.pribelio.utils.SaveDirSettings.path = out.path
        com.pribelio.function.export.ExportPipeline.init(app)
        val editor = open(image("a.png", Color.RED), image("b.png", Color.BLUE))
        editor.click(R.id.save)
        // Picks the first quality, as in the save test, to start the export.
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(0)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Cleared after the export starts, so only the cancel event is left for the check.
        com.statagent.core.event.StatEvent.sent.clear()
        // Back goes to the activity while the export runs.
        editor.onBackPressed()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The saving view is looked up by id, or by type if no view has that id; either way it is
        // hidden.
        assertEquals(View.GONE, editor.findViewById<View>(R.id.saving_view)?.visibility ?: find(editor.window.decorView) { it is com.pribelio.ui.widget.SavingVideoView }!!.visibility)
        // A real three-second sleep gives the background export time to notice the cancel, then
        // the looper runs two seconds of tasks.
        Thread.sleep(3000)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The share screen was never started.
        assertEquals(null, shadowOf(app).peekNextStartedActivity())
        assertTrue(out.listFiles()!!.isEmpty())
        // Exactly one save_video event, with state cancel.
        assertEquals("cancel", com.statagent.core.event.StatEvent.sent.single { it.name == "save_video" }.attributes["state"])
        // The two clips are still there.
        assertEquals(2, editor().getActiveBeans().size)
        assertFalse(editor.isFinishing)
    }

    /**
     * Format switches the ratio and between Frame and Crop.
     */
    @Test fun formatSwitchesFrameAndCropAndTheRatio() {
        val editor = open(image("a.png", Color.RED))
        editor.tap("Format")
        val gesture = editor.gesture()
        // 9:16 makes the video rectangle taller than it is wide.
        editor.tap("9:16")
        assertEquals(AspectRatio.RATIO_9_16, gesture.ratio)
        assertTrue(gesture.videoRect.height() > gesture.videoRect.width())
        editor.tap("Crop")
        // Crop sets ratioType 1 and Frame 0.
        assertEquals(1, gesture.ratioType)
        editor.tap("Frame")
        assertEquals(0, gesture.ratioType)
    }

    /**
     * Back closes at once with no edits, and asks first after one.
     */
    @Test fun backAsksFirstOnlyWhenThereAreEdits() {
        val plain = open(image("a.png", Color.RED))
        // With nothing changed, back finishes the activity straight away.
        plain.click(R.id.back)
        assertTrue(plain.isFinishing)

        val edited = open(image("b.png", Color.RED))
        edited.tap("Text")
        // After an added text, back shows a dialog and the activity stays.
        edited.click(R.id.back)
        assertFalse(edited.isFinishing)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The positive button closes the editor.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(edited.isFinishing)
    }
}
