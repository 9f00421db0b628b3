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
            ex.sendResponseHeaders(206, if (ex.requestMethod == "HEAD") -1 else body.size.toLong())
            if (ex.requestMethod != "HEAD") ex.responseBody.write(body)
            ex.close()
        }
        server.start()
        url = "http://127.0.0.1:${server.address.port}/a.bin"
    }

    @After fun stop() = server.stop(0)

    private fun exercise(connection: c) {
        connection.c("X-Test", "1")
        assertEquals(listOf("1"), connection.m()["X-Test"])
        val connected = connection.c()
        assertEquals(206, connected.F())
        assertEquals("yes", connected.n("X-Reply"))
        assertEquals(listOf("yes"), connected.g().entries.first { "X-Reply".equals(it.key, true) }.value)
        assertEquals("0123456789", connected.S().readBytes().toString(Charsets.UTF_8))
        assertEquals("1", seenHeader)
        connection.n()
    }

    @Test fun urlConnectionDownloads() {
        exercise(m.n().c(url))
        val head = m.n().c(url)
        assertTrue(head.c("HEAD"))
        head.c().F()
        assertEquals("HEAD", seenMethod)
    }

    @Test fun okHttpConnectionDownloadsAndForgetsTheResponseOnRelease() {
        val connection = n.c().c(url)
        exercise(connection)
        val connected = connection as c.c_2
        assertNull(connected.g())
        try {
            connected.F()
            assertFalse("no IOException after release", true)
        } catch (e: IOException) {
        }
    }
}
