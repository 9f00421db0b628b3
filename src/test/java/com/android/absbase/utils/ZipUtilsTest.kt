/*
 * Tests ZipUtils' two unzip paths and ChunkedTextBuffer. The archives are built in memory by the
 * zip helper and written under a TemporaryFolder, which JUnit removes after each test. unzip works
 * from a File and throws IOException on an entry that points outside the target folder.
 * unzipStream reads an InputStream, returns the absolute paths it wrote in entry order, skips such
 * entries without throwing, and can be limited to a list of names.
 */
package com.android.absbase.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.StringWriter
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class ZipUtilsTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Builds a zip in memory from name-to-text pairs. A null text writes an entry with no data,
     * used here for a folder entry such as d/.
     */
    private fun zip(vararg entries: Pair<String, String?>): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { out ->
            for ((name, text) in entries) {
                out.putNextEntry(ZipEntry(name))
                if (text != null) out.write(text.toByteArray())
                out.closeEntry()
            }
        }
        return bytes.toByteArray()
    }

    @Test fun unzipsAFileWithItsFolders() {
        // Only d has a folder entry of its own. e and e/f appear only in the path of z.txt, so
        // unzip must create parent folders itself.
        val file = File(tmp.root, "a.zip").apply { writeBytes(zip("d/" to null, "d/x.txt" to "hello", "y.txt" to "world", "e/f/z.txt" to "deep")) }
        val out = File(tmp.root, "out")
        ZipUtils.unzip(file, out.path)
        assertEquals("hello", File(out, "d/x.txt").readText())
        assertEquals("world", File(out, "y.txt").readText())
        // a file whose folders have no entries of their own
        assertEquals("deep", File(out, "e/f/z.txt").readText())
    }

    @Test fun unzipRefusesAnEntryOutsideTheFolder() {
        // ok.txt comes before the entry that climbs out with ../.
        val file = File(tmp.root, "evil.zip").apply { writeBytes(zip("ok.txt" to "1", "../escaped.txt" to "2")) }
        val out = File(tmp.root, "out")
        try {
            ZipUtils.unzip(file, out.path)
            fail("no IOException")
        } catch (e: IOException) {
        }
        // Entries before the bad one stay written: unzip stops at ../escaped.txt without removing
        // ok.txt, and nothing lands in the temp root.
        assertTrue(File(out, "ok.txt").exists())
        assertFalse(File(tmp.root, "escaped.txt").exists())
    }

    @Test fun unzipStreamListsTheIncludedFilesAndSkipsEscapes() {
        val data = zip("a.txt" to "A", "b.txt" to "B", "../c.txt" to "C", "d/e.txt" to "E")
        val out = File(tmp.root, "s")
        val all = ZipUtils.unzipStream(ByteArrayInputStream(data), out.path, null)
        // The escaping ../c.txt is left out of the list and written nowhere, and no exception is
        // thrown.
        assertEquals(listOf("a.txt", "b.txt", "d/e.txt").map { File(out, it).absolutePath }, all)
        assertFalse(File(tmp.root, "c.txt").exists())

        val out2 = File(tmp.root, "s2")
        // With a list of names, only b.txt is written and returned.
        val some = ZipUtils.unzipStream(ByteArrayInputStream(data), out2.path, mutableListOf("b.txt"))
        assertEquals(listOf(File(out2, "b.txt").absolutePath), some)
        assertFalse(File(out2, "a.txt").exists())
    }

    @Test fun unzipStreamOfABrokenStreamReturnsWhatWasWritten() {
        val data = zip("a.txt" to "A".repeat(5000), "b.txt" to "B")
        // Cutting the last 40 bytes leaves the archive unfinished. The call must return a list
        // instead of throwing, holding at most the two entries.
        val cut = data.copyOf(data.size - 40)
        val list = ZipUtils.unzipStream(ByteArrayInputStream(cut), File(tmp.root, "c").path, null)
        assertTrue(list.size <= 2)
    }

    @Test fun chunkedTextBufferWritesThroughItsCharBuffer() {
        val buffer = ChunkedTextBuffer()
        // append returns the running total length: 3, then 3 + 5 = 8, then 9.
        assertEquals(3, buffer.append("abc"))
        assertEquals(8, buffer.append("defgh"))
        assertEquals(9, buffer.append("i"))
        val chunks = ArrayList<String>()
        val writer = object : StringWriter() {
            override fun write(cbuf: CharArray, off: Int, len: Int) {
                chunks.add(String(cbuf, off, len))
                super.write(cbuf, off, len)
            }
        }
        // The text goes out in slices the size of the given char array, not one per append: 9
        // chars through 4 give abcd, efgh, i.
        buffer.writeTo(writer, CharArray(4))
        assertEquals(listOf("abcd", "efgh", "i"), chunks)
        // A zero-length array writes nothing and still returns, so the chunk count stays at 3.
        buffer.writeTo(writer, CharArray(0))
        assertEquals(3, chunks.size)
        buffer.clear()
        assertEquals(0, buffer.getLength())
        assertFalse(buffer.iterator().hasNext())
        // flush throws here. The buffer is empty by now, so the IOException shows that writeTo
        // still flushes with nothing to write and lets the error through.
        val full = object : StringWriter() { override fun flush() = throw IOException("full") }
        try {
            buffer.writeTo(full, CharArray(4))
            fail("no IOException")
        } catch (e: IOException) {
        }
    }
}
