/*
 * Tests OnlineDataManager and OnlineDataSource against a LocalServer serving a temp folder. Before
 * each test, serve writes a config naming two child catalogues, a tutorial list, a theme list and
 * a 300,000-byte video file. Recorder logs DownloadListener calls, folding repeated progress
 * events, and tests poll with await until a terminal event arrives. The tests cover catalogue
 * refresh and reuse, two callers downloading one file, a missing file, cancellation with retry,
 * and downloading a catalogue entry to its own path.
 */
package com.pribelio.function.online

import com.pribelio.AppStart
import com.pribelio.LocalServer
import com.pribelio.await
import com.pribelio.function.AppConstants
import com.pribelio.function.download.DownloadInfo
import com.pribelio.function.download.DownloadListener
import com.pribelio.function.download.DownloadManager
import com.pribelio.function.guide.GuideTutorials
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OnlineDataTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var server: LocalServer
    /**
     * The manager is a singleton, so its listeners and catalogue carry over between tests.
     */
    private val manager = OnlineDataManager.getInstance()

    @Before fun serve() {
        AppStart.installProviders()
        val root = tmp.newFolder("server")
        // The children are named by packageName; "tutorial" is expected below as the tutorials'
        // folder under AppConstants.dataDir.
        File(root, "config.json").writeText("""{"version":"1","time":60,"child":[{"packageName":"tutorial","url":"tutorial.json"},{"packageName":"theme","url":"{server}/themes.json"}]}""")
        File(root, "tutorial.json").writeText("""[{"effectId":"201","title":"Cut it","downloadUrl":"{server}/trim.mp4","width":320,"height":240},{"effectId":"301","downloadUrl":"{server}/x.mp4"}]""")
        File(root, "themes.json").writeText("""[{"id":"t1","title":"Sunny","downloadUrl":"{server}/t1.apk","isPaid":true}]""")
        File(root, "trim.mp4").writeBytes(ByteArray(300_000) { it.toByte() })
        server = LocalServer(root)
    }

    /**
     * Closes the server after every test.
     */
    @After fun stop() = server.close()

    private class Recorder : DownloadListener {
        val events = ArrayList<String>()
        override fun onStart() { events.add("start") }
        override fun onConnected(length: Long) { events.add("connected $length") }
        override fun onProgress(currentBytes: Long, totalBytes: Long) { if (events.last() != "progress") events.add("progress") }
        override fun onCanceled(info: DownloadInfo) { events.add("canceled") }
        override fun onError(e: Exception) { events.add("error") }
        override fun onCompleted(info: DownloadInfo) { events.add("completed") }
        // True once any of completed, error or canceled has been recorded.
        val ended get() = events.any { it == "completed" || it == "error" || it == "canceled" }
    }

    @Test fun refreshFetchesTheCatalogueAndTellsTheListeners() {
        var loaded = 0
        manager.addListener(object : OnlineDataManager.Listener { override fun onLoaded() { loaded++ } })
        manager.refresh()
        // The sleep and idle give a refresh time to finish, so a zero count means no fetch
        // happened. server.use has not yet been called.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("no fetch without a server", 0, loaded)
        GuideTutorials.register()
        // Only after GuideTutorials.register and server.use does a refresh reach the listener.
        server.use()
        manager.refresh()
        await { loaded == 1 }
        assertEquals(listOf("201", "301"), manager.localTutorialList.map { it.effectId })
        assertEquals(File(AppConstants.dataDir, "tutorial").path, manager.localTutorialList[0].dir)
        val theme = manager.localThemeBeanList.single()
        assertEquals("Sunny", theme.title)
        assertTrue(theme.isPaid)
        // the guides put the server's entries first, filled from the defaults
        val guides = GuideTutorials.getGuideList()
        // The server's entries 201 and 301 come first, followed by the remaining default ids in
        // this order.
        assertEquals(listOf("201", "301", "206", "207", "202", "203", "204", "205"), guides.map { it.effectId })
        assertEquals("Cut it", guides[0].title)
        // still fresh: no second fetch; the kept catalogue is read back by loadData
        manager.refresh()
        manager.loadData()
        await { loaded == 2 }
        assertEquals(2, manager.localTutorialList.size)
    }

    @Test fun downloadsReportProgressAndEveryCallerHearsTheEnd() {
        val dir = tmp.newFolder("d").path
        val url = server.url + "/trim.mp4"
        val first = Recorder()
        val second = Recorder()
        // Both requests target the same file back to back. Both listeners must reach an end, and
        // the second must also hear completed.
        OnlineDataSource.download(url, "a.mp4", dir, first)
        OnlineDataSource.download(url, "a.mp4", dir, second)
        await { first.ended && second.ended }
        assertEquals("start", first.events.first())
        assertTrue(first.events.any { it.startsWith("connected") })
        assertEquals("completed", first.events.last())
        assertTrue("completed" in second.events)
        assertEquals(300_000L, File(dir, "a.mp4").length())
        // a file already there completes at once
        val again = Recorder()
        // No await: for a file already on disk, completion is reported synchronously, with no
        // start or connected event.
        OnlineDataSource.download(url, "a.mp4", dir, again)
        assertEquals(listOf("completed"), again.events)
    }

    @Test fun aFailedOrCancelledDownloadCanBeTriedAgain() {
        val dir = tmp.newFolder("e").path
        val missing = Recorder()
        // A missing server path must end in error and leave no file behind.
        OnlineDataSource.download(server.url + "/none.mp4", "n.mp4", dir, missing)
        await { missing.ended }
        assertEquals("error", missing.events.last())
        assertFalse(File(dir, "n.mp4").exists())

        val url = server.url + "/trim.mp4"
        val cancelled = Recorder()
        OnlineDataSource.download(url, "c.mp4", dir, cancelled)
        // cancelAll is called straight after the start; the listener must still get canceled.
        DownloadManager.getInstance().cancelAll()
        await { cancelled.ended }
        assertTrue("canceled" in cancelled.events)
        // The file is deleted so the retry really downloads, because an existing file completes at
        // once.
        File(dir, "c.mp4").delete()
        val retry = Recorder()
        OnlineDataSource.download(url, "c.mp4", dir, retry)
        await { retry.ended }
        assertEquals("completed", retry.events.last())
    }

    @Test fun aCatalogueItemDownloadsToItsPathWithPercentages() {
        // The entry's URL and folder are set; effect.path is then expected to name the downloaded
        // file.
        val effect = OnlineEffect().apply { downloadUrl = server.url + "/trim.mp4"; dir = tmp.newFolder("f").path }
        val events = ArrayList<String>()
        OnlineDataSource.download(effect, object : OnlineDataSource.DownloadCallback {
            override fun onStart() { events.add("start") }
            override fun onProgress(progress: Int) { events.add("p$progress") }
            override fun onSuccess() { events.add("success") }
            override fun onError() { events.add("error") }
        })
        await { "success" in events || "error" in events }
        assertEquals("start", events.first())
        assertEquals("success", events.last())
        assertEquals(300_000L, File(effect.path).length())
    }
}
