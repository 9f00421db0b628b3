package com.sytaren

import com.android.c.c.F
import com.android.c.c.c
import com.statagent.core.event.StatEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InstallReferrerReporterTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun clear() = StatEvent.sent.clear()

    @After fun noStore() {
        c.store = null
    }

    private fun events() = StatEvent.sent.map { it.name + it.attributes }

    @Test fun reportsTheReferrerMaskingLongValuesAndTheInstallDayOnce() {
        c.store = F("utm_source=google-play&utm_medium=cpc&gclid=abcdefghijklmnopqrstuvwxyz", 1_700_000_000L, 0L)
        InstallReferrerReporter.start(app)
        val day = InstallReferrerReporter.formatDate(1_700_000_000_000L)
        val ref = "utm_source=google-play&utm_medium=cpc&gclid=abcdefghijklmnopqrstuvwxyz"
        assertEquals(listOf(
            "asinstallref{state=ok}",
            "asinstalltime{time=$day}",
            "asinstallref_diff{diff=null=$ref, difftype=0=1}",
            "asotob{diff=null=$ref, difftype=0=1}",
            "asinstallref{referrer=utm_source=google-play&utm_medium=cpc&gclid=XXX}"), events())
        StatEvent.sent.clear()
        InstallReferrerReporter.start(app)
        assertEquals(listOf("asinstallref{state=ok}", "asinstallref_diff{diff=$ref=$ref, difftype=1=1}",
            "asinstallref{referrer=utm_source=google-play&utm_medium=cpc&gclid=XXX}"), events())
    }

    @Test fun withoutAStoreOnlyTheStateIsReported() {
        InstallReferrerReporter.start(app)
        assertEquals(listOf("asinstallref{state=not_supported}"), events())
    }
}
