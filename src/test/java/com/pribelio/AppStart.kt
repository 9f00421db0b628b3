package com.pribelio

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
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
 * on the device. A tap "ID#N" taps the Nth item of the list ID, "text:T" the item showing T, "back"
 * the back key; a dialog on top takes the taps.
 * -Dedit=FILE,FILE,... hands the picked images and videos to the editor after the splash, as the
 * album screen does, with -Dfun_type (default 0).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class AppStart {
    private val app = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<ActivityController<out Activity>>()
    private var step = 0
    private var lastToast: android.widget.Toast? = null

    @Test
    fun start() {
        File("target/screens").apply { deleteRecursively(); mkdirs() }
        System.getProperty("serve")?.let { LocalServer(File(it)).use() }
        installProviders()
        // the phone has WebView; -Dad_config is the ad framework's remote config (per unit id, its ad rules)
        shadowOf(app.packageManager).setSystemFeature(android.content.pm.PackageManager.FEATURE_WEBVIEW, true)
        // -Dlaunches=N: the app was started N times before on this phone
        repeat(Integer.getInteger("launches", 0)) { com.pribelio.prefs.AppTimeUtils.recordLaunch() }
        System.getProperty("ad_config")?.let {
            File(it).copyTo(File(app.filesDir, "remote_config.json"), true)
            com.ad.config.ConfigProvider.register()
        }
        System.getProperty("media")?.let { dir ->
            MediaStoreProvider.install(File(dir)) { file -> registerVideo(file) }
        }
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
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
        for (tap in System.getProperty("taps", "").split(",").map { it.trim() }.filter { it.isNotEmpty() }) {
            val name = tap.substringBefore("@").substringBefore("#")
            val wait = tap.substringAfter("@", "3").toLong()
            val top = stack.last().get()
            if (name == "back") {
                top.onBackPressed()
                pass(wait)
                show("back")
                continue
            }
            // a dialog on top takes the taps
            val root = org.robolectric.shadows.ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: top.window.decorView
            val id = top.resources.getIdentifier(name, "id", app.packageName)
            var view = if (id != 0) root.findViewById<View>(id) else null
            if (name.startsWith("text:")) view = findText(root, name.removePrefix("text:"))?.let { if (it.parent is android.widget.AdapterView<*>) it else it.parent as? View }
            tap.substringBefore("@").substringAfter("#", "").toIntOrNull()?.let { index -> view = (view as? ViewGroup)?.getChildAt(index) }
            if (view == null) {
                println("== no view '$name' on ${top.javaClass.simpleName}")
                continue
            }
            val list = view!!.parent as? android.widget.AdapterView<*>
            if (list != null) list.performItemClick(view, list.getPositionForView(view), 0) else view!!.performClick()
            pass(wait)
            show("tap $name")
        }
    }

    companion object {
        /**
         * Plays the phone's media decoder for a video: Robolectric's decoder knows nothing, so its
         * length and frames are read with ffmpeg and handed to the shadows.
         */
        fun registerVideo(file: File): Long {
            val probe = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", file.path)
                .redirectErrorStream(true).start()
            val millis = ((probe.inputStream.bufferedReader().readText().trim().toDoubleOrNull() ?: 0.0) * 1000).toLong()
            probe.waitFor()
            val source = org.robolectric.shadows.util.DataSource.toDataSource(file.path)
            org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, millis.toString())
            org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(source, org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(millis.toInt(), 0))
            if (!com.pribelio.utils.MediaTypeChecker.isVideo(file.path)) return millis
            for (second in 0..millis / 1000) {
                val png = File.createTempFile("frame", ".png")
                ProcessBuilder("ffmpeg", "-v", "error", "-y", "-ss", second.toString(), "-i", file.path, "-frames:v", "1", png.path).start().waitFor()
                val frame = java.io.FileInputStream(png).use { android.graphics.BitmapFactory.decodeStream(it) } ?: continue
                org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(source, second * 1_000_000, frame)
                png.delete()
            }
            return millis
        }

        /** Hands the picked [files] to the editor as the album screen does, and opens it. */
        fun openEditor(from: Activity, files: List<File>, funType: Int) {
            files.filter { com.pribelio.utils.MediaTypeChecker.isVideo(it.path) }.forEach { registerVideo(it) }
            val picked = ArrayList(files.map { file ->
                com.pribelio.ui.bean.ThumbnailBean().apply {
                    path = file.path
                    type = if (com.pribelio.utils.MediaTypeChecker.isVideo(file.path)) 4 else 0
                    if (type == 4) duration = com.pribelio.function.music.MediaUtils.getDurationMs(file.path)
                }
            })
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
            for (provider in info.providers.orEmpty()) {
                Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(android.content.ContentProvider::class.java), provider.authority)
            }
        }
    }

    private fun open(intent: Intent) {
        stack.lastOrNull()?.pause()?.stop()
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        stack.add(Robolectric.buildActivity(cls, intent).setup())
    }

    /** Lets [seconds] pass on the main looper, opening what the app starts and closing what it finishes. */
    private fun pass(seconds: Long) {
        repeat((seconds * 10).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
            follow()
        }
    }

    private fun follow() {
        while (true) {
            val next = shadowOf(app).nextStartedActivity ?: break
            val component = next.component
            if (component != null && component.packageName == app.packageName) {
                println("== started ${component.shortClassName}")
                open(next)
            } else if (next.action == "android.content.pm.action.REQUEST_PERMISSIONS") {
                answerPermissions()
            } else {
                println("== started outside the app: $next")
            }
        }
        for (finished in stack.filter { it.get().isFinishing }) {
            println("== finished ${finished.get().javaClass.simpleName}")
            val wasTop = finished === stack.last()
            stack.remove(finished)
            if (wasTop) finished.pause().stop().destroy() else finished.destroy()
            val done = shadowOf(finished.get())
            // a screen opened for a result hands it back to the one below, as Android does
            try {
                stack.lastOrNull()?.let { shadowOf(it.get()).receiveResult(finished.intent, done.resultCode, done.resultIntent) }
            } catch (e: RuntimeException) {
            }
            if (wasTop) stack.lastOrNull()?.restart()?.start()?.resume()
        }
    }

    private fun answerPermissions() {
        // the screen that asked, which an ad may cover by now
        val activity = stack.map { it.get() }.lastOrNull { shadowOf(it).lastRequestedPermission != null } ?: return
        val request = shadowOf(activity).lastRequestedPermission
        val answer = System.getProperty("permissions", "grant")
        println("== permission ${request.requestedPermissions.toList()}: $answer")
        val granted = answer == "grant"
        if (granted) shadowOf(app).grantPermissions(*request.requestedPermissions)
        else if (answer == "deny") request.requestedPermissions.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, true) }
        val results = IntArray(request.requestedPermissions.size) { if (granted) 0 else -1 }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
    }

    private fun show(what: String) {
        step++
        val top = stack.lastOrNull()?.get() ?: return println("== $what: no screen")
        val root = top.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 360, 640)
        val texts = ArrayList<String>()
        collect(root, texts)
        val png = File("target/screens/%02d.png".format(step))
        val bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $step $what: ${top.javaClass.simpleName} $texts -> $png")
        val toast = ShadowToast.getLatestToast()
        if (toast != null && toast !== lastToast) println("== toast: ${ShadowToast.getTextOfLatestToast()}")
        lastToast = toast
    }

    private fun findText(view: View, text: String): View? {
        if (view.isShown && view is TextView && view.text.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findText(view.getChildAt(i), text)?.let { return it }
        return null
    }

    private fun collect(view: View, texts: MutableList<String>) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotEmpty()) texts.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), texts)
    }
}
