// Stand-in for the camera streaming library (RootEncoder): only what LiveVideo uses.
package com.pedro.encoder.input.sources.audio

import com.pedro.encoder.input.audio.GetMicrophoneData

/** A stream's audio source; the stream inits, starts and stops it. */
abstract class AudioSource {
    protected var getMicrophoneData: GetMicrophoneData? = null

    fun init(sampleRate: Int, isStereo: Boolean, echoCanceler: Boolean, noiseSuppressor: Boolean): Boolean =
        create(sampleRate, isStereo, echoCanceler, noiseSuppressor)

    protected abstract fun create(sampleRate: Int, isStereo: Boolean, echoCanceler: Boolean, noiseSuppressor: Boolean): Boolean
    abstract fun start(getMicrophoneData: GetMicrophoneData)
    abstract fun stop()
    abstract fun isRunning(): Boolean
    abstract fun release()
}
