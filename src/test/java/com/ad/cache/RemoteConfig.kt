package com.ad.cache

import com.ad.config.ConfigProvider
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Puts the ad framework's remote config in place: the string values, and each unit's rule (networks) under its unit id. */
fun remoteConfig(strings: String, vararg slots: Pair<String, String>) {
    // Unit "11" holds the string values; each slot adds a rule that is switched on and lists its
    // networks.
    File(RuntimeEnvironment.getApplication().filesDir, "remote_config.json").writeText(
        "{\"11\":[{$strings}]" + slots.joinToString("") { ",\"${it.first}\":[{\"switch\":1,\"atype2\":\"${it.second}\"}]" } + "}")
    // register() reads the file, so it has to come after the write.
    ConfigProvider.register()
}
