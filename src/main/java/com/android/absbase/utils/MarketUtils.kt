package com.android.absbase.utils

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.android.absbase.AppContext

/** Opens an app's page in the store app, or in the browser when there is none. */
object MarketUtils {
    fun openMarket(packageName: String) {
        val context = AppContext.context
        // NEW_TASK is needed because both intents are started from the application context, not an
        // Activity.
        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(market)
        } catch (e: ActivityNotFoundException) {
            // This fallback throws ActivityNotFoundException too when no app can open the web
            // link.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
