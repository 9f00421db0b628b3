/*
 * Parses a comma-separated list of integer ranges and answers whether a number falls inside any of
 * them. parse splits the input on commas, then splits each piece on dashes, and stores each range
 * as an inclusive two-element list of start and end. contains checks those lists in order.
 */
package com.pribelio.function

import com.pribelio.utils.StringSplitter

class RangeSet {
    private val ranges = ArrayList<ArrayList<Int>>()

    operator fun contains(value: Int): Boolean {
        for (intList in ranges) {
            val from = intList[0]
            val to = intList[1]
            if (from <= value && to >= value) return true
        }
        return false
    }

    override fun toString(): String {
        return ranges.joinToString {
            "${it[0]}-${it[1]}"
        }
    }

    companion object {
        fun parse(input: String): RangeSet {
            val set = RangeSet()
            val rangeStrings = StringSplitter.split(input, "\\s*,\\s*").toMutableList()
            if (rangeStrings.isEmpty()) {
                // An empty input still yields one range, which spans 0 to Int.MAX_VALUE when no
                // number is read from it.
                rangeStrings.add("-")
            }
            for (rangeString in rangeStrings) {
                var start = 0
                var end = Int.MAX_VALUE
                val rangeNumbers = StringSplitter.splitToInts(rangeString, "\\s*-\\s*", -1)
                if (rangeNumbers.size >= 2) {
                    start = rangeNumbers[0]
                    end = rangeNumbers[1]
                } else if (rangeNumbers.size == 1) {
                    start = rangeNumbers[0]
                    end = rangeNumbers[0]
                }
                // An end of -1 means the range is open-ended
                if (end == -1) end = Int.MAX_VALUE
                // A reversed range such as "9-3" collapses to the single value 9.
                if (end < start) end = start
                set.ranges.add(arrayListOf(start, end))
            }
            return set
        }
    }
}
