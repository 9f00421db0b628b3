/*
 * Reads the app's install referrer once through the install referrer client and reports it as
 * stats events. start builds and connects the client, and the listener's setup callback reports
 * the connection state. It then reads the details if the client is ready, records the
 * install-begin date once, hands a non-empty referrer to processReferrer and releases the client.
 * processReferrer saves the referrer to ReferrerCache, reports how the cached referrer and type
 * changed, then reports a masked key=value copy. referrerClient is shared between the object and
 * its listener, and releasing it sets it to null.
 */
package com.sytaren

import android.content.Context
import android.text.TextUtils
import com.android.absbase.helper.log.ErrorLogger
import com.android.absbase.utils.DebugUtils
import com.android.absbase.utils.PreferenceHelper
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.milevio.StatsReporter
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object InstallReferrerReporter {

    /**
     * Client of the install referrer service, released once the referrer has been read.
     */
    private var referrerClient: InstallReferrerClient? = null

    fun start(context: Context) {
        try {
            // Any Throwable from building or connecting is only logged and never reaches the
            // caller.
            connectClient(context)
        } catch (e: Throwable) {
            ErrorLogger.logError(e)
        }
    }

    private fun connectClient(context: Context) {
        referrerClient = InstallReferrerClient.newBuilder(context).build()
        // The setup result arrives later on the listener, which reads referrerClient, so the field
        // must be set before startConnection.
        referrerClient?.startConnection(InstallReferrerListener())
    }

    private fun processReferrer(referer: String) {
        if (DebugUtils.isDebug()) {
            ErrorLogger.log("asinstallref", "installReferrer：$referer")
        }

        // Old values are read before save and new ones after it; the comparison depends on that
        // order.
        val referrer = ReferrerCache.getInstance().referrer
        val type = ReferrerCache.getInstance().type
        ReferrerCache.getInstance().save(referer, true)
        val newReferrer = ReferrerCache.getInstance().referrer
        val newType = ReferrerCache.getInstance().type
        // Sent on every call, even when nothing changed, each field formatted as old=new.
        StatsReporter.trackEvent("asinstallref_diff", "diff",
                "$referrer=$newReferrer", "difftype", "$type=$newType")
        // Separate events mark a type going from 0 to nonzero and from nonzero back to 0.
        if (type == 0 && newType != 0) {
            StatsReporter.trackEvent("asotob", "diff", "$referrer=$newReferrer",
                    "difftype", "$type=$newType")
        } else if (type != 0 && newType == 0) {
            StatsReporter.trackEvent("asbtoo", "diff", "$referrer=$newReferrer",
                    "difftype", "$type=$newType")
        }
        try {
            var splitString = "&"
            var splitValue = "="
            var decodeReferer = referer
            try {
                decodeReferer = URLDecoder.decode(referer, "UTF-8")
            } catch (ex1: Exception) {
                // If decoding fails, the raw string is split on encoded separators instead, so
                // a%3D1%26b%3D2 still yields a=1 and b=2.
                splitString = "%26"
                splitValue = "%3D"
            }
            // Rebuild the referrer as key=value pairs, masking values longer than 20 characters
            val splitValues: Array<String> = decodeReferer.split(splitString.toRegex()).
                    dropLastWhile { it.isEmpty() }.toTypedArray()
            val refData = StringBuilder()
            for (splitData in splitValues) {
                // Example: utm_source=x&id=<25 chars>&flag becomes utm_source=x&id=XXX&flag=_, and
                // a=1=2 keeps only a=1.
                val values: Array<String> = splitData.split(splitValue.toRegex()).
                        dropLastWhile { it.isEmpty() }.toTypedArray()
                // The separator is appended before the empty check, so an empty segment, as in
                // a=1&&b=2, still leaves a doubled ampersand.
                if (refData.isNotEmpty()) {
                    refData.append("&")
                }
                if (values.isNotEmpty()) {
                    if (values.size > 1) {
                        refData.append(values[0]).append("=")
                        // Exactly 20 characters is kept; 21 or more becomes XXX.
                        if (values[1].length > 20) {
                            refData.append("XXX")
                        } else {
                            refData.append(values[1])
                        }
                    } else {
                        refData.append(values[0]).append("=").append("_")
                    }
                }
            }
            // Any exception in parsing drops only this event; the diff events above have already
            // been sent.
            StatsReporter.trackEvent("asinstallref", "referrer",
                    refData.toString())
        } catch (e: Exception) {
        }
    }

    /**
     * Takes epoch milliseconds and formats in the device's default time zone; the US locale only
     * fixes the digits and pattern.
     */
    fun formatDate(date: Long): String {
        val date1 = Date(date)
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        return simpleDateFormat.format(date1)
    }

    private class InstallReferrerListener : InstallReferrerStateListener {

        override fun onInstallReferrerServiceDisconnected() {
            // A disconnect also releases, so the client is not reused after the service drops.
            releaseClient()
        }

        /**
         * The state event is sent for every response code. The read below is attempted whatever
         * the code, guarded only by isReady().
         */
        override fun onInstallReferrerSetupFinished(responseCode: Int) {
            // Only 0, 1 and 2 get named states; any other code is reported as unknown.
            when (responseCode) {
                0 -> {
                    StatsReporter.trackEvent("asinstallref", "state", "ok")
                }
                1 -> {
                    StatsReporter.trackEvent("asinstallref", "state", "unavailable")
                }
                2 -> {
                    StatsReporter.trackEvent("asinstallref", "state", "not_supported")
                }
                else -> {
                    StatsReporter.trackEvent("asinstallref", "state", "unknown")
                }
            }
            var response: ReferrerDetails? = null
            try {
                // Reading happens only when the client reports ready; a throw is logged and leaves
                // response null.
                if (referrerClient?.isReady() == true) {
                    response = referrerClient?.installReferrer
                }
            } catch (e: Throwable) {
                ErrorLogger.logError(e)
            }

            if (null != response) {
                response.referrerClickTimestampSeconds
                val referrerTime = response.installBeginTimestampSeconds

                try {
                    // The timestamp is in seconds and is multiplied to milliseconds for
                    // formatDate.
                    val referrerDateString = formatDate(referrerTime * 1000)
                    // The preference flag is set only after the event is sent, so the time is
                    // reported once per app data, while the referrer below is processed on every
                    // successful read.
                    if (!PreferenceHelper.getInstance().getBoolean("IRP_ALREADY_RECORD_TIME", false)) {
                        StatsReporter.trackEvent("asinstalltime", "time", referrerDateString)
                        PreferenceHelper.getInstance().putBoolean("IRP_ALREADY_RECORD_TIME", true)
                    }
                } catch (e: Exception) {
                }

                val referrerUrl = response.installReferrer
                // A null or empty referrer skips processReferrer entirely.
                if (!TextUtils.isEmpty(referrerUrl)) {
                    processReferrer(referrerUrl)
                }
            }
            // Released after every setup result, so each client is used once; another start builds
            // a new one.
            releaseClient()
        }

        private fun releaseClient() {
            try {
                referrerClient?.endConnection()
            } catch (e: Throwable) {
                ErrorLogger.logError(e)
            }
            // Nulled even when endConnection throws, so later reads see no client.
            referrerClient = null
        }

    }

}
