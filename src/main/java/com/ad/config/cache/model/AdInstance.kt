/*
 * Lets this package name the cache's AdInstance without an import.
 */
package com.ad.config.cache.model

typealias AdInstance = com.ad.config.cache.instance.AdInstance
