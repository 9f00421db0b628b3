/*
 * Opens a URL in whatever activity handles ACTION_VIEW, choosing a task flag by API level, and
 * shows a toast instead of throwing when no activity can be started.
 */
package com.pribelio.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast

object BrowserOpener {
  private val enabled: Boolean = true

  fun isHoneycombOrLater(): Boolean {
    return Build.VERSION.SDK_INT >= 11
  }

  fun openUrl(context: Context, uri: String) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
    // Below API 21 the deprecated clear-when-task-reset flag is set; from API 21 on, the link
    // opens as a new document.
    if (Build.VERSION.SDK_INT < 21) {
      @Suppress("DEPRECATION")
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
    } else {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
    }
    try {
      context.startActivity(intent)
    } catch (ex: Exception) {
      Toast.makeText(context, "Sorry, Your mobile can't be supported", Toast.LENGTH_LONG).show()
    }
  }
}
