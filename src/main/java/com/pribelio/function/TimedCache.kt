package com.pribelio.function

import android.os.Handler
import android.os.Looper
import android.os.Message
import java.util.concurrent.ConcurrentHashMap

object TimedCache : Handler.Callback {
    private val entries = ConcurrentHashMap<String, Any>()
    /**
     * Expiry messages are handled on the main thread, so timed removals happen there.
     */
    private val handler = Handler(Looper.getMainLooper(), this)

    // Message 1 carries the key of an entry whose time to live has run out
    override fun handleMessage(msg: Message?): Boolean {
        if (msg != null && msg.what == 1) {
            (msg.obj as? String)?.let { entries.remove(it) }
        }
        return true
    }

    private fun scheduleExpiry(key: String, ttlMs: Long) {
        val msg = Message.obtain()
        msg.what = 1
        msg.obj = key
        handler.sendMessageDelayed(msg, ttlMs)
    }

    /**
     * Each put schedules its own removal, and an earlier timer for the same key still fires and
     * drops the newer value.
     */
    fun put(key: String, data: Any, ttlMs: Long) {
        entries.put(key, data)
        scheduleExpiry(key, ttlMs)
    }

    fun remove(key: String): Any? {
        return entries.remove(key)
    }
}
