package com.pribelio.function

import com.pribelio.R

/**
 * The output frame ratios the editor offers; [label] is the "w:h" text that themes name
 * ("1:16:9" gives "16:9").
 */
enum class AspectRatio(val label: String, val widthUnits: Int, val heightUnits: Int) {
    RATIO_16_9("16:9", 16, 9),
    RATIO_9_16("9:16", 9, 16),
    RATIO_1_1("1:1", 1, 1),
    RATIO_4_3("4:3", 4, 3),
    RATIO_3_4("3:4", 3, 4);

    /**
     * Same text as label, so screens can read either.
     */
    val title: String get() = label

    val iconRes: Int get() = R.drawable.icon_edit_size_format

    companion object {
        fun all(): List<AspectRatio> = values().toList()

        fun getDefault(): AspectRatio = RATIO_16_9

        /**
         * Alias of getDefault; both give 16:9.
         */
        fun defaultRatio(): AspectRatio = getDefault()

        /**
         * A null current never matches.
         */
        fun isSameRatio(current: AspectRatio?, ratio: AspectRatio): Boolean = current == ratio
    }
}
