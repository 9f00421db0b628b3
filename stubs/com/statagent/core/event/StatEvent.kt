// Stand-in for the analytics SDK's event (com.statagent.core), which no registry serves: an event
// that is sent is kept in memory, so the app's reports can be read back.
package com.statagent.core.event

import android.content.Context

class StatEvent(context: Context?, val name: String) {
    val attributes = LinkedHashMap<String, String>()

    fun addAttribute(key: String, value: String) {
        attributes[key] = value
    }

    fun send() {
        synchronized(sent) { sent.add(this) }
    }

    companion object {
        /** The events sent so far, oldest first. */
        @JvmField
        val sent = ArrayList<StatEvent>()
    }
}
