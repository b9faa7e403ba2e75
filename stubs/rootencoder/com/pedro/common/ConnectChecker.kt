// Stand-in for the camera streaming library (RootEncoder): only what LiveVideo uses.
package com.pedro.common

/** The connection callbacks of a stream. */
interface ConnectChecker {
    fun onConnectionStarted(url: String)
    fun onConnectionSuccess()
    fun onConnectionFailed(reason: String)
    fun onDisconnect()
    fun onAuthError()
    fun onAuthSuccess()
}
