/*
 * Lets this package name the cache's AdAdapter without an import.
 */
package com.ad.config.mediation.adapter

typealias AdAdapter = com.ad.config.cache.adapter.AdAdapter
