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
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * Starts the app as Android would, with Robolectric as the host (not a test: README's start
 * command runs it). It opens the launcher activity of the manifest, lets time pass, follows every
 * activity the app starts, taps the views named in -Dtaps=id1,id2,... (an id may be followed by
 * "@seconds" to wait that long after the tap, default 3), and after each step prints the screen in
 * front, its texts, and saves target/screens/NN.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class AppStart {
    private val app = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<ActivityController<out Activity>>()
    private var step = 0

    @Test
    fun start() {
        File("target/screens").apply { deleteRecursively(); mkdirs() }
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val launcher = app.packageManager.queryIntentActivities(launch, 0).first().activityInfo.name
        open(Intent(launch).setClassName(app, launcher))
        show("start")
        pass(3)
        show("after the splash")
        for (tap in System.getProperty("taps", "").split(",").map { it.trim() }.filter { it.isNotEmpty() }) {
            val name = tap.substringBefore("@")
            val wait = tap.substringAfter("@", "3").toLong()
            val top = stack.last().get()
            val id = top.resources.getIdentifier(name, "id", app.packageName)
            val view = if (id != 0) top.findViewById<View>(id) else null
            if (view == null) {
                println("== no view '$name' on ${top.javaClass.simpleName}")
                continue
            }
            view.performClick()
            pass(wait)
            show("tap $name")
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
            } else {
                println("== started outside the app: $next")
            }
        }
        for (finished in stack.filter { it.get().isFinishing }) {
            println("== finished ${finished.get().javaClass.simpleName}")
            val wasTop = finished === stack.last()
            stack.remove(finished)
            if (wasTop) finished.pause().stop().destroy() else finished.destroy()
            if (wasTop) stack.lastOrNull()?.restart()?.start()?.resume()
        }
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
    }

    private fun collect(view: View, texts: MutableList<String>) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotEmpty()) texts.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), texts)
    }
}
