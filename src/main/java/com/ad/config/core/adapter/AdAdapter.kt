/*
 * Lets this package name the cache's AdAdapter without an import.
 */
package com.ad.config.core.adapter

typealias AdAdapter = com.ad.config.cache.adapter.AdAdapter
