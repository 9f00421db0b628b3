package com.pribelio

import android.util.Base64
import com.android.absbase.utils.PreferenceHelper
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

/**
 * The online server, on 127.0.0.1: it serves the files of a folder, and at /config the folder's
 * config.json in the server's format (Base64 between two wrapper characters on each side); in
 * the .json files it serves, "{server}" stands for its own address. [use] points the app's
 * "online_server" setting at it.
 */
class LocalServer(private val root: File) : AutoCloseable {
    /**
     * Port 0 has the system pick a free port; url reads the one actually bound.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val name = exchange.requestURI.path.trimStart('/')
            val file = File(root, name)
            val body = when {
                // "config" is matched before any file of that name; NO_WRAP keeps the Base64 on
                // one line, so only the code sits between the wrappers.
                name == "config" -> ("xx" + Base64.encodeToString(File(root, "config.json").readText().replace("{server}", url).toByteArray(), Base64.NO_WRAP) + "yy").toByteArray()
                file.isFile && name.endsWith(".json") -> file.readText().replace("{server}", url).toByteArray()
                file.isFile -> file.readBytes()
                else -> null
            }
            if (body == null) {
                // A length of -1 sends no body at all, which is what an empty 404 needs with this
                // server.
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            // Each exchange is closed here, after either branch, so no request is left open.
            exchange.close()
        }
        server.start()
    }

    fun use(): LocalServer = apply { PreferenceHelper.getInstance().putString("online_server", url) }

    override fun close() = server.stop(0)
}
