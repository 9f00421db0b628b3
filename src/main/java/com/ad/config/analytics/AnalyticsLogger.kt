package com.ad.config.analytics

import com.milevio.StatsReporter

/** Sends the ad framework's events: a name, then key/value pairs. */
object AnalyticsLogger {
    fun log(vararg eventAndParams: String) {
        // With no event name there is nothing to send, so an empty call is dropped.
        if (eventAndParams.isEmpty()) return
        StatsReporter.trackEvent(eventAndParams[0], *eventAndParams.copyOfRange(1, eventAndParams.size))
    }

    @JvmStatic
    fun logEvent(event: String, vararg params: String) = log(event, *params)
}
