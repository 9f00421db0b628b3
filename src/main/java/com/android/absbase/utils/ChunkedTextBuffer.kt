/*
 * Collects strings in a concurrent queue with a running character total, then streams them out
 * through a caller-supplied char array without joining them. append feeds both the queue and the
 * total, getLength reads the total, clear resets both, and iteration follows insertion order.
 */
package com.android.absbase.utils

import java.io.IOException
import java.io.Writer
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger

class ChunkedTextBuffer() : Iterable<String> {
    private val bufferQueue = ConcurrentLinkedQueue<String>()
    private val totalLength: AtomicInteger = AtomicInteger(0)

    /**
     * Returns the new total, e.g. appending "ab" then "cde" returns 2 then 5.
     */
    fun append(str: String): Int {
        val length = str.length
        bufferQueue.add(str)
        return totalLength.addAndGet(length)
    }

    // Copies the buffered strings through cs, writing it out each time it fills up.
    @Throws(IOException::class)
    fun writeTo(writer: Writer?, cs: CharArray?) {
        // Null or empty input returns without writing or flushing.
        if (writer == null || cs == null || cs.isEmpty()) {
            return
        }
        val bufferLength = cs.size
        var currentLength = bufferLength
        var offset = 0
        try {
            bufferQueue.forEach {
                var bufferStringLength = it.length
                var stringOffset = 0
                while (bufferStringLength > 0) {
                    // Copies the smaller of the room left in cs and the characters left in the
                    // string. With a 4-char cs and the strings "abc" and "defgh", "abcd" is
                    // written once cs fills, then "efgh" is written, leaving offset 0.
                    val copyLength = if (currentLength > bufferStringLength) bufferStringLength else currentLength
                    it.toCharArray(cs, offset, stringOffset, stringOffset + copyLength)
                    currentLength -= copyLength
                    offset += copyLength
                    bufferStringLength -= copyLength
                    stringOffset += copyLength
                    if (currentLength == 0) {
                        writer.write(cs, 0, bufferLength)
                        offset = 0
                        currentLength = bufferLength
                    }
                }
            }
            if (offset > 0) {
                writer.write(cs, 0, offset)
            }
            writer.flush()
        } catch (e: Exception) {
            // The writer's own failure reaches the caller, as declared.
            if (e is IOException) throw e
            // Other exceptions are printed and swallowed, so the method returns normally with
            // output possibly partial.
            e.printStackTrace()
        }
    }

    fun getLength(): Int {
        return totalLength.get()
    }

    fun clear() {
        bufferQueue.clear()
        totalLength.set(0)
    }

    override fun iterator() = bufferQueue.iterator()
}
