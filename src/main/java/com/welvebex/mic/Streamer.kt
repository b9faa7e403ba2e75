/*
 * Streams MP3 audio to a streaming server as a source client on one worker thread, while a second
 * thread polls the server's stats page for the listener count. Callers hand base64 chunks to push,
 * which puts them in a bounded queue. The worker connects, performs the ice or sc1/sc2 handshake,
 * then drains the queue into the socket until it fails or is stopped. After a failure the worker
 * sleeps with doubling backoff, clears the queue and reconnects. The UI reads the volatile fields
 * through status, and push drops chunks until start has set want.
 */
package com.welvebex.mic

import android.util.Base64
import java.io.BufferedInputStream
import java.io.OutputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pushes encoded audio (base64 MP3 chunks) to a Shoutcast / Icecast server
 * over a raw TCP socket, reconnecting with backoff and polling the server
 * for the listener count while live.
 */
object Streamer {
    /**
     * Connection settings, where type selects the handshake, the socket port and the stats page
     * that is polled.
     */
    data class Cfg(
        val type: String,      // sc2 | sc1 | ice
        val host: String,
        val port: Int,
        val password: String,
        val sid: Int,
        val mount: String,
        val user: String,
        val name: String,
        val bitrate: Int,
    )

    /**
     * Set by start before either thread launches and read by both threads; if it is null, either
     * thread exits at once.
     */
    private var cfg: Cfg? = null
    /**
     * Shared run flag checked by push, the worker loop, pump and statsLoop, so clearing it ends
     * streaming even without an interrupt.
     */
    @Volatile private var want = false
    /**
     * Current worker; run compares itself with this reference to detect that a later stop or start
     * has replaced it.
     */
    private var worker: Thread? = null
    private var statsThread: Thread? = null

    // Bounded buffer of audio chunks waiting to be sent.
    private val queue = LinkedBlockingQueue<ByteArray>(400)

    // ---- read by the UI via polling ----
    @Volatile var state: String = "off"      // off | connecting | live | retrying
    /**
     * Last user-facing failure message; run also treats a non-empty value as a reason to report
     * retrying rather than connecting.
     */
    @Volatile var error: String = ""
    @Volatile var sentBytes: Long = 0
    /**
     * A value of -1 means unknown: either not polled yet or the stats page gave no number.
     */
    @Volatile var listeners: Int = -1
    /**
     * Wall-clock millis of the first successful handshake since start, kept across reconnects so
     * liveFor covers the whole session; 0 means never live.
     */
    @Volatile var liveSince: Long = 0

    /**
     * Fills in defaults and normalises values: the mount gets a leading slash (live becomes
     * /live), sid is at least 1, a blank user becomes source, and CR/LF in the name become spaces
     * so it cannot break the header lines it is sent in.
     */
    fun cfgFrom(j: JSONObject): Cfg = Cfg(
        type = j.optString("type", "sc2"),
        host = j.optString("host").trim(),
        port = j.optInt("port", 8000),
        password = j.optString("password"),
        sid = maxOf(1, j.optInt("sid", 1)),
        mount = j.optString("mount", "/live").trim().let { if (it.startsWith("/")) it else "/$it" },
        user = j.optString("user", "source").trim().ifEmpty { "source" },
        name = j.optString("name", "Maple Radio").replace(Regex("[\r\n]"), " "),
        bitrate = j.optInt("bitrate", 128),
    )

    @Synchronized
    fun start(c: Cfg) {
        // Ends any previous session first so only one worker and one stats thread exist; start,
        // stop and the live check in run all lock this object.
        stop()
        cfg = c
        want = true
        state = "connecting"; error = ""; sentBytes = 0; listeners = -1; liveSince = 0
        // Drops audio left over from an earlier session.
        queue.clear()
        worker = Thread({ run() }, "maple-stream").also { it.start() }
        statsThread = Thread({ statsLoop() }, "maple-stats").also { it.isDaemon = true; it.start() }
    }

    @Synchronized
    fun stop() {
        want = false
        // Interrupting wakes a worker that is waiting in the queue poll or the backoff sleep, and
        // nulling the reference makes the live check in run reject the old worker.
        worker?.interrupt(); worker = null
        statsThread?.interrupt(); statsThread = null
        queue.clear()
        state = "off"; liveSince = 0
    }

    /** Queues a base64-encoded MP3 chunk for sending. */
    fun push(b64: String) {
        if (!want) return
        // Undecodable input is silently discarded.
        val bytes = try { Base64.decode(b64, Base64.DEFAULT) } catch (e: Exception) { return }
        // Back-pressure: keep latest, drop oldest if full.
        if (!queue.offer(bytes)) { queue.poll(); queue.offer(bytes) }
    }

    /**
     * liveFor is whole seconds since the first go-live, so 90 500 ms gives 90; kb is whole KiB, so
     * 3000 bytes gives 2.
     */
    fun status(): JSONObject = JSONObject()
        .put("state", state)
        .put("error", error)
        .put("liveFor", if (liveSince > 0) (System.currentTimeMillis() - liveSince) / 1000 else 0L)
        .put("kb", sentBytes / 1024)
        .put("listeners", listeners)
        .put("queued", queue.size)

    // ---------------- networking ----------------

    private fun run() {
        val c = cfg ?: return
        // Retry delay doubles after each failure up to 10 s (2, 4, 8, 10, 10 s) and returns to 2 s
        // after a successful handshake.
        var backoff = 2000L
        while (want) {
            var sock: Socket? = null
            try {
                // A fresh session shows connecting; once it has been live or has an error, it
                // shows retrying.
                state = if (liveSince == 0L && error.isEmpty()) "connecting" else "retrying"
                sock = Socket()
                // sc1 and sc2 sources connect to the configured port plus one (8000 becomes 8001),
                // while ice uses the port itself; stats polling always uses the configured port.
                val target = if (c.type == "ice") c.port else c.port + 1
                sock.connect(InetSocketAddress(c.host, target), 8000)
                // Handshake reads give up after 10 s with SocketTimeoutException.
                sock.soTimeout = 10000
                sock.tcpNoDelay = true
                val out = sock.getOutputStream()
                val inp = BufferedInputStream(sock.getInputStream())

                if (c.type == "ice") {
                    // HTTP Basic credentials user:password, with NO_WRAP keeping the value on one
                    // header line.
                    val auth = Base64.encodeToString(("${c.user}:${c.password}").toByteArray(), Base64.NO_WRAP)
                    val req = "SOURCE ${c.mount} HTTP/1.0\r\n" +
                        "Host: ${c.host}:${c.port}\r\n" +
                        "Authorization: Basic $auth\r\n" +
                        "User-Agent: Maple-Radio\r\n" +
                        "Content-Type: audio/mpeg\r\n" +
                        "Ice-Name: ${c.name}\r\nIce-Public: 0\r\nIce-Bitrate: ${c.bitrate}\r\n\r\n"
                    out.write(req.toByteArray()); out.flush()
                    val reply = readReply(inp)
                    // Only the first reply line counts, and any status containing " 200" is
                    // accepted.
                    val status = reply.lineSequence().firstOrNull()?.trim().orEmpty()
                    if (!status.contains(" 200"))
                        throw Bad(when {
                            status.contains("401") -> "Wrong password or user name"
                            status.contains("403") -> "Mount point is already in use or not allowed"
                            else -> "Server said: ${status.ifEmpty { "nothing" }}"
                        })
                } else {
                    // Shoutcast v1/v2 preamble: password line, read OK, headers.
                    val line = if (c.type == "sc2" && c.sid > 1) "${c.password}:#${c.sid}" else c.password
                    // sc2 with a stream ID above 1 sends password:#sid (for example secret:#2);
                    // otherwise the bare password is sent.
                    out.write("$line\r\n".toByteArray()); out.flush()
                    val reply = readReply(inp)
                    // Any reply that starts with OK is accepted, whatever its case or leading
                    // whitespace.
                    val head = reply.trimStart().uppercase()
                    if (!head.startsWith("OK"))
                        throw Bad(
                            when {
                                reply.lowercase().contains("password") -> "Wrong password (or stream ID)"
                                else -> "Server said: ${reply.lineSequence().firstOrNull()?.trim()?.takeIf { it.isNotEmpty() } ?: "nothing"}"
                            }
                        )
                    // Stream headers follow the server's OK and end with a blank line, after which
                    // raw audio is written.
                    val hdr = "content-type:audio/mpeg\r\nicy-name:${c.name}\r\nicy-genre:Talk\r\n" +
                        "icy-pub:0\r\nicy-br:${c.bitrate}\r\n\r\n"
                    out.write(hdr.toByteArray()); out.flush()
                }

                // Connected — pump audio until the socket drops.
                // A stop() or new start() that came while the handshake waited on the server wins
                // over its accept: this worker is then no longer the one in charge.
                synchronized(this) {
                    if (worker !== Thread.currentThread()) return
                    state = "live"; error = ""; if (liveSince == 0L) liveSince = System.currentTimeMillis()
                }
                backoff = 2000
                // Returns only when want is cleared; a write failure throws and leads into the
                // retry path.
                pump(out)
            } catch (e: InterruptedException) {
                // An interrupt means stop or a new start took over, so the worker exits without
                // retrying.
                sock?.closeQuiet(); return
            } catch (e: Bad) {
                error = e.message ?: "Refused"
            } catch (e: Exception) {
                // Maps common network failures to messages; anything else, including a socket
                // dropped during pump, counts as a lost connection.
                error = when (e) {
                    is UnknownHostException -> "Server name not found — check the server address"
                    is ConnectException -> "Server is not answering on that port"
                    is SocketTimeoutException -> "Connection timed out — weak internet?"
                    else -> "Connection lost — reconnecting…"
                }
            } finally {
                sock?.closeQuiet()
            }

            // A stop during the attempt ends the loop here instead of sleeping.
            if (!want) return
            state = "retrying"
            try { Thread.sleep(backoff) } catch (e: InterruptedException) { return }
            backoff = minOf(10000L, backoff * 2)
            queue.clear()      // never ship stale audio after a drop
        }
    }

    /** Drains queued audio into the socket while streaming is wanted. */
    private fun pump(out: OutputStream) {
        while (want) {
            // On timeout the loop just rechecks want, so a stop is noticed within about 5 s even
            // without an interrupt.
            val chunk = queue.poll(5, TimeUnit.SECONDS) ?: continue
            out.write(chunk)
            sentBytes += chunk.size
        }
    }

    /**
     * Takes whatever a single read returns, up to 1024 bytes, as the whole reply; ISO-8859-1 maps
     * each byte to one char, so decoding cannot fail.
     */
    private fun readReply(inp: BufferedInputStream): String {
        val buf = ByteArray(1024)
        val n = inp.read(buf)
        if (n <= 0) throw Bad("The server closed the connection")
        return String(buf, 0, n, Charsets.ISO_8859_1)
    }

    private fun readLine(inp: BufferedInputStream): String {
        val sb = StringBuilder()
        while (sb.length < 512) {
            val b = inp.read()
            if (b < 0 || b == '\n'.code) break
            if (b != '\r'.code) sb.append(b.toChar())
        }
        return sb.toString().trim()
    }

    // ---------------- listener stats ----------------

    private fun statsLoop() {
        while (want) {
            try {
                val c = cfg ?: return
                // Polls only while live, so the count keeps its last value while retrying.
                if (state == "live") listeners = fetchListeners(c)
                Thread.sleep(15000)
            } catch (e: InterruptedException) {
                return
            } catch (e: Exception) {
                // keep previous count, but still wait before the next poll
                try { Thread.sleep(15000) } catch (ie: InterruptedException) { return }
            }
        }
    }

    /**
     * Plain HTTP GET that returns the body, or null on a non-200 status or any exception.
     */
    private fun get(url: String, auth: String? = null): String? {
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 5000; conn.readTimeout = 5000
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Maple Radio)")
            if (auth != null) conn.setRequestProperty("Authorization", "Basic $auth")
            if (conn.responseCode != 200) null else conn.inputStream.bufferedReader().use { it.readText() }
        } catch (e: Exception) { null }
    }

    /**
     * Returns -1 when the page is unreachable or has no usable number.
     */
    private fun fetchListeners(c: Cfg): Int {
        val root = "http://${c.host}:${c.port}"
        when (c.type) {
            "sc2" -> get("$root/stats?sid=${c.sid}&json=1")?.let {
                // sc2 returns JSON for the given sid, with the count in currentlisteners.
                return JSONObject(it).optInt("currentlisteners", -1)
            }
            "sc1" -> get("$root/7.html")?.let {
                // Takes the first number after <body> when a comma follows it, so <body>12,1,...
                // gives 12.
                val m = """<body>(\d+),""".toRegex().find(it)
                return m?.groupValues?.get(1)?.toIntOrNull() ?: -1
            }
            else -> get("$root/status-json.xsl")?.let { json ->
                val src = JSONObject(json).optJSONObject("icestats")?.opt("source") ?: return -1
                val arr = when (src) {
                    is JSONArray -> (0 until src.length()).map { src.getJSONObject(it) }
                    else -> listOf(src as JSONObject)
                }
                // Prefers the source whose listenurl ends with the configured mount, otherwise the
                // first source.
                val mine = arr.firstOrNull { it.optString("listenurl").endsWith(c.mount) } ?: arr.firstOrNull()
                return mine?.optInt("listeners", -1) ?: -1
            }
        }
        return -1
    }

    private fun Socket.closeQuiet() { try { close() } catch (e: Exception) { /* already gone */ } }
    fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    /**
     * Handshake refusal whose message becomes the error shown to the user.
     */
    private class Bad(msg: String) : Exception(msg)
}
