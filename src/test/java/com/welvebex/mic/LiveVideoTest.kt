/*
 * Exercises LiveVideo through the page bridge, using shadow cameras, Robolectric's permission
 * shadows and a local socket as the RTMP server. LiveVideo is a single object, so each test ends
 * by closing it, which keeps its state out of the next test.
 */
package com.welvebex.mic

import android.Manifest.permission.CAMERA
import android.content.Context
import android.hardware.camera2.CameraManager
import android.view.View
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import java.net.ServerSocket
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class LiveVideoTest {
    private val app = RuntimeEnvironment.getApplication()

    @After fun closeCamera() = LiveVideo.close()

    /**
     * Registers a shadow camera so CameraManager lists an id and open() gets past its no-camera
     * check.
     */
    private fun addCamera(id: String) = shadowOf(app.getSystemService(CameraManager::class.java))
        .addCamera(id, ShadowCameraCharacteristics.newCameraCharacteristics())

    private fun Host.status() = JSONObject(native.videoStatus())

    /** The app with the camera allowed, opened at 720p. */
    private fun opened(): Host {
        addCamera("0"); addCamera("1")
        shadowOf(app).grantPermissions(CAMERA)
        return Host().apply { native.videoOpen(44100, "720p"); idle() }
    }

    @Test fun openWithoutACameraTellsThePage() {
        shadowOf(app).grantPermissions(CAMERA)
        val h = Host()
        // No camera was added, so the page gets the message through videoOpened and the preview
        // surface stays hidden.
        h.native.videoOpen(44100, "720p")
        assertEquals("window.videoOpened(\"No camera found on this phone.\")", h.lastJs())
        assertEquals(View.GONE, h.surface.visibility)
    }

    @Test fun openShowsThePreviewAndQualitiesChange() {
        val h = opened()
        // Success is reported as an empty string, and the surface is shown.
        assertEquals("window.videoOpened('')", h.lastJs())
        assertEquals(View.VISIBLE, h.surface.visibility)
        assertTrue(h.status().getBoolean("open"))
        // A quality change succeeds while nothing is pushing; an unknown name returns prepare()'s
        // message and leaves the quality at 1080p.
        assertEquals("", h.native.videoQuality("1080p"))
        assertEquals("1080p", h.status().getString("quality"))
        assertEquals("Unknown quality: 4k", h.native.videoQuality("4k"))
        h.native.videoClose(); h.idle()
        assertEquals(View.GONE, h.surface.visibility)
        assertFalse(h.status().getBoolean("open"))
    }

    @Test fun cameraPermissionIsAskedFirst() {
        addCamera("0")
        shadowOf(app).denyPermissions(CAMERA)
        val h = Host()
        // The activity asks for the mic at startup; that dialog is answered first so the camera
        // request is the next one.
        h.answerPermissions()      // the startup dialog
        h.native.videoOpen(44100, "480p"); h.idle()
        // Request code 11 is the camera request, and the page gets no answer until that dialog
        // returns.
        assertEquals(11, shadowOf(h.act).lastRequestedPermission.requestCode)
        shadowOf(app).grantPermissions(CAMERA)
        h.answerPermissions()
        assertEquals("window.videoOpened('')", h.lastJs())

        h.native.videoClose(); h.idle()
        // This time the permission is denied, so the answer leads to a message naming the camera
        // and no preview.
        shadowOf(app).denyPermissions(CAMERA)
        h.native.videoOpen(44100, "480p"); h.idle()
        h.answerPermissions()
        assertTrue(h.lastJs()!!.contains("needs the camera"))
        assertEquals(View.GONE, h.surface.visibility)
    }

    @Test fun pushGoesLiveAndStops() {
        val h = opened()
        // A url that isn't RTMP is refused at once, before any connection is made.
        assertEquals("The server must start with rtmp:// or rtmps://", h.native.videoStart("http://127.0.0.1/live/key", "Studio"))
        ServerSocket(0).use { server ->
            assertEquals("", h.native.videoStart("rtmp://127.0.0.1:${server.localPort}/live/key", "Studio"))
            // Accepting the connection lets the push proceed, and the test then waits for state
            // live.
            server.accept().close()
            until { h.status().getString("state") == "live" }
            h.idle()
            // Going live starts MicService with the stream name in its text.
            val started = shadowOf(app).nextStartedService
            assertEquals(MicService::class.java.name, started.component!!.className)
            assertEquals("Studio — live on video", started.getStringExtra("text"))
            // Sends 4096 zero bytes, so kb is 4096 / 1024 = 4.
            h.native.videoPcm(Base64.getEncoder().encodeToString(ByteArray(4096)))
            assertEquals(4, h.status().getInt("kb"))
            // The quality can't change while the push runs.
            assertEquals("Stop the live video before changing the quality.", h.native.videoQuality("480p"))
        }
        h.native.videoStop()
        assertEquals("off" to false, h.status().let { it.getString("state") to it.getBoolean("live") })
    }

    @Test fun pushWithNothingListeningFails() {
        val h = opened()
        // The socket closes right after taking a free port, so nothing listens there and the push
        // fails.
        val port = ServerSocket(0).use { it.localPort }
        h.native.videoStart("rtmp://127.0.0.1:$port/live/key", "Studio")
        until { h.status().getString("state") == "failed" }
        assertFalse(h.status().getBoolean("live"))
        assertTrue(h.status().getString("error").isNotEmpty())
    }
}
