/*
 * Lets this package name the core AdapterExecutor without an import.
 */
package com.ad.config.mediation.adapter

typealias AdapterExecutor = com.ad.config.core.adapter.AdapterExecutor
