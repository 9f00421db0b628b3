package com.ad.config.model.type

/**
 * The ad networks that a slot may use, one bit each at the network's number (the tens of its
 * adapters' type codes): the default 502 holds Facebook, Vungle, AdColony and display.io.
 */
object AdTypes {
    private val NETWORKS = mapOf("facebook" to 1, "vungle" to 6, "adcolony" to 7, "displayio" to 8, "ironsource" to 10)

    /**
     * The bits of the named networks; unknown names add nothing.
     */
    fun fromNames(names: List<String>): Int {
        var types = 0
        for (name in names) {
            // Names match in any case. Example: ["Facebook", "IronSource"] gives 2 + 1024 = 1026.
            val network = NETWORKS[name.lowercase()] ?: continue
            types = types or (1 shl network)
        }
        return types
    }
}
