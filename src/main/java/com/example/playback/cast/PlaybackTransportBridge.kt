/*
 * Lets remote transports drive and query the local player: run transport commands, read the
 * current track, queue, flags and names, hand playback between local and remote, open stored audio
 * by track id, and receive remote state and session end.
 */
package com.example.playback.cast

import java.io.InputStream

interface PlaybackTransportBridge {
    fun executeLocalTransportCommand(action: String, positionMs: Long?)
    fun currentLocalTrackSnapshot(): ConnectMediaItemPayload?
    fun currentPlaybackFlags(): Triple<Boolean, Long, Long>
    fun currentQueuePayload(controllerName: String?): ConnectLoadPayload?
    fun currentRadioAndLiveNames(): Triple<String?, String?, String?>
    fun resumeLocalAtPosition(positionMs: Long?)
    fun pauseLocalPlayback()
    fun loadRemotePlaybackIntoLocal(payload: ConnectLoadPayload)
    fun openOfflineOrLocalAudioStream(trackId: String): Pair<Long, InputStream>?
    fun onExternalRemoteStateSynced(snapshot: ConnectRemoteStateSnapshot)
    fun onRemoteSessionEnded(lastPositionMs: Long?)
}
