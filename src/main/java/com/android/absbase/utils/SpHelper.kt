/*
 * Named SharedPreferences files, each with one shared SpHelper per name. Every getter and putter
 * reads or edits the private file of that name through AppContext's context.
 */
package com.android.absbase.utils

import android.content.Context
import android.content.SharedPreferences
import com.android.absbase.AppContext
import java.util.concurrent.ConcurrentHashMap

/**
 * One SharedPreferences file of the application, by name.
 */
class SpHelper private constructor(private val name: String) {
    /**
     * Looked up on each access instead of being stored in a field.
     */
    private val prefs: SharedPreferences
        get() = AppContext.context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun getLong(key: String, def: Long): Long = prefs.getLong(key, def)

    /**
     * apply() updates memory at once, so a following get sees the value, and it writes to disk in
     * the background.
     */
    fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()

    fun getInt(key: String, def: Int): Int = prefs.getInt(key, def)

    fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

    fun getString(key: String, def: String?): String? = prefs.getString(key, def)

    /**
     * Passing null removes the key.
     */
    fun putString(key: String, value: String?) = prefs.edit().putString(key, value).apply()

    fun getBoolean(key: String, def: Boolean): Boolean = prefs.getBoolean(key, def)

    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    companion object {
        private val helpers = ConcurrentHashMap<String, SpHelper>()

        @JvmStatic
        fun getInstance(name: String): SpHelper = helpers.getOrPut(name) { SpHelper(name) }
    }
}
