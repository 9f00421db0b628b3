/*
 * Extracts zip archives into a folder, from either a File or a stream. Both paths build each
 * entry's output path by re-decoding the folder plus the entry name. Each checks with isInside
 * that the canonical result stays under the target folder, which is re-decoded the same way, and
 * then copies the entry's bytes through a 1 MiB buffer. unzip throws on the first escaping entry
 * and lets IO errors propagate, while unzipStream skips such entries, logs failures and returns
 * the files it wrote.
 */
package com.android.absbase.utils

import com.android.absbase.helper.log.ErrorLogger
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

object ZipUtils {
    /**
     * Size of the copy buffer, allocated once per extracted file.
     */
    private var bufferSize = 1024 * 1024

    @JvmStatic
    @Throws(IOException::class)
    fun unzip(zipFile: File, folderPath: String) {
        val file = File(folderPath)
        if (!file.exists()) file.mkdirs()
        val baseDir = decodedBase(folderPath)
        // The archive is closed at the end, with the entry streams it opened.
        ZipFile(zipFile).use { zipFile ->
            val emu = zipFile.entries()
            while (emu.hasMoreElements()) {
                val entry = emu.nextElement() as ZipEntry
                // Re-decode the path so GB2312-encoded entry names come out right
                val outPath = "$folderPath${File.separator}${entry.name}".toByteArray(Charset.forName("8859_1"))
                val path = String(outPath, Charset.forName("GB2312"))
                val out = File(path)
                // Checked before anything is deleted or written, so an escaping name stops
                // extraction, with earlier entries already written.
                if (!isInside(baseDir, out)) throw IOException("Zip entry outside target folder: ${entry.name}")
                val `is` = zipFile.getInputStream(entry)
                // Any existing file at the target is deleted before the entry is written.
                if (out.exists()) out.delete()
                if (entry.isDirectory) out.mkdir() else {
                    out.parentFile?.mkdirs()
                    out.createNewFile()
                    val fileOut = FileOutputStream(out)
                    val buffer = ByteArray(bufferSize)
                    var getCount = 0
                    do {
                        getCount = `is`.read(buffer)
                        if (getCount > 0) fileOut.write(buffer, 0, getCount)
                    } while (getCount > 0)
                    `is`.close()
                    fileOut.close()
                }
            }
        }
    }

    fun unzipStream(`is`: InputStream, folderPath: String, included: MutableList<String>?): MutableList<String> {
        val unzipFileList = mutableListOf<String>()
        val folder = File(folderPath)
        if (!folder.exists()) folder.mkdirs()
        val baseDir = decodedBase(folderPath)
        var zipInputStream: ZipInputStream? = null
        try {
            zipInputStream = ZipInputStream(`is`)
            var entry: ZipEntry? = null
            // Assigns the next entry and tests it in one expression; the loop ends when nextEntry
            // returns null.
            while ({ entry = zipInputStream.nextEntry;entry }() != null) {
                val name = entry?.name
                // With a list given, only entries whose full name matches exactly are extracted; a
                // null list extracts all of them.
                if (included != null && !included.contains(name)) continue
                val outPath = "$folderPath${File.separator}${name}".toByteArray(Charset.forName("8859_1"))
                val path = String(outPath, Charset.forName("GB2312"))
                val out = File(path)
                // Entries that resolve outside the folder are skipped silently rather than failing
                // the call.
                if (!isInside(baseDir, out)) continue
                if (out.exists()) out.delete()
                if (entry!!.isDirectory) out.mkdir()
                else {
                    out.parentFile?.mkdirs()
                    out.createNewFile()
                    val fileOut = FileOutputStream(out)
                    val buffer = ByteArray(bufferSize)
                    var getCount = 0
                    do {
                        // Reads from the ZipInputStream, which stops at the end of the current
                        // entry.
                        getCount = zipInputStream.read(buffer)
                        if (getCount > 0) fileOut.write(buffer, 0, getCount)
                    } while (getCount > 0)
                    try {
                        fileOut.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    // Only files are listed; directory entries are created but not reported.
                    unzipFileList.add(out.absolutePath)
                }
            }
        } catch (e: Exception) {
            // Any failure ends extraction; the list still holds the files finished before it.
            ErrorLogger.log(e)
        } finally {
            zipInputStream?.apply {
                try {
                    this.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        return unzipFileList
    }

    private fun decodedBase(folderPath: String): File {
        val bytes = "$folderPath${File.separator}".toByteArray(Charset.forName("8859_1"))
        return File(String(bytes, Charset.forName("GB2312")))
    }

    private fun isInside(base: File, out: File): Boolean {
        val basePath = base.canonicalPath
        val outPath = out.canonicalPath
        // Compares canonical paths, so ".." and symlinks are resolved first. The appended
        // separator keeps a sibling prefix out: base /a/b accepts /a/b/c but not /a/bc.
        return outPath == basePath || outPath.startsWith(basePath.trimEnd(File.separatorChar) + File.separator)
    }
}
