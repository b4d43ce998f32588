/*
 * Adds one track to a cloud playlist, or queues a "playlist_add_track" pending op when that can't
 * be done now. It queues when the remote id gives no raw playlist id, when there is no non-blank
 * bearer token, when the response is not successful, or when the call throws. A queued entry
 * always keeps localPlaylistId, so the entry still points at the local playlist even when
 * playlistId is left out. A successful response's revision, if present, is saved.
 */
package com.example.data.panel

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun CloudLibrarySyncManager.addTrackToPersonalPlaylist(
    remoteId: String,
    localTrackId: String,
    localPlaylistId: Long,
) {
    val playlistId = CloudLibrarySyncManager.extractRawCloudPlaylistId(remoteId)
    // A local id whose remote id is blank ends the call here, before any token check, so nothing
    // is sent or queued.
    val trackId = CloudLibrarySyncManager.toRemoteTrackId(localTrackId).ifBlank { return }
    val token = sessionManager.currentBearerToken()?.takeIf { it.isNotBlank() }
    if (playlistId == null || token == null) {
        enqueuePendingOp(JSONObject().apply {
            put("op", "playlist_add_track")
            put("localPlaylistId", localPlaylistId)
            if (playlistId != null) {
                put("playlistId", playlistId)
            }
            put("trackId", trackId)
        })
        return
    }

    val body = JSONObject().apply {
        put("trackId", trackId)
        // The id goes out twice, as a single field and as a one-element array.
        put("trackIds", JSONArray(listOf(trackId)))
    }

    val currentToken = token!!  // SAFETY: unwrapped non-null token after inline null-check
    val success = runCatching {
        val response = apiProvider().addTracksToLibraryPlaylist(
            "Bearer $currentToken",
            playlistId,
            body.toJsonRequestBody(),
        )
        if (!response.isSuccessful) {
            return@runCatching false
        }
        val responseBody = response.body()?.use { resp: okhttp3.ResponseBody -> resp.string() }.orEmpty()
        extractRevision(responseBody)?.let { saveRevision(it) }
        true
    }.getOrDefault(false)

    // A non-success status and a thrown exception both give false here, so either one queues the
    // add with the resolved playlistId.
    if (!success) {
        enqueuePendingOp(JSONObject().apply {
            put("op", "playlist_add_track")
            put("localPlaylistId", localPlaylistId)
            put("playlistId", playlistId)
            put("trackId", trackId)
        })
    }
}
