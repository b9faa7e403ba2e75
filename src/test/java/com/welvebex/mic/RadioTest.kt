/*
 * Tests the radio push (Streamer) against Peer, a local server that speaks the Shoutcast v1,
 * Shoutcast v2 and Icecast source handshakes. Peer records the handshake and the audio sent after
 * it, and serves listener stats by path. Each test checks the login line or headers the app sends
 * and that state reaches live. It also checks that sent audio arrives and is counted and that the
 * polled listener count shows. The refusals test maps server answers to the page's messages.
 * Streamer is stopped after each test so no push outlives it.
 */
package com.welvebex.mic

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import kotlin.concurrent.thread

/** A local server: takes a source the way Shoutcast or Icecast does, answers reply, and serves stats GETs. */
private class Peer(private val reply: String, private val stats: Map<String, String> = emptyMap(), port: Int = 0) :
    AutoCloseable {
    /**
     * Port 0 picks a free port; a fixed port is used when the stats server must sit right next to
     * a source server.
     */
    private val server = ServerSocket(port)
    val port get() = server.localPort
    /**
     * Written on the connection's thread and read by the test, hence volatile.
     */
    @Volatile var head = ""                    // what the source said before the reply
    /**
     * ByteArrayOutputStream's methods are synchronized, so the test can read it while the serving
     * thread copies into it.
     */
    val received = ByteArrayOutputStream()     // what it sent after it

    /**
     * Each accepted socket is served on its own daemon thread; close() makes accept() throw, which
     * ends the loop.
     */
    init { thread(isDaemon = true) { while (true) serve(try { server.accept() } catch (e: IOException) { break }) } }

    /**
     * Reads bytes up to a newline or the end of the stream and drops a trailing CR, so CRLF and LF
     * lines read the same.
     */
    private fun line(inp: InputStream) = generateSequence { inp.read().takeIf { it >= 0 && it != '\n'.code } }
        .map { it.toChar() }.joinToString("").trimEnd('\r')

    private fun serve(s: Socket) = thread(isDaemon = true) {
        s.use {
            val inp = s.getInputStream()
            val first = line(inp)
            // A GET is a stats request: it gets the body set for its path, or a 404 when none is
            // set, and then the connection ends.
            if (first.startsWith("GET ")) {
                val body = stats[first.split(" ")[1]]
                s.getOutputStream().write((if (body == null) "HTTP/1.0 404 Not Found\r\n\r\n"
                    else "HTTP/1.0 200 OK\r\n\r\n$body").toByteArray())
                return@thread
            }
            var h = first
            // Icecast's SOURCE request is followed by header lines up to a blank one, while
            // Shoutcast sends only a password line.
            if (first.startsWith("SOURCE ")) while (true) { h += "\n" + (line(inp).ifEmpty { break }) }
            head = h
            s.getOutputStream().write(reply.toByteArray())
            // Everything after the reply is kept until the source closes the connection.
            inp.copyTo(received)
        }
    }

    override fun close() = server.close()
}

@RunWith(RobolectricTestRunner::class)
class RadioTest {
    /**
     * 3000 bytes, so the bridge counts 3000 / 1024 = 2 kb.
     */
    private val audio = ByteArray(3000) { (it * 7).toByte() }

    @After fun stopStream() = Streamer.stop()

    private fun Host.status() = JSONObject(native.status())

    private fun cfg(type: String, port: Int) = JSONObject().put("type", type).put("host", "127.0.0.1")
        .put("port", port).put("password", "secret").put("name", "Studio")

    /** A Shoutcast source port and, one below it, its stats port. */
    private fun shoutcast(reply: String, stats: Map<String, String>): Pair<Peer, Peer> {
        // The stats peer binds one port below the source; if that port is taken, the bind throws
        // and another pair is tried.
        while (true) {
            val source = Peer(reply)
            try { return Peer("", stats, source.port - 1) to source } catch (e: IOException) { source.close() }
        }
    }

    /** Streams to source: live, the audio arrives and is counted, and the server's listener count shows. */
    private fun streams(h: Host, cfg: JSONObject, source: Peer, listeners: Int) {
        assertEquals("", h.native.startStream(cfg.toString()))
        until { h.status().getString("state") == "live" }
        h.native.send(Base64.getEncoder().encodeToString(audio))
        // ISO-8859-1 maps each byte to one char, so this compares the raw bytes.
        until { source.received.toString(Charsets.ISO_8859_1).endsWith(String(audio, Charsets.ISO_8859_1)) }
        assertEquals(2, h.status().getInt("kb"))
        // The first count is polled 15 s after the start.
        until(20000) { h.status().getInt("listeners") == listeners }
    }

    @Test fun shoutcastV2() {
        val (stats, source) = shoutcast("OK2\r\nicy-cap:11\r\n\r\n", mapOf("/stats?sid=3&json=1" to """{"currentlisteners":4}"""))
        stats.use { source.use {
            val h = Host()
            streams(h, cfg("sc2", stats.port).put("sid", 3), source, 4)
            // Shoutcast v2 logs in with the password, a colon, # and the stream id.
            assertEquals("secret:#3", source.head)
            // After OK2 the source sends its content type and station name headers before the
            // audio.
            assertTrue(source.received.toString().startsWith("content-type:audio/mpeg\r\nicy-name:Studio\r\n"))
            h.idle()
            assertEquals("Studio — live on radio", shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.getStringExtra("text"))
        } }
    }

    @Test fun shoutcastV1() {
        val (stats, source) = shoutcast("OK2\r\n", mapOf("/7.html" to "<html><body>5,1,9,32,5,128,Song</body></html>"))
        stats.use { source.use {
            streams(Host(), cfg("sc1", stats.port).put("sid", 3), source, 5)
            // Shoutcast v1 sends the bare password.
            assertEquals("secret", source.head)
        } }
    }

    @Test fun icecast() {
        val json = """{"icestats":{"source":[{"listenurl":"http://h:1/other","listeners":1},
            {"listenurl":"http://h:1/live","listeners":6}]}}"""
        Peer("HTTP/1.0 200 OK\r\n\r\n", mapOf("/status-json.xsl" to json)).use { ice ->
            streams(Host(), cfg("ice", ice.port).put("user", "dj").put("mount", "live"), ice, 6)
            val auth = Base64.getEncoder().encodeToString("dj:secret".toByteArray())
            assertTrue(ice.head, ice.head.startsWith("SOURCE /live HTTP/1.0\n"))
            // Basic auth carries the base64 of user, colon and password.
            assertTrue(ice.head, ice.head.contains("\nAuthorization: Basic $auth\n"))
        }
    }

    /** A stop while the server has yet to answer the handshake stays off when the server then accepts. */
    @Test fun stopDuringHandshake() {
        ServerSocket(0).use { server ->
            val h = Host()
            // The configured port is one below the listening socket because the Shoutcast source
            // connects one port up.
            assertEquals("", h.native.startStream(cfg("sc1", server.localPort - 1).toString()))
            server.accept().use { s ->
                s.soTimeout = 10000
                // Reading one byte shows the login has begun before the stop.
                s.getInputStream().read()   // the password line has come
                h.native.stopStream()
                s.getOutputStream().write("OK2\r\n".toByteArray())
                // Reading to the end of the stream waits for the app to close the socket after the
                // late OK2.
                s.getInputStream().readBytes()   // until the source hangs up
            }
            assertEquals("off", h.status().getString("state"))
        }
    }

    @Test fun refusals() {
        val h = Host()
        fun refused(cfg: JSONObject): String {
            assertEquals("", h.native.startStream(cfg.toString()))
            // Errors arrive asynchronously, so each case waits for one and stops the push before
            // the next case.
            until { h.status().getString("error").isNotEmpty() }
            return h.status().getString("error").also { h.native.stopStream() }
        }
        Peer("Invalid password\r\n").use { assertEquals("Wrong password (or stream ID)", refused(cfg("sc1", it.port - 1))) }
        Peer("HTTP/1.0 401 Unauthorized\r\n\r\n").use { assertEquals("Wrong password or user name", refused(cfg("ice", it.port))) }
        Peer("HTTP/1.0 403 Forbidden\r\n\r\n").use {
            assertEquals("Mount point is already in use or not allowed", refused(cfg("ice", it.port)))
        }
        // The port is freed at once, so the connection is refused.
        val closed = ServerSocket(0).use { it.localPort }
        assertEquals("Server is not answering on that port", refused(cfg("ice", closed)))

        assertEquals("Type the server address and password in Settings first.",
            h.native.startStream(cfg("sc2", 8000).put("host", " ").toString()))
        assertEquals("off", h.status().getString("state"))
    }
}
