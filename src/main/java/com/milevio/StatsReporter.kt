/*
 * Sends statistic events built from an event name and a flat list of alternating keys and values.
 * trackEvent and trackEventList take the items two at a time and skip any pair with an empty key
 * or value. A null event name sends nothing.
 */
package com.milevio

import android.text.TextUtils
import com.android.absbase.AppContext
import com.statagent.core.event.StatEvent
import com.statagent.core.event.StatSettings

object StatsReporter {

    fun trackEventWithId(eventName: String?, suffix: String?, vararg attributes: String) {
        // A null name or suffix becomes the text "null"; for example, (null, "x") sends "null_x".
        trackEvent(eventName + "_" + suffix, *attributes)
    }

    fun trackEvent(eventName: String?, vararg attributes: String) {
        if (eventName != null) {
            val statEvent = StatEvent(AppContext.context, eventName)
            // Attributes are key/value pairs; an odd count is rejected in debug builds, and the last
            // unpaired key is dropped otherwise.
            if (StatSettings.isDebug() && attributes.size % 2 != 0) {
                throw RuntimeException("statisics attributes size %2 != 0")
            }
            if (attributes.size >= 2) {
                var i = 0
                // Example in a non-debug build: attributes a,1,b,,c yield only a=1, because b has
                // an empty value and c has no partner.
                while (i + 1 < attributes.size) {
                    val k = attributes[i]
                    if (!TextUtils.isEmpty(k) && !TextUtils.isEmpty(attributes[i + 1])) {
                        statEvent.addAttribute(k, attributes[i + 1])
                    }
                    i += 2
                }
            }
            statEvent.send()
        }
    }

    /**
     * Pairs items the same way as trackEvent; a null list still sends the event, with no
     * attributes.
     */
    fun trackEventList(eventName: String?, list: List<String>?) {
        if (eventName != null) {
            val statEvent = StatEvent(AppContext.context, eventName)

            if (StatSettings.isDebug() && list != null && list.size % 2 != 0) {
                throw RuntimeException("statisics attributes size %2 != 0")
            }
            if (list != null && list.size >= 2) {
                var i = 0
                while (i + 1 < list.size) {
                    val k = list[i]
                    if (!TextUtils.isEmpty(k) && !TextUtils.isEmpty(list[i + 1])) {
                        statEvent.addAttribute(k, list[i + 1])
                    }
                    i += 2
                }
            }
            statEvent.send()
        }
    }
}
