package com.android.billing.compat.notice

import com.android.absbase.utils.SpHelper

/**
 * The preferences file of the billing notices.
 */
object NoticePreferences {
    /**
     * A file separate from app_preferences, so keys here never collide with those.
     */
    @JvmStatic
    fun getInstance(): SpHelper = SpHelper.getInstance("billing_notice")
}
