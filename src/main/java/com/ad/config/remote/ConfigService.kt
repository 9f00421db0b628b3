package com.ad.config.remote

import com.ad.config.remote.parser.RuleSet
import com.android.absbase.AppContext
import com.android.absbase.helper.log.ErrorLogger
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The framework's remote config: one JSON array of rules per service id, read from the saved
 * "remote_config.json" in the app's files ({"11": [{...}], "<ad unit id>": [{...}], "replace_sku":
 * [{...}]}). A service's RuleSet turns its array into the Rule that callers read.
 */
class ConfigService private constructor() {
    private val listeners = HashMap<Int, CopyOnWriteArrayList<ConfigListener>>()

    interface ConfigListener {
        fun onConfigUpdated()
    }

    fun register(serviceId: Int, listener: ConfigListener) {
        // The list is made under the lock; adding needs no lock, as the list is copy-on-write. A
        // listener added twice is kept once.
        synchronized(listeners) { listeners.getOrPut(serviceId) { CopyOnWriteArrayList() } }.addIfAbsent(listener)
    }

    /**
     * The service's rules parsed by a new instance of [ruleSetClass], or null when the config
     * holds none for the service. An ad slot's rules stand under its unit id.
     */
    fun getConfig(serviceId: Any, ruleSetClass: Class<*>): Any? {
        // The file is read anew on every call, so a saved update shows at the next read.
        val array: JSONArray = load().optJSONArray(serviceId.toString()) ?: return null
        return (ruleSetClass.getDeclaredConstructor().newInstance() as RuleSet).createConfig(array)
    }

    private fun load(): JSONObject {
        return try {
            val file = File(AppContext.context.filesDir, FILE)
            // A missing file is an empty config; an unreadable one is logged and treated as empty.
            if (file.exists()) JSONObject(file.readText()) else JSONObject()
        } catch (e: Exception) {
            ErrorLogger.log(e)
            JSONObject()
        }
    }

    companion object {
        private const val FILE = "remote_config.json"
        val instance = ConfigService()
    }
}
