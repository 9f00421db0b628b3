/*
 * One shared receiver, reached through getInstance(), passes screen-off, screen-on and
 * user-present broadcasts to every registered listener. The listener list drives registration:
 * addListener registers with the application context when the list goes from empty to non-empty,
 * and removeListener unregisters when the last listener leaves. Both methods are synchronized, so
 * each change to the list stays paired with its register or unregister call.
 */
package com.android.absbase.receiver

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.android.absbase.AppContext
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Screen off, screen on and unlock, which can only be received by a receiver registered at run
 * time; it registers with the first listener and unregisters after the last.
 */
class ScreenStatusBroadcastReceiver private constructor() : BroadcastReceiver() {
    /**
     * A copy-on-write list lets onReceive iterate while listeners are added or removed on other
     * threads.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()

    interface Listener {
        // The default bodies are empty, so a listener overrides only the events it needs.
        fun onScreenOff(context: Context, intent: Intent) {}

        fun onScreenOn(context: Context, intent: Intent) {}

        fun onUserPresent(context: Context, intent: Intent) {}
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_SCREEN_OFF -> listeners.forEach { it.onScreenOff(context, intent) }
            Intent.ACTION_SCREEN_ON -> listeners.forEach { it.onScreenOn(context, intent) }
            Intent.ACTION_USER_PRESENT -> listeners.forEach { it.onUserPresent(context, intent) }
        }
    }

    @Synchronized
    fun addListener(listener: Listener) {
        if (listeners.isEmpty()) {
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_USER_PRESENT)
            }
            AppContext.context.registerReceiver(this, filter)
        }
        // Adding a listener that is already present keeps a single entry, so it is still notified
        // once per broadcast.
        listeners.addIfAbsent(listener)
    }

    @Synchronized
    fun removeListener(listener: Listener) {
        // Removing a listener that was never added returns false, so no unregister happens.
        if (listeners.remove(listener) && listeners.isEmpty()) {
            AppContext.context.unregisterReceiver(this)
        }
    }

    companion object {
        private val receiver = ScreenStatusBroadcastReceiver()

        @JvmStatic
        fun getInstance(): ScreenStatusBroadcastReceiver = receiver

        @JvmStatic
        fun isScreenLocked(context: Context): Boolean =
            (context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked
    }
}
