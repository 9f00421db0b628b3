package com.ad.config.cache

import java.util.concurrent.ConcurrentHashMap

/**
 * A cache for objects.
 */
class ObjectCache {
    private val cache = ConcurrentHashMap<String, Any?>()

    operator fun get(key: String): Any? {
        // ConcurrentHashMap rejects null values, which is why put takes a non-null value. A
        // missing key gives null.
        return if (cache.containsKey(key)) cache[key] else null
    }

    fun put(key: String, value: Any) {
        cache[key] = value
    }

    operator fun contains(key: String): Boolean {
        return cache.containsKey(key)
    }

    /**
     * Returns the removed value, or null if the key was absent.
     */
    fun remove(key: String): Any? {
        return cache.remove(key)
    }

    fun drainAll(): MutableCollection<Any?> {
        // copy the values, the live view would be emptied by clear()
        val drainedValues: MutableCollection<Any?> = ArrayList<Any?>(cache.values)
        cache.clear()
        return drainedValues
    }
}
