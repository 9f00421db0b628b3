package com.ad.config.model.type

/**
 * The ad networks that a slot may use, one bit each.
 */
object AdTypes {
    private val NAMES = listOf("facebook", "vungle", "adcolony", "displayio", "ironsource")

    /**
     * The bits of the named networks; unknown names add nothing.
     */
    fun fromNames(names: List<String>): Int {
        var types = 0
        for (name in names) {
            val index = NAMES.indexOf(name.lowercase())
            if (index >= 0) types = types or (1 shl index)
        }
        return types
    }
}
