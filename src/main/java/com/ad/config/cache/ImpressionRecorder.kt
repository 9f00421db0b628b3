/*
 * Records, per composite key, when an ad was last shown and how many times it has been shown that
 * day. Values are persisted with SpHelper under one store name and mirrored in an in-memory map,
 * so each key is read from storage at most once. Keys come from AdCacheManager.buildKey plus
 * "_showtime" or "_count". The count falls back to zero whenever the stored show time is not on
 * the current day.
 */
package com.ad.config.cache

import com.android.absbase.utils.SpHelper
import com.android.absbase.utils.TimeUtils

class ImpressionRecorder private constructor() {
    private val cache = hashMapOf<String, Any>()

    fun recordShow(integer: Int?, s: String?, s1: String?, s2: String?) {
        val currentTime = System.currentTimeMillis()
        // The count is computed before the new time is written, so a stale count from an earlier
        // day resets first. For example, 3 yesterday becomes 1 today.
        val count = getShowCount(integer, s, s1, s2) + 1
        val timeKey = buildKeyWithSuffix(integer, s, s1, s2, showtimeKey)
        SpHelper.getInstance(spName).putLong(timeKey, currentTime)
        cache[timeKey] = currentTime
        val countStoreKey = buildKeyWithSuffix(integer, s, s1, s2, countKey)
        SpHelper.getInstance(spName).putInt(countStoreKey, count)
        cache[countStoreKey] = count
    }

    fun getShowTime(integer: Int?, s: String?, s1: String?, s2: String?): Long {
        val key = buildKeyWithSuffix(integer, s, s1, s2, showtimeKey)
        var time = cache[key]
        if (time == null) {
            // Missing in storage gives 0L, which is then cached.
            time = SpHelper.getInstance(spName).getLong(key, 0L)
            cache[key] = time
        }
        return time as Long
    }

    fun getShowCount(integer: Int?, s: String?, s1: String?, s2: String?): Int {
        val key = buildKeyWithSuffix(integer, s, s1, s2, countKey)
        var count = cache[key]
        if (count == null) {
            count = SpHelper.getInstance(spName).getInt(key, 0)
            cache[key] = count
        }
        val currentTime = System.currentTimeMillis()
        // 最后一次展示日期
        val showTime = getShowTime(integer, s, s1, s2)
        // 最后展示日期和当前日期不同时,重置
        if (!TimeUtils.isSameDay(currentTime, showTime)) {
            SpHelper.getInstance(spName).putInt(key, 0)
            cache[key] = 0
            return 0
        }
        return count as Int
    }

    companion object KeyBuilder {
        private val spName = "SP_fnAR"
        private val showtimeKey = "showtime"
        private val countKey = "count"
        private val recorder = ImpressionRecorder()

        fun getRecorder() = recorder

        private fun buildKeyWithSuffix(integer: Int?, s: String?, s1: String?, s2: String?, s3: String?): String {
            return AdCacheManager.buildKey(integer, s, s1, s2) + "_" + s3
        }
    }
}
