/*
 * Runs both okdownload connection types against a local HttpServer that answers /a.bin with status
 * 206, an X-Reply header and a ten-byte body. start binds port 0 so the system picks a free port,
 * and the URL is built from that port. The handler stores the X-Test header and the method it saw
 * for the tests to check. exercise holds the checks both types share and runs before each type's
 * own ones.
 */
package com.liulishuo.okdownload.core.n

import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.io.IOException
import java.net.InetSocketAddress

class ConnectionTest {
    private lateinit var server: HttpServer
    private lateinit var url: String
    private var seenHeader: String? = null
    private var seenMethod: String? = null

    @Before fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/a.bin") { ex ->
            seenHeader = ex.requestHeaders.getFirst("X-Test")
            seenMethod = ex.requestMethod
            val body = "0123456789".toByteArray()
            ex.responseHeaders.add("X-Reply", "yes")
            // For HEAD, -1 tells HttpServer there is no body. Otherwise the length is the 10 bytes
            // written next.
            ex.sendResponseHeaders(206, if (ex.requestMethod == "HEAD") -1 else body.size.toLong())
            if (ex.requestMethod != "HEAD") ex.responseBody.write(body)
            ex.close()
        }
        server.start()
        url = "http://127.0.0.1:${server.address.port}/a.bin"
    }

    @After fun stop() = server.stop(0)

    private fun exercise(connection: DownloadConnection) {
        connection.addHeader("X-Test", "1")
        assertEquals(listOf("1"), connection.requestProperties["X-Test"])
        val connected = connection.execute()
        assertEquals(206, connected.responseCode)
        assertEquals("yes", connected.getResponseHeaderField("X-Reply"))
        // The key is matched ignoring case, so the check holds whatever casing the header name
        // arrives in.
        assertEquals(listOf("yes"), connected.responseHeaderFields.entries.first { "X-Reply".equals(it.key, true) }.value)
        assertEquals("0123456789", connected.inputStream.readBytes().toString(Charsets.UTF_8))
        // Checked after the body is read, by which point the handler has run.
        assertEquals("1", seenHeader)
        connection.release()
    }

    @Test fun urlConnectionDownloads() {
        exercise(DownloadUrlConnection.Factory().create(url))
        val head = DownloadUrlConnection.Factory().create(url)
        assertTrue(head.setRequestMethod("HEAD"))
        // Reading responseCode makes the HEAD request happen.
        head.execute().responseCode
        assertEquals("HEAD", seenMethod)
    }

    @Test fun okHttpConnectionDownloadsAndForgetsTheResponseOnRelease() {
        val connection = DownloadOkHttp3Connection.Factory().create(url)
        exercise(connection)
        val connected = connection as DownloadConnection.Connected
        // After release the response is gone: the header map reads null and responseCode throws
        // IOException.
        assertNull(connected.responseHeaderFields)
        try {
            connected.responseCode
            assertFalse("no IOException after release", true)
        } catch (e: IOException) {
        }
    }
}
