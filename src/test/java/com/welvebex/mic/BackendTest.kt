/*
 * Checks the native post bridge against a local HTTP server on a free port. Every request is
 * logged as its method, URI, User-Agent and body. Every reply comes back to the page as a
 * window.nativeDone call carrying the request's id. One path is answered with an error status, to
 * show that an error body still reaches the page.
 */
package com.welvebex.mic

import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class BackendTest {
    private val seen = mutableListOf<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { x ->
            synchronized(seen) {
                // Kept under a lock because the server's handler thread appends while the test
                // thread reads.
                seen += "${x.requestMethod} ${x.requestURI} ${x.requestHeaders.getFirst("User-Agent")} " +
                    x.requestBody.readBytes().decodeToString()
            }
            // The video code is refused, as the backend does for one it doesn't know.
            val (code, body) = if (x.requestURI.path == "/lic/tv.php") 404 to """{"ok":false,"error":"Unknown code"}"""
                else 200 to """{"ok":true,"label":"Pro"}"""
            // The bodies are plain ASCII, so the character count equals the byte length.
            x.sendResponseHeaders(code, body.length.toLong())
            x.responseBody.use { it.write(body.toByteArray()) }
        }
        start()
    }

    /**
     * Points mic.server at this server before any Host is built, so the app's requests arrive
     * here, as the seen list shows.
     */
    init { System.setProperty("mic.server", "http://127.0.0.1:${server.address.port}") }

    @After fun stopServer() { server.stop(0); System.clearProperty("mic.server") }

    private fun Host.answer(id: Int): String {
        // Waits for the reply to this id, since each post's result is evaluated in the page.
        until { lastJs()?.startsWith("window.nativeDone($id,") == true }
        return lastJs()!!
    }

    @Test fun requestsReachTheBackendAndTheReplyThePage() {
        val h = Host()
        h.native.post(1, "/lic/api.php", """{"device":"d1"}""")
        assertEquals("""window.nativeDone(1, "{\"ok\":true,\"label\":\"Pro\"}")""", h.answer(1))
        h.native.post(2, "/assets/logo.png", "")
        h.answer(2)
        h.native.post(3, "/lic/tv.php", """{"code":"X"}""")
        assertEquals("""window.nativeDone(3, "{\"ok\":false,\"error\":\"Unknown code\"}")""", h.answer(3))
        assertEquals(listOf("""POST /lic/api.php MicApp/1.0 {"device":"d1"}""", "GET /assets/logo.png MicApp/1.0 ",
            """POST /lic/tv.php MicApp/1.0 {"code":"X"}"""), seen)
    }

    @Test fun aPathOutsideTheAllowedOnesNeverLeaves() {
        val h = Host()
        h.native.post(4, "/admin/users", "")
        assertEquals("""window.nativeDone(4, "{\"ok\":false,\"error\":\"No internet connection to mic-server.example\"}")""",
            h.answer(4))
        // Nothing was logged, so the request was refused before any connection was made.
        assertTrue(seen.isEmpty())
    }
}
