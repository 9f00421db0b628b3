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
        // Messages match their key by identity, so keys are interned and an earlier timer for
        // the same key is dropped.
        val token = key.intern()
        handler.removeMessages(1, token)
        val msg = Message.obtain()
        msg.what = 1
        msg.obj = token
        handler.sendMessageDelayed(msg, ttlMs)
    }

    /**
     * Each put schedules its own removal and replaces the key's earlier timer, so the newer value
     * lives its full time.
     */
    fun put(key: String, data: Any, ttlMs: Long) {
        entries.put(key, data)
        scheduleExpiry(key, ttlMs)
    }

    fun remove(key: String): Any? {
        return entries.remove(key)
    }
}
