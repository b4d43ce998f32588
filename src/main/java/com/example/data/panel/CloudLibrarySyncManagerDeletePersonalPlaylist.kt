/*
 * Deletes a cloud playlist, or queues a "playlist_delete" pending op when no non-blank token
 * exists or the request fails or throws. A remote id that yields no raw playlist id ends the call
 * with nothing sent or queued.
 */
package com.example.data.panel

import org.json.JSONObject

internal suspend fun CloudLibrarySyncManager.deletePersonalPlaylist(remoteId: String) {
    val playlistId = CloudLibrarySyncManager.extractRawCloudPlaylistId(remoteId) ?: return
    val token = sessionManager.currentBearerToken()?.takeIf { it.isNotBlank() }
    if (token == null) {
        enqueuePendingOp(JSONObject().apply {
            put("op", "playlist_delete")
            put("playlistId", playlistId)
        })
        return
    }

    val currentToken = token!!  // SAFETY: unwrapped non-null token after inline null-check
    val success = runCatching {
        val response = apiProvider().deleteLibraryPlaylist(
            "Bearer $currentToken",
            playlistId,
        )
        if (!response.isSuccessful) {
            return@runCatching false
        }
        // The body is read only to pull out a revision, and a missing revision still counts as
        // success.
        val body = response.body()?.use { it.string() }.orEmpty()
        extractRevision(body)?.let { saveRevision(it) }
        true
    }.getOrDefault(false)

    if (!success) {
        enqueuePendingOp(JSONObject().apply {
            put("op", "playlist_delete")
            put("playlistId", playlistId)
        })
    }
}
