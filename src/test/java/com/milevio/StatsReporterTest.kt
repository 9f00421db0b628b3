/*
 * Checks StatsReporter's event calls through StatEvent.sent, which holds what was sent. setUp
 * clears it and turns debug off, so each test sees only its own events.
 */
package com.milevio

import com.android.absbase.AppContext
import com.statagent.core.event.StatEvent
import com.statagent.core.event.StatSettings
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StatsReporterTest {
    @Before fun setUp() {
        AppContext.init(RuntimeEnvironment.getApplication())
        StatEvent.sent.clear()
        StatSettings.debug = false
    }

    @Test fun sendsAnEventWithItsNonEmptyPairs() {
        // Pairs with an empty key or value are dropped: k2 with an empty value and the pair with
        // an empty key, leaving k to v.
        StatsReporter.trackEvent("e", "k", "v", "k2", "", "", "v3")
        // The name and id are joined by an underscore, giving open_home.
        StatsReporter.trackEventWithId("open", "home")
        StatsReporter.trackEventList("l", listOf("a", "b"))
        assertEquals(listOf("e", "open_home", "l"), StatEvent.sent.map { it.name })
        assertEquals(mapOf("k" to "v"), StatEvent.sent[0].attributes)
        assertEquals(mapOf("a" to "b"), StatEvent.sent[2].attributes)
    }

    @Test fun anOddCountDropsTheLastKeyOutsideDebug() {
        // Outside debug, a key with no value is dropped and the rest are kept, both for varargs
        // and for a list.
        StatsReporter.trackEvent("e", "k", "v", "dangling")
        StatsReporter.trackEventList("l", listOf("k", "v", "dangling"))
        assertEquals(mapOf("k" to "v"), StatEvent.sent[0].attributes)
        assertEquals(mapOf("k" to "v"), StatEvent.sent[1].attributes)
    }

    @Test(expected = RuntimeException::class)
    fun anOddCountThrowsInDebug() {
        StatSettings.debug = true
        StatsReporter.trackEvent("e", "k")
    }
}
