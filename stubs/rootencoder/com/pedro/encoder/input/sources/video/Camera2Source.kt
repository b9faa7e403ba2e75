// Stand-in for the camera streaming library (RootEncoder): only what LiveVideo uses. The camera is a
// device: this takes the cameras that CameraManager lists and switches between them, and draws nothing.
package com.pedro.encoder.input.sources.video

import android.content.Context
import android.hardware.camera2.CameraManager

class Camera2Source(context: Context) {
    private val ids = context.getSystemService(CameraManager::class.java)?.cameraIdList.orEmpty()
    private var current = 0

    /** The camera in use, or null when the phone has none. */
    internal val cameraId: String? get() = ids.getOrNull(current)

    /**
     * Cycles through every listed camera id, where RootEncoder toggles between the front and back
     * facing cameras.
     */
    fun switchCamera() {
        if (ids.isNotEmpty()) current = (current + 1) % ids.size
    }
}
