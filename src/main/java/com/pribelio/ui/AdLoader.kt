/*
 * Decides whether an ad may be shown and, on request, loads it through AdManager. Builder collects
 * a force flag and ad positions. show only reports the decision, while showNow also loads the ad
 * and marks it shown. Unless forcing is set, the decision needs a connected network and a package
 * that AdManager does not report as allowed. It also needs fewer than two shown ads, and it is
 * blocked on the first launches when no positions are set.
 */
package com.pribelio.ui

import android.content.Context
import android.net.ConnectivityManager
import com.ad.config.manager.AdManager
import com.android.absbase.AppContext
import com.android.absbase.utils.TimeUtils
import com.pribelio.prefs.AppTimeUtils

class AdLoader : AdManager() {

  companion object {
    /**
     * computeResult returns only these two codes, and show tests for resultFailed.
     */
    private val resultFailed = 0
    private var resultShown = 1

    @Suppress("DEPRECATION")
    private fun isNetworkAvailable(context: Context?): Boolean {
      if (context != null) {
        val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                as ConnectivityManager
        if (connMgr != null) {
          val mActivityNetworkInfo = connMgr.activeNetworkInfo
          if (mActivityNetworkInfo != null && mActivityNetworkInfo.isConnected) {
            return true
          }
        }
      }
      return false
    }

    fun shouldShow(context: Context, builder: Builder): Boolean {
      val isShow: Boolean
      if (builder.isForceShow()) {
        isShow = true
      } else {
        // refresh runs before the package check, and the session is reset right after it.
        val session = AdManager
        session.refresh()
        val isPackageAllowed = session.isPackageAllowed(context.packageName)
        session.resetSession()

        val launchCount = AppTimeUtils.launchCount
        val firstRun = AppTimeUtils.getFirstLaunchTime()
        val currentTime = System.currentTimeMillis()
        // Ads are blocked for a device with launchCount below 2, no positions and a first launch
        // earlier today. Adding one position lifts that clause, and the other checks still apply.
        isShow = !(!isNetworkAvailable(AppContext.context) ||
            isPackageAllowed ||
            session.getShownCount() >= 2 ||
            launchCount < 2 &&
            builder.positions.size <= 0 &&
            TimeUtils.isSameDay(firstRun, currentTime))
      }
      return isShow
    }

    private fun computeResult(context: Context, c: Builder): Int {
      // A null adState counts as auto-refresh, because null != false is true. Only an explicit
      // false blocks the ad.
      val result = if (AdManager.adState?.isAutoRefresh != false && shouldShow(context, c)) {
        //show an Ad
        resultShown

      } else {
        // do not show an Ad
        resultFailed
      }
      return result
    }

    /**
     * Only resultShown loads the ad under the app's package name and records the showing.
     */
    private fun showResult(context: Context, result: Int, c: Builder): Boolean {
      if (result == resultShown) {
        AdManager.load(context, AppContext.packageName, c.getConfig())
        AdManager.markShown()
        return true
      }
      return false
    }
  }

  class Builder {

    private val adUnitId = AppContext.packageName

      private var forceShow: Boolean = false

    @Suppress("MemberVisibilityCanBePrivate")
    val positions = ArrayList<Int>()

    fun isForceShow() = forceShow

    fun setForceShow(forceShow: Boolean) = apply { this@Builder.forceShow = forceShow }

    fun addPosition(adPosition: Int) = apply { positions.add(adPosition) }

    private val config: AdManager.Config? = null
    fun getConfig() = config

    /**
     * Makes no call to load or markShown.
     */
    fun show(context: Context): Boolean = computeResult(context, this@Builder) != resultFailed

    /**
     * Recomputes the decision each time it is called.
     */
    fun showNow(context: Context): Boolean = showResult(context, computeResult(context, this@Builder),
        this@Builder)
  }
}
