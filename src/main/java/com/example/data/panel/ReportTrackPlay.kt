/*
 * Sends one play report for a track to the panel API.
 */
package com.example.data.panel

/**
 * Reports a play of the given track (best-effort; failures are ignored). No effect for blank [remoteTrackId].
 */
suspend fun reportTrackPlay(api: UpMusicPanelApi, remoteTrackId: String) {
    if (remoteTrackId.isBlank()) return
    // Any exception is caught and the result discarded.
    runCatching { api.recordTrackPlay(remoteTrackId) }
}
