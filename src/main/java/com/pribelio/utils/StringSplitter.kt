/*
 * Splits trimmed text on a regex separator; splitToInts maps unparsable parts to the default, so "
 * 1,x,3 " with "," and -1 gives [1, -1, 3].
 */
package com.pribelio.utils

// splitter for num vals
object StringSplitter {
  fun split(str: String, split: String): List<String> {
    return str.trim().split(split.toRegex())
  }

  fun splitToInts(str: String, split: String, defaultValue: Int): List<Int> {
    return split(str, split).map { it.toIntOrNull() ?: defaultValue }
  }
}
