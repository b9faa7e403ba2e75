/*
 * Pushes camera video, with PCM that the page hands in as its sound, over RTMP through one
 * RtmpStream built on a Camera2Source and a PcmSource. open() must come first: it builds the
 * stream and prepares both encoders through prepare(). Until then preview(), setQuality() and
 * flip() do nothing useful, and start() reports "Open the camera first." start(), stop() and the
 * connection callbacks write state, error and live, which status() reports to the panel as JSON.
 * close() releases everything so the next open() starts fresh.
 */
package com.welvebex.mic

import android.content.Context
import android.hardware.camera2.CameraManager
import android.view.SurfaceView
import com.pedro.common.ConnectChecker
import com.pedro.encoder.Frame
import com.pedro.encoder.input.audio.GetMicrophoneData
import com.pedro.encoder.input.sources.audio.AudioSource
import com.pedro.encoder.input.sources.video.Camera2Source
import com.pedro.library.rtmp.RtmpStream
import org.json.JSONObject

/**
 * Pushes the camera, with the page's mic PCM as its sound, live over RTMP, and shows the camera
 * on the SurfaceView under the page.
 */
object LiveVideo : ConnectChecker {
    // width, height, frames per second, video bitrate
    private val qualities = mapOf(
        "480p" to intArrayOf(854, 480, 30, 1_200_000),
        "720p" to intArrayOf(1280, 720, 30, 2_500_000),
        "1080p" to intArrayOf(1920, 1080, 30, 4_500_000))

    private var stream: RtmpStream? = null
    private var camera: Camera2Source? = null
    /**
     * Shared by every RtmpStream that open() builds; only start() resets its sent counter.
     */
    private val sound = PcmSource()
    /**
     * Set by open() before prepare() runs, so a later setQuality() keeps the sample rate of the
     * last open.
     */
    private var rate = 44100
    /**
     * Only updated after both encoders prepare, so a failed quality change leaves the last good
     * one in status().
     */
    private var quality = "720p"
    /**
     * Wall-clock ms of the last onConnectionSuccess, 0 when not live; status() turns it into whole
     * seconds, e.g. 90 500 ms ago gives 90.
     */
    private var liveSince = 0L

    /**
     * Set true as soon as start() is called, before the server answers, so it can be true while
     * state is still "connecting"; stop() and onConnectionFailed() clear it.
     */
    @Volatile var live = false
    /**
     * Volatile so a read from one thread sees the latest write from another, as status() reads
     * what the callbacks write.
     */
    @Volatile private var state = "off"      // off | connecting | live | failed
    @Volatile private var error = ""

    /** Opens the camera at quality q for PCM at rate; returns "" or the message the page shows. */
    fun open(ctx: Context, rate: Int, q: String): String {
        // Checked before close(), so on a phone without cameras whatever was open stays open and
        // the message comes back at once.
        if (ctx.getSystemService(CameraManager::class.java)?.cameraIdList.isNullOrEmpty())
            return "No camera found on this phone."
        // Releases any earlier stream first, so only one RtmpStream holds the camera.
        close()
        this.rate = rate
        // The stream takes this object as its ConnectChecker, the new camera as video and the
        // shared PcmSource as audio.
        camera = Camera2Source(ctx).also { stream = RtmpStream(ctx, this, it, sound) }
        // A quality that can't be prepared leaves the camera closed.
        return prepare(q).also { if (it.isNotEmpty()) close() }
    }

    private fun prepare(q: String): String {
        val s = stream ?: return "Open the camera first."
        // An unknown quality is reported before the encoders are touched.
        val v = qualities[q] ?: return "Unknown quality: $q"
        // The page's PCM is 16-bit mono.
        if (!s.prepareVideo(v[0], v[1], v[3], v[2]) || !s.prepareAudio(rate, false, 128_000))
            // Either encoder failing gives this message, and quality keeps its previous value.
            return "This phone can't film at $q."
        quality = q
        return ""
    }

    /** Shows the camera on v; before the surface exists this waits for surfaceCreated. */
    fun preview(v: SurfaceView, w: Int = v.width, h: Int = v.height) {
        val s = stream ?: return
        // Returns without starting anything when the holder has no valid surface yet.
        val surface = v.holder.surface?.takeIf { it.isValid } ?: return
        // A running preview is stopped first, so the new size takes effect on the same stream.
        stopPreview()
        s.startPreview(surface, w, h)
    }

    fun stopPreview() { stream?.let { if (it.isOnPreview) it.stopPreview() } }

    /** Ends the push and releases the camera. */
    fun close() {
        // stop() comes first, so a running push ends before release().
        stop()
        stream?.release()
        stream = null; camera = null
    }

    fun start(url: String) {
        // Without an open stream the failure shows in status() rather than being thrown.
        val s = stream ?: run { state = "failed"; error = "Open the camera first."; return }
        // A push that is already running is stopped, so the new url replaces it.
        if (s.isStreaming) s.stopStream()
        // Resets the counters so status() shows the new push's duration and kilobytes from zero.
        state = "connecting"; error = ""; liveSince = 0; sound.sent = 0
        live = true
        s.startStream(url)
    }

    fun stop() {
        stream?.let { if (it.isStreaming) it.stopStream() }
        live = false; state = "off"; liveSince = 0
    }

    fun flip() { camera?.switchCamera() }

    /** Changes the quality, restarting the preview on v when it is shown; returns "" or a message. */
    fun setQuality(q: String, v: SurfaceView): String {
        // The encoder can't be prepared again while it pushes.
        if (stream?.isStreaming == true) return "Stop the live video before changing the quality."
        // Remembered before stopPreview(), so the preview is only restarted if it was showing.
        val shown = stream?.isOnPreview == true
        stopPreview()
        // The preview comes back whenever it was shown, whether or not prepare() succeeded.
        return prepare(q).also { if (shown) preview(v) }
    }

    /** What the panel shows. */
    fun status(): JSONObject = JSONObject()
        .put("open", stream != null)
        .put("live", live)
        .put("state", state)
        .put("error", error)
        .put("quality", quality)
        .put("liveFor", if (liveSince > 0) (System.currentTimeMillis() - liveSince) / 1000 else 0L)
        .put("kb", sound.sent / 1024)

    /** One chunk of the page's PCM, sent while the push runs. */
    fun pcm(b: ByteArray) = sound.push(b)

    override fun onConnectionStarted(url: String) {}

    override fun onConnectionSuccess() { state = "live"; liveSince = System.currentTimeMillis() }

    /**
     * Also reached from onAuthError(); stopping the stream clears isStreaming, so setQuality() is
     * allowed again.
     */
    override fun onConnectionFailed(reason: String) {
        state = "failed"; error = reason; live = false
        stream?.let { if (it.isStreaming) it.stopStream() }
    }

    override fun onDisconnect() {}

    override fun onAuthError() = onConnectionFailed("The server refused the stream key.")

    override fun onAuthSuccess() {}

    /** The page's mic as the stream's sound: what pcm() hands in goes to the encoder while running. */
    private class PcmSource : AudioSource() {
        /**
         * Counts bytes forwarded since the last start(); chunks dropped while not running aren't
         * counted.
         */
        @Volatile var sent = 0L
        @Volatile private var running = false

        /**
         * There is nothing to set up because the audio comes from push(), so creation always
         * succeeds.
         */
        override fun create(sampleRate: Int, isStereo: Boolean, echoCanceler: Boolean, noiseSuppressor: Boolean) = true
        /**
         * Stores the encoder's callback in the base class field that push() forwards to.
         */
        override fun start(getMicrophoneData: GetMicrophoneData) { this.getMicrophoneData = getMicrophoneData; running = true }
        override fun stop() { running = false }
        override fun isRunning() = running
        override fun release() {}

        fun push(b: ByteArray) {
            if (!running) return
            // Each chunk is stamped on arrival in microseconds (nanoTime / 1000).
            getMicrophoneData?.inputPCMData(Frame(b, 0, b.size, System.nanoTime() / 1000))
            sent += b.size
        }
    }
}
