package com.pribelio.prefs

import com.android.absbase.utils.SpHelper

/**
 * The app's record of times: launches, the premium (VIP) state, and when ads were last shown.
 */
object AppTimeUtils {
    private val prefs get() = SpHelper.getInstance("app_time")

    /** 1 on the first launch of the app, 0 on later ones. */
    @JvmStatic
    var launchMode: Int = 0
        private set

    /** How many times the app was launched before this launch. */
    @JvmStatic
    val launchCount: Int
        get() = maxOf(prefs.getInt("launch_count", 0) - 1, 0)

    @JvmStatic
    fun recordLaunch() {
        // Call once per launch. Only the first call (stored count 0) saves the first launch time
        // and sets launchMode to 1.
        val launches = prefs.getInt("launch_count", 0)
        prefs.putInt("launch_count", launches + 1)
        if (launches == 0) prefs.putLong("first_launch_time", now())
        launchMode = if (launches == 0) 1 else 0
    }

    @JvmStatic
    fun getFirstLaunchTime(): Long = prefs.getLong("first_launch_time", 0L)

    /** 1 for a premium user, 0 otherwise. */
    @JvmStatic
    fun getVipType(): Int = prefs.getInt("vip_type", 0)

    /** When the premium purchase was made, -1 without one. */
    @JvmStatic
    fun getVipTime(): Long = prefs.getLong("vip_time", -1L)

    @JvmStatic
    fun saveVip(type: Int, time: Long) {
        prefs.putInt("vip_type", type)
        prefs.putLong("vip_time", time)
    }

    /** Ads show to users who are not premium. */
    @JvmStatic
    fun isAdEnabled(): Boolean = getVipType() == 0

    @JvmStatic
    fun canShowAd(): Boolean = isAdEnabled()

    @JvmStatic
    fun getGlobalShowTime(): Long = prefs.getLong("ad_global_show_time", 0L)

    @JvmStatic
    fun saveGlobalShowTime(time: Long) = prefs.putLong("ad_global_show_time", time)

    /**
     * Each scene keeps its own time under its own key.
     */
    @JvmStatic
    fun getLastShowTime(scene: String): Long = prefs.getLong("ad_show_time_$scene", 0L)

    @JvmStatic
    fun saveLastShowTime(scene: String, time: Long) = prefs.putLong("ad_show_time_$scene", time)

    @JvmStatic
    fun now(): Long = System.currentTimeMillis()
}
