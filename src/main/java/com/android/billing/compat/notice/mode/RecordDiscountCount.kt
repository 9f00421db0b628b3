/*
 * Serializable per-product record of current and next discount numbers plus last-check and delay
 * times.
 */
package com.android.billing.compat.notice.mode

import java.io.Serializable

class RecordDiscountCount(
    val productId: String,
    var currentDiscountNumber: Int,
    var nextDiscountNumber: Int,
    var lastCheckTime: Long,
    var delayTime: Long
):Serializable {
    private val version: Long = 546832135
}
