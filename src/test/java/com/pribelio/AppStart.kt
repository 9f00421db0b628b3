package com.pribelio

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * Starts the app as Android would, with Robolectric as the host (not a test: README's start
 * command runs it). It opens the launcher activity of the manifest, lets time pass, follows every
 * activity the app starts, taps the views named in -Dtaps=id1,id2,... (an id may be followed by
 * "@seconds" to wait that long after the tap, default 3), and after each step prints the screen in
 * front, its texts, and saves target/screens/NN.png.
 *
 * It also plays the user and the phone where the app asks them: a permission request is answered
 * as -Dpermissions says (grant, the default; deny; never: denied for good), and -Dserve=DIR starts
 * the online server on 127.0.0.1 with the files of DIR (see LocalServer) and points the app at it.
 * -Dmedia=DIR plays the phone's media store: its images, videos and songs are what the app finds
 * on the device. A tap "ID#N" taps the Nth item of the list ID, "text:T" the item or button showing
 * T, "back" the back key, "type:ID=TEXT" types TEXT into the field ID (the focused one when ID is
 * left out), "long:ID" (or "long:ID#N")
 * presses long, "drag:ID#N>M" drags the Nth item of the list ID onto the Mth and "drag:ID,dx,dy"
 * drags the view ID by dx, dy pixels; a dialog on top takes the taps. The phone's decoder reads any
 * video's or song's length and frames from its file (see PhoneDecoder).
 * -Dedit=FILE,FILE,... hands the picked images and videos to the editor after the splash, as the
 * album screen does, with -Dfun_type (default 0).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = [AppStart.PhoneBack::class, AppStart.PhoneDecoder::class, AppStart.PhoneFiles::class])
class AppStart {
    private val app = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<ActivityController<out Activity>>()
    private var step = 0
    private var lastToast: android.widget.Toast? = null

    @Test
    fun start() {
        // Screens from the last run are removed, and numbering starts again at 01.
        File("target/screens").apply { deleteRecursively(); mkdirs() }
        // The server starts before the app opens, so the app's first requests can reach it.
        System.getProperty("serve")?.let { LocalServer(File(it)).use() }
        installProviders()
        // the phone has WebView; -Dad_config is the ad framework's remote config (per unit id, its ad rules)
        shadowOf(app.packageManager).setSystemFeature(android.content.pm.PackageManager.FEATURE_WEBVIEW, true)
        // -Dlaunches=N: the app was started N times before on this phone
        repeat(Integer.getInteger("launches", 0)) { com.pribelio.prefs.AppTimeUtils.recordLaunch() }
        // register() reads the copied file, so it has to come after the copy.
        System.getProperty("ad_config")?.let {
            File(it).copyTo(File(app.filesDir, "remote_config.json"), true)
            com.ad.config.ConfigProvider.register()
        }
        System.getProperty("media")?.let { dir ->
            MediaStoreProvider.install(File(dir)) { file -> registerVideo(file) }
        }
        // the phone's player knows every song and video on it, downloaded ones too
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider { source ->
            org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(probeMillis(File(source.toString())).toInt(), 0)
        }
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // The launcher is taken from the manifest as a phone would; first() throws when none is
        // declared.
        val launcher = app.packageManager.queryIntentActivities(launch, 0).first().activityInfo.name
        open(Intent(launch).setClassName(app, launcher))
        show("start")
        pass(3)
        show("after the splash")
        System.getProperty("edit")?.let { files ->
            openEditor(stack.last().get(), files.split(",").map { File(it.trim()) }, Integer.getInteger("fun_type", 0))
            pass(3)
            show("editor")
        }
        val taps = ArrayList<String>()
        // Empty tokens, such as those from a trailing comma, are dropped.
        for (token in System.getProperty("taps", "").split(",").map { it.trim() }.filter { it.isNotEmpty() }) {
            // "drag:ID,dx,dy" holds two commas of its own
            val last = taps.lastOrNull()
            // A drag without "#" that has fewer than two commas still lacks dx and dy, so the next
            // token joins it; "drag:ID#N>M" is never joined.
            if (last != null && last.startsWith("drag:") && !last.contains("#") && last.count { it == ',' } < 2) taps[taps.size - 1] = "$last,$token"
            else taps.add(token)
        }
        for (tap in taps) {
            val action = tap.substringBefore("@")
            // With no "@", the wait is 3 seconds.
            val wait = tap.substringAfter("@", "3").toLong()
            val top = stack.last().get()
            // a dialog on top takes the taps
            val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
            // While a dialog is showing, views are looked up in the dialog only.
            val root = dialog?.window?.decorView ?: top.window.decorView
            if (action == "back") {
                // the key goes to the window in front, as a phone delivers it
                val window: android.view.Window.Callback = dialog ?: top
                window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
                window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
                pass(wait)
                show("back")
                continue
            }
            val verb = listOf("type:", "long:", "drag:").firstOrNull { action.startsWith(it) }
            // The target is what comes before any "=", ">" or ","; for "type:=TEXT" it is empty.
            val target = action.removePrefix(verb ?: "").substringBefore("=").substringBefore(">").substringBefore(",")
            // "type:=TEXT" types into the field that has the focus, or else the first one
            val view = find(root, target) ?: if (verb == "type:" && target.isEmpty()) root.findFocus() ?: first(root) { it is android.widget.EditText } else null
            if (view == null) {
                // A view that is not found is reported and skipped, and the run goes on with the
                // next tap.
                println("== no view '$target' on ${top.javaClass.simpleName}")
                continue
            }
            when (verb) {
                "type:" -> (view as TextView).text = action.substringAfter("=")
                "long:" -> view.performLongClick()
                "drag:" -> if (action.contains(">")) {
                    // the finger goes to the far side of the item it is dropped on, past the point where the list swaps them
                    find(root, target.substringBefore("#") + "#" + action.substringAfter(">"))?.let { onto ->
                        val (x0, y0) = view.centerInWindow()
                        val (x, y) = onto.centerInWindow()
                        // The finger ends 0.45 of the target's size past its centre in the
                        // direction of travel; on an axis with no travel the sign is 0.
                        drag(root, view, x + Math.signum(x - x0) * onto.width * 0.45f to y + Math.signum(y - y0) * onto.height * 0.45f, true)
                    }
                } else {
                    // The two numbers after the id are dx and dy in pixels; with fewer than two,
                    // the destructuring throws.
                    val (dx, dy) = action.split(",").drop(1).map { it.toFloat() }
                    drag(root, view, view.centerInWindow().let { (x, y) -> x + dx to y + dy }, false)
                }
                else -> {
                    // A list item is clicked through its list so that the item listener fires; any
                    // other view gets a plain click.
                    val list = view.parent as? android.widget.AdapterView<*>
                    if (list != null) list.performItemClick(view, list.getPositionForView(view), 0) else view.performClick()
                }
            }
            pass(wait)
            show("${verb ?: "tap "}$target")
        }
    }

    /** The view named by [spec]: an id, "ID#N" (the Nth item of the list ID) or "text:T" (the item or button showing T). */
    private fun find(root: View, spec: String): View? {
        // The TextView itself is used when it is a list item or clickable; otherwise its parent is
        // taken as the button holding it.
        if (spec.startsWith("text:")) return findText(root, spec.removePrefix("text:"))?.let {
            if (it.parent is android.widget.AdapterView<*> || it.isClickable) it else it.parent as? View
        }
        // An unknown id gives 0, and then no view.
        val id = root.resources.getIdentifier(spec.substringBefore("#"), "id", app.packageName)
        val view = if (id != 0) root.findViewById<View>(id) else null
        // Without "#N" the view itself is returned; with it, the Nth child, which is null for a
        // view that is not a group or an index out of range.
        val index = spec.substringAfter("#", "").toIntOrNull() ?: return view
        return (view as? ViewGroup)?.getChildAt(index)
    }

    private fun View.centerInWindow(): Pair<Float, Float> {
        val at = IntArray(2).also { getLocationInWindow(it) }
        return at[0] + width / 2f to at[1] + height / 2f
    }

    /** A finger on [view], held for a long press when [hold], moved in steps to [to] and lifted. */
    private fun drag(root: View, view: View, to: Pair<Float, Float>, hold: Boolean) {
        val (x0, y0) = view.centerInWindow()
        // Every event of one gesture shares this down time, as a real gesture does.
        val down = android.os.SystemClock.uptimeMillis()
        fun touch(action: Int, x: Float, y: Float) {
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), action, x, y, 0))
            // 50 ms pass after each event, so handlers and animations run in between.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        touch(android.view.MotionEvent.ACTION_DOWN, x0, y0)
        // The finger is held 100 ms past the long-press timeout, so the long press fires before it
        // moves.
        if (hold) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(android.view.ViewConfiguration.getLongPressTimeout() + 100L))
        // it rests a moment where it ends, as a finger does, so the list can catch up with it
        for (i in 1..12) touch(android.view.MotionEvent.ACTION_MOVE, x0 + (to.first - x0) * minOf(i, 10) / 10, y0 + (to.second - y0) * minOf(i, 10) / 10)
        touch(android.view.MotionEvent.ACTION_UP, to.first, to.second)
    }

    companion object {
        /**
         * Plays the phone's media decoder for a video: Robolectric's decoder knows nothing, so its
         * length and frames are read with ffmpeg and handed to the shadows.
         */
        fun registerVideo(file: File): Long {
            // The retriever and the player get the same length, so either one reports it.
            val millis = probeMillis(file)
            val source = org.robolectric.shadows.util.DataSource.toDataSource(file.path)
            org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, millis.toString())
            org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(source, org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(millis.toInt(), 0))
            return millis
        }

        /** The length of the video or song [file] in ms, read with ffprobe; 0 when it is none. */
        fun probeMillis(file: File): Long {
            // ffprobe prints only the duration in seconds, so 12.5 becomes 12,500 ms; an error
            // message is merged into the output, fails to parse, and gives 0.
            val probe = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", file.path)
                .redirectErrorStream(true).start()
            // The output is read before waitFor, so a full pipe does not hold the process up.
            val millis = ((probe.inputStream.bufferedReader().readText().trim().toDoubleOrNull() ?: 0.0) * 1000).toLong()
            probe.waitFor()
            return millis
        }

        /** Hands the picked [files] to the editor as the album screen does, and opens it. */
        fun openEditor(from: Activity, files: List<File>, funType: Int) {
            // Videos are registered with the decoder and the player before their durations are
            // read below.
            files.filter { com.pribelio.utils.MediaTypeChecker.isVideo(it.path) }.forEach { registerVideo(it) }
            val picked = ArrayList(files.map { file ->
                com.pribelio.ui.bean.ThumbnailBean().apply {
                    path = file.path
                    // The shown code marks a video with 4 and anything else with 0.
                    type = if (com.pribelio.utils.MediaTypeChecker.isVideo(file.path)) 4 else 0
                    if (type == 4) duration = com.pribelio.function.music.MediaUtils.getDurationMs(file.path)
                }
            })
            // The editor takes the list by this key, and nanoTime keeps the keys of separate calls
            // apart.
            val key = "picked_" + System.nanoTime()
            com.pribelio.function.TimedCache.put(key, picked, 60_000)
            com.pribelio.ui.VideoEditorActivity.start(from, key, funType)
        }

        /**
         * Creates the content providers of the manifest, as Android does when the app starts, and
         * lets okdownload start afresh, as in a new process.
         */
        fun installProviders() {
            com.liulishuo.okdownload.OkDownload::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
            val app = RuntimeEnvironment.getApplication()
            val info = app.packageManager.getPackageInfo(app.packageName, android.content.pm.PackageManager.GET_PROVIDERS)
            // A manifest without providers gives null, hence orEmpty.
            for (provider in info.providers.orEmpty()) {
                Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(android.content.ContentProvider::class.java), provider.authority)
            }
        }
    }

    private fun open(intent: Intent) {
        // The screen below is paused and stopped, not destroyed, so it can resume when the new one
        // finishes.
        stack.lastOrNull()?.pause()?.stop()
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        stack.add(Robolectric.buildActivity(cls, intent).setup())
    }

    /** Lets [seconds] pass on the main looper, opening what the app starts and closing what it finishes. */
    private fun pass(seconds: Long) {
        // Each 100 ms step runs the main looper, waits 20 ms of real time for other threads, then
        // follows what was started: 3 s is 30 steps.
        repeat((seconds * 10).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
            follow()
        }
    }

    private fun follow() {
        while (true) {
            // Takes every activity started since the last check, in order, until none is left.
            val next = shadowOf(app).nextStartedActivity ?: break
            val component = next.component
            if (component != null && component.packageName == app.packageName) {
                println("== started ${component.shortClassName}")
                open(next)
            } else if (next.action == "android.content.pm.action.REQUEST_PERMISSIONS") {
                answerPermissions(next)
            } else {
                println("== started outside the app: $next")
            }
        }
        // filter works on a copy, so removing from stack inside the loop is allowed.
        for (finished in stack.filter { it.get().isFinishing }) {
            println("== finished ${finished.get().javaClass.simpleName}")
            val wasTop = finished === stack.last()
            stack.remove(finished)
            // Only the top screen was resumed, so only it is paused and stopped before it is
            // destroyed.
            if (wasTop) finished.pause().stop().destroy() else finished.destroy()
            val done = shadowOf(finished.get())
            // a screen opened for a result hands it back to the one below, as Android does
            try {
                // Any RuntimeException from handing the result back is ignored, so the run goes
                // on.
                stack.lastOrNull()?.let { shadowOf(it.get()).receiveResult(finished.intent, done.resultCode, done.resultIntent) }
            } catch (e: RuntimeException) {
            }
            // The screen now on top is brought back to the front.
            if (wasTop) stack.lastOrNull()?.restart()?.start()?.resume()
        }
    }

    /** Answers the system's permission screen [asked] with the user's choice, back to the screen that asked, as its result. */
    private fun answerPermissions(asked: Intent) {
        // the screen that asked, which an ad may cover by now
        val activity = stack.map { it.get() }.lastOrNull { shadowOf(it).lastRequestedPermission != null } ?: return
        val request = shadowOf(activity).lastRequestedPermission
        val answer = System.getProperty("permissions", "grant")
        println("== permission ${request.requestedPermissions.toList()}: $answer")
        val granted = answer == "grant"
        // grant grants them all; deny marks each as worth a rationale, so the app may ask again;
        // never sets neither, which reads as denied for good.
        if (granted) shadowOf(app).grantPermissions(*request.requestedPermissions)
        else if (answer == "deny") request.requestedPermissions.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, true) }
        // 0 and -1 are PackageManager's granted and denied values.
        val results = IntArray(request.requestedPermissions.size) { if (granted) 0 else -1 }
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
    }

    /** The system's answer to the back key: it asks the activity to finish, through its own finish(). */
    @Implements(Activity::class)
    class PhoneBack : org.robolectric.shadows.ShadowActivity() {
        @RealObject private lateinit var activity: Activity

        @Implementation
        override fun onBackPressed() = activity.finish()
    }

    /** The files behind the descriptors the app opens, so the decoder can read them. */
    @Implements(android.os.ParcelFileDescriptor::class)
    class PhoneFiles : org.robolectric.shadows.ShadowParcelFileDescriptor() {
        /**
         * Each descriptor handed out is remembered with its file, so that PhoneDecoder can map it
         * back.
         */
        @Implementation
        override fun getFileDescriptor(): java.io.FileDescriptor = super.getFileDescriptor().also { files[it] = field("origFile") as File? }

        /**
         * A descriptor opened to read is closed first; the host's descriptor bookkeeping after it
         * needs access the JVM refuses, and is left out. Any other close (okdownload's writes) is
         * left as Robolectric's own shadow does it, refusal included.
         */
        @Implementation
        override fun close() {
            try {
                super.close()
            } catch (e: java.lang.reflect.InaccessibleObjectException) {
                // Masking with MODE_READ_WRITE keeps only the access bits; only a descriptor
                // opened to read swallows the refusal.
                if (field("origMode") as Int and android.os.ParcelFileDescriptor.MODE_READ_WRITE != android.os.ParcelFileDescriptor.MODE_READ_ONLY) throw e
            }
        }

        private fun field(name: String) = org.robolectric.shadows.ShadowParcelFileDescriptor::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this)

        companion object {
            // With weak keys, an entry goes once its descriptor is no longer referenced.
            val files: MutableMap<java.io.FileDescriptor, File?> = java.util.Collections.synchronizedMap(java.util.WeakHashMap())
        }
    }

    /** The phone's media decoder: a video's or song's length and its frame at any time, read from its file with ffprobe and ffmpeg. */
    @Implements(android.media.MediaMetadataRetriever::class)
    class PhoneDecoder : org.robolectric.shadows.ShadowMediaMetadataRetriever() {
        private var file: File? = null

        @Implementation
        override fun setDataSource(path: String) {
            file = File(path)
            super.setDataSource(path)
        }

        @Implementation
        override fun setDataSource(fd: java.io.FileDescriptor, offset: Long, length: Long) {
            // Null when the descriptor did not pass through PhoneFiles; then only Robolectric's
            // registered data answers.
            file = PhoneFiles.files[fd]
            super.setDataSource(fd, offset, length)
        }

        /**
         * Values registered with Robolectric win; only a missing duration is probed, and a result
         * of 0 ms stays null.
         */
        @Implementation
        override fun extractMetadata(keyCode: Int): String? = super.extractMetadata(keyCode)
            ?: file?.takeIf { keyCode == android.media.MediaMetadataRetriever.METADATA_KEY_DURATION }?.let { probeMillis(it).takeIf { ms -> ms > 0 }?.toString() }

        @Implementation
        override fun getFrameAtTime(timeUs: Long, option: Int): Bitmap? = super.getFrameAtTime(timeUs, option) ?: file?.let { video ->
            val png = File.createTempFile("frame", ".png")
            // -ss takes seconds, so 2,500,000 µs becomes 2.5; a negative time is raised to 0. -y
            // overwrites the empty temp file.
            ProcessBuilder("ffmpeg", "-v", "error", "-y", "-ss", (maxOf(timeUs, 0) / 1e6).toString(), "-i", video.path, "-frames:v", "1", png.path).start().waitFor()
            // The result is null when ffmpeg wrote no frame, and the temp file is deleted either
            // way.
            java.io.FileInputStream(png).use { android.graphics.BitmapFactory.decodeStream(it) }.also { png.delete() }
        }
    }

    private fun show(what: String) {
        step++
        val top = stack.lastOrNull()?.get() ?: return println("== $what: no screen")
        val root = top.window.decorView
        // 360×640 px is the w360dp-h640dp screen at mdpi, where 1 dp is 1 px.
        root.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 360, 640)
        val texts = ArrayList<String>()
        collect(root, texts)
        val png = File("target/screens/%02d.png".format(step))
        val bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        // a dialog in front is drawn over the screen, centred, and its texts follow the screen's
        org.robolectric.shadows.ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { dialog ->
            dialog.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST))
            dialog.layout(0, 0, dialog.measuredWidth, dialog.measuredHeight)
            canvas.translate((360 - dialog.measuredWidth) / 2f, (640 - dialog.measuredHeight) / 2f)
            dialog.draw(canvas)
            texts.add("|")
            collect(dialog, texts)
        }
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $step $what: ${top.javaClass.simpleName} $texts -> $png")
        val toast = ShadowToast.getLatestToast()
        // A toast is printed once, when it differs from the last one seen.
        if (toast != null && toast !== lastToast) println("== toast: ${ShadowToast.getTextOfLatestToast()}")
        lastToast = toast
    }

    private fun findText(view: View, text: String): View? = first(view) { it is TextView && it.text.toString() == text }

    private fun first(view: View, match: (View) -> Boolean): View? {
        // A hidden view never matches, since isShown is false under a hidden parent too; the
        // search is depth-first and the first match wins.
        if (view.isShown && match(view)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) first(view.getChildAt(i), match)?.let { return it }
        return null
    }

    private fun collect(view: View, texts: MutableList<String>) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotEmpty()) texts.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), texts)
    }
}
