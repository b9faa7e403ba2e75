// Stand-in for the camera streaming library (RootEncoder): only what LiveVideo uses.
package com.pedro.encoder

/** A chunk of audio on its way to the encoder. */
class Frame(val buffer: ByteArray, val offset: Int, val size: Int, val timeStamp: Long)
