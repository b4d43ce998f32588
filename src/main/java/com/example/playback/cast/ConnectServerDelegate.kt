/*
 * Callbacks for remote controllers attaching, sending commands or loads, reading playback state,
 * and fetching track bytes.
 */
package com.example.playback.cast

import java.io.InputStream

interface ConnectServerDelegate {
    fun onRemoteControllerAttached(controllerName: String?)
    fun onRemoteCommand(controllerName: String, action: String, positionMs: Long?, volume: Float?)
    fun onRemoteLoadPlayback(payload: ConnectLoadPayload)
    fun currentStateSnapshot(): ConnectRemoteStateSnapshot
    /**
     * A null result means no stream is returned for that track.
     */
    fun openMediaStreamBytes(trackId: String): Pair<Long, InputStream>?
}
