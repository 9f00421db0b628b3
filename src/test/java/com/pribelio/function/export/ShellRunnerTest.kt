/*
 * Runs real shell commands through ShellRunner. It checks exit codes, captured stdout and stderr,
 * and that a child writing far more than a pipe buffer to stderr still finishes with all of it. It
 * also checks that MediaFiles builds timestamped video names inside the folder set in
 * SaveDirSettings, with a dot-prefixed variant when its last argument is true.
 */
package com.pribelio.function.export

import com.pribelio.utils.MediaFiles
import com.pribelio.utils.SaveDirSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ShellRunnerTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun exitCodesAndOutputsComeBackAndATalkativeChildDoesNotHang() {
        // The captured stdout and stderr compare without trailing newlines: "out" and "err".
        val ok = ShellRunner.CommandBuilder.create("sh").addArgs(listOf("-c", "echo out; echo err 1>&2")).exec(true)
        assertEquals(0, ok.exitCode)
        assertEquals("out", ok.successMessage)
        assertEquals("err", ok.errorMessage)
        assertEquals(3, ShellRunner.CommandBuilder.create("sh").addArgs(listOf("-c", "exit 3")).exec(true).exitCode)
        // sh with no arguments under exec(false), and a null command, give the distinct codes -2
        // and -1.
        assertEquals(-2, ShellRunner.CommandBuilder.create("sh").exec(false).exitCode)
        assertEquals(-1, ShellRunner.runCommand(null, false).exitCode)
        // a megabyte on stderr fills any pipe: the run must still end with all of it
        val loud = ShellRunner.CommandBuilder.create("sh").addArgs(listOf("-c", "head -c 1000000 /dev/zero | tr '\\0' x 1>&2")).exec(true)
        assertEquals(0, loud.exitCode)
        assertEquals(1_000_000, loud.errorMessage!!.length)
    }

    @Test fun savedVideosAreNamedByTheirTimeInTheSaveFolder() {
        // The save folder points at a subfolder of the temp dir, and the returned file must sit
        // directly inside it.
        SaveDirSettings.path = tmp.root.path + "/out"
        val first = MediaFiles.getOutputFile(RuntimeEnvironment.getApplication(), MediaFiles.TYPE_VIDEO, false)!!
        assertEquals(tmp.root.path + "/out", first.parent)
        // The name must be VID_, eight digits, an underscore, six digits, an underscore, three
        // digits, then .mp4. The name is passed as the failure message.
        assertTrue(first.name, first.name.matches(Regex("VID_\\d{8}_\\d{6}_\\d{3}\\.mp4")))
        // The true flag is expected to give a dot-prefixed name and a different file from the
        // first.
        val hidden = MediaFiles.getOutputFile(RuntimeEnvironment.getApplication(), MediaFiles.TYPE_VIDEO, true)!!
        assertTrue(hidden.name.startsWith(".VID_"))
        assertNotEquals(first, hidden)
    }
}
