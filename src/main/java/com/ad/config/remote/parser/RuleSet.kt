package com.ad.config.remote.parser

import org.json.JSONArray

/**
 * Turns a service's array of rules into its config.
 */
abstract class RuleSet {
    /**
     * Subclasses are made by reflection, so each needs a no-argument constructor.
     */
    abstract fun createConfig(array: JSONArray): Rule
}
