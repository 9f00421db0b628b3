package com.ad.config.cache

/**
 * Example: range 30 holds 0..29; range 0 holds nothing.
 */
object CRangeChecker {
    /**
     * Whether a value (0..99) falls in the first [range] percent.
     */
    fun isInRange(value: Int, range: Int): Boolean = value in 0 until range
}
