// Stand-in for the camera streaming library (RootEncoder): only what LiveVideo uses. The encoders and
// the preview renderer are a device and are not rebuilt: a stream opens a TCP connection to the RTMP
// URL's host and port and reports through the callbacks; it encodes and sends no media.
package com.pedro.library.rtmp

import android.content.Context
import android.view.Surface
import com.pedro.common.ConnectChecker
import com.pedro.encoder.Frame
import com.pedro.encoder.input.audio.GetMicrophoneData
import com.pedro.encoder.input.sources.audio.AudioSource
import com.pedro.encoder.input.sources.video.Camera2Source
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI

class RtmpStream(context: Context, private val connectChecker: ConnectChecker,
                 private val videoSource: Camera2Source, private val audioSource: AudioSource) {
    var isStreaming = false
        private set
    var isOnPreview = false
        private set
    @Volatile private var socket: Socket? = null
    // Takes the audio that the source hands on; nothing is encoded.
    private val encoder = object : GetMicrophoneData { override fun inputPCMData(frame: Frame) {} }

    /**
     * Bitrate and fps are ignored and no encoder is set up; only the size and the camera are
     * checked.
     */
    fun prepareVideo(width: Int, height: Int, bitrate: Int, fps: Int = 30): Boolean =
        videoSource.cameraId != null && width > 0 && height > 0 && width % 2 == 0 && height % 2 == 0

    fun prepareAudio(sampleRate: Int, isStereo: Boolean, bitrate: Int): Boolean =
        audioSource.init(sampleRate, isStereo, false, false)

    /**
     * The surface and size are ignored and nothing is drawn; only the flag changes.
     */
    fun startPreview(surface: Surface, width: Int, height: Int) { isOnPreview = true }

    fun stopPreview() { isOnPreview = false }

    fun startStream(endPoint: String) {
        isStreaming = true
        audioSource.start(encoder)
        connectChecker.onConnectionStarted(endPoint)
        val s = Socket().also { socket = it }
        Thread {
            try {
                val u = URI(endPoint)
                s.connect(InetSocketAddress(u.host, if (u.port > 0) u.port else 1935), 5000)
                // Success is reported as soon as TCP connects, with no RTMP handshake or publish,
                // which RootEncoder completes before it calls onConnectionSuccess.
                if (socket === s) connectChecker.onConnectionSuccess()
            } catch (e: Exception) {
                if (socket === s) connectChecker.onConnectionFailed(e.message ?: e.toString())
            }
        }.apply { isDaemon = true }.start()
    }

    fun stopStream(): Boolean {
        isStreaming = false
        socket?.close(); socket = null
        audioSource.stop()
        return true
    }

    fun release() {
        if (isStreaming) stopStream()
        stopPreview()
    }
}
