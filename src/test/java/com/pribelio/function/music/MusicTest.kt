/*
 * Tests SongInfo against a real audio file, and MusicPlayer's listener callbacks against
 * Robolectric's ShadowMediaPlayer. The first test needs an ffmpeg binary on the host to write a
 * three-second tone; AppStart.registerVideo returns the length the later checks compare against.
 * The second test drives the main looper by hand, so callbacks arrive only when it is idled. It
 * collects events into a list, first for a one-second song and then for one scheduled to fail.
 */
package com.pribelio.function.music

import android.os.Looper
import com.pribelio.AppStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MusicTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun aSongIsReadFromARealFileAndAnUnplayableOneIsRefused() {
        val tone = File(tmp.root, "my.tone.mp3")
        // waitFor blocks until ffmpeg exits; its exit code is not checked.
        ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=3", tone.path).start().waitFor()
        val length = AppStart.registerVideo(tone)
        val info = SongInfo.createFromFile(tone.path)!!
        // For "my.tone.mp3", the title is expected to be "My": the part of the name before its
        // first dot, capitalised.
        assertEquals("My", info.title)
        assertEquals(length, info.duration)
        // A length a little over the 3 s tone, up to 3200 ms, is accepted.
        assertTrue(info.duration in 3000..3200)
        // The duration text is expected as mm:ss.
        assertEquals("00:03", info.durationText)
        // An empty file is expected to yield null rather than a SongInfo.
        assertNull(SongInfo.createFromFile(tmp.newFile("empty.mp3").path))
    }

    @Test fun thePlayerReportsPreparedThenProgressThenCompletion() {
        val path = tmp.newFile("song.mp3").path
        // Registers a 1000 ms duration with no preparation delay for this path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(1000, 0))
        val events = ArrayList<String>()
        val player = MusicPlayer(object : MusicPlayer.PlayerListener {
            override fun onPrepared() { events.add("prepared") }
            override fun onCompletion() { events.add("completion") }
            override fun onError(error: String) { events.add("error") }
            // Repeated progress ticks are folded into one entry, so the event list stays
            // comparable however many ticks fire.
            override fun onProgress(position: Int) { if (events.last() != "progress") events.add("progress") }
        })
        player.load(path)
        // Idles first so that onPrepared is delivered before start is called.
        shadowOf(Looper.getMainLooper()).idle()
        player.start()
        // Advancing 1500 ms runs past the song's 1000 ms end, so completion must have fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(listOf("prepared", "progress", "completion"), events.take(3))

        // an error mid-song is reported once and ends the progress ticks
        val broken = tmp.newFile("broken.mp3").path
        // A 3000 ms song gets an error scheduled 500 ms in, with codes 1 and 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(broken), ShadowMediaPlayer.MediaInfo(3000, 0).apply { scheduleErrorAtOffset(500, 1, 0) })
        events.clear()
        player.load(broken)
        shadowOf(Looper.getMainLooper()).idle()
        player.start()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        // The exact list shows there is no completion and no progress tick after the error.
        assertEquals(listOf("prepared", "progress", "error"), events)
    }
}
