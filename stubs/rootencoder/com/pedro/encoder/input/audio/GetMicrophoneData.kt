// Stand-in for the camera streaming library (RootEncoder): only what LiveVideo uses.
package com.pedro.encoder.input.audio

import com.pedro.encoder.Frame

/** Where an audio source hands its PCM. */
interface GetMicrophoneData {
    fun inputPCMData(frame: Frame)
}
