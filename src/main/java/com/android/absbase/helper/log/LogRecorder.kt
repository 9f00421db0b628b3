/*
 * Collects timestamped log entries, each followed by its stack trace when one is given, in a
 * memory buffer, and appends them to logs/log.txt under the app's files directory when flush() is
 * called. write() and flush() share the buffer under its own lock, so an entry written during a
 * flush waits for the next one.
 */
package com.android.absbase.helper.log

import android.util.Log
import com.android.absbase.AppContext
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Keeps log lines (with their stack traces) and appends them to files/logs/log.txt on flush.
 */
object LogRecorder {
    private val pending = StringBuilder()

    @JvmStatic
    fun write(tag: String, msg: String?, ex: Throwable?) {
        val trace = StringWriter().also { ex?.printStackTrace(PrintWriter(it)) }
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        synchronized(pending) { pending.append(time).append(' ').append(tag).append(": ").append(msg).append('\n').append(trace) }
    }

    @JvmStatic
    fun flush() {
        // Copying and clearing under one lock means no entry is lost between the two steps or
        // written twice.
        val text = synchronized(pending) { pending.toString().also { pending.setLength(0) } }
        if (text.isEmpty()) return
        try {
            val file = File(AppContext.context.filesDir, "logs/log.txt")
            file.parentFile?.mkdirs()
            // Append mode keeps the text of earlier flushes.
            FileWriter(file, true).use { it.write(text) }
        } catch (e: Exception) {
            Log.e("LogRecorder", "flush failed", e)
        }
    }
}
