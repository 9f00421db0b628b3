/*
 * Checks InstallReferrerReporter against a Play Store built in Robolectric's package manager. The
 * store package, its referrer service and a binder answering fixed referrer values are registered,
 * then the reporter is started and the main looper idled so the bind and the query finish. Sent
 * events are read from StatEvent.sent, rendered as the event name followed by its attributes. The
 * first run also reports the install day and a comparison with no earlier referrer, while a second
 * run in the same process compares against the stored referrer and leaves out the install day.
 */
package com.sytaren

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import com.statagent.core.event.StatEvent
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InstallReferrerReporterTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * StatEvent.sent is shared across tests, so it is emptied first.
     */
    @Before fun clear() = StatEvent.sent.clear()

    /**
     * Renders each event as, for example, asinstallref{state=ok}.
     */
    private fun events() = StatEvent.sent.map { it.name + it.attributes }

    /** Installs a Play Store whose referrer service answers [referrer] and [installSeconds]. */
    private fun playStore(referrer: String, installSeconds: Long) {
        val store = "com.android.vending"
        val service = ComponentName(store, "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        val bind = Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(service)
        val packages = shadowOf(app.packageManager)
        // The store package must be installed for the reporter to find it.
        packages.installPackage(PackageInfo().apply { packageName = store; longVersionCode = 80837300 })
        packages.addServiceIfNotPresent(service)
        // Makes the service resolvable through its bind action, which the reporter uses to find
        // it.
        packages.addIntentFilterForService(service, IntentFilter(bind.action))
        // Binding with the matching Intent connects to this stub, whose c override returns a
        // Bundle holding the given referrer and install time.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service,
            object : IGetInstallReferrerService.Stub() {
                override fun c(request: Bundle) = Bundle().apply {
                    putString("install_referrer", referrer)
                    putLong("install_begin_timestamp_seconds", installSeconds)
                }
            })
    }

    private fun report() {
        InstallReferrerReporter.start(app)
        // Runs the service connection callbacks posted to the main looper so that every event is
        // sent before the assertions.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun reportsTheReferrerMaskingLongValuesAndTheInstallDayOnce() {
        val ref = "utm_source=google-play&utm_medium=cpc&gclid=abcdefghijklmnopqrstuvwxyz"
        playStore(ref, 1_700_000_000L)
        report()
        // formatDate takes milliseconds, so the install time of 1,700,000,000 seconds is
        // multiplied by 1000.
        val day = InstallReferrerReporter.formatDate(1_700_000_000_000L)
        // The long gclid value is replaced with XXX in the reported referrer, while the shorter
        // parameters are kept. On this first run the diff events show null as the earlier
        // referrer.
        assertEquals(listOf(
            "asinstallref{state=ok}",
            "asinstalltime{time=$day}",
            "asinstallref_diff{diff=null=$ref, difftype=0=1}",
            "asotob{diff=null=$ref, difftype=0=1}",
            "asinstallref{referrer=utm_source=google-play&utm_medium=cpc&gclid=XXX}"), events())
        // The second run in the same process finds the referrer from the first run, so the diff
        // shows it on both sides and the install-day event is absent.
        StatEvent.sent.clear()
        report()
        assertEquals(listOf("asinstallref{state=ok}", "asinstallref_diff{diff=$ref=$ref, difftype=1=1}",
            "asinstallref{referrer=utm_source=google-play&utm_medium=cpc&gclid=XXX}"), events())
    }

    @Test fun withoutAStoreOnlyTheStateIsReported() {
        // With no store installed, only the not_supported state is reported.
        report()
        assertEquals(listOf("asinstallref{state=not_supported}"), events())
    }
}
