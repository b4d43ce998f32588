/*
 * Removes one track from a personal playlist in the cloud library, or queues the removal as a
 * pending operation. run maps the local ids to remote ones, sends the delete with the session's
 * bearer token, and saves any revision from a successful response. Every other outcome queues a
 * playlist_remove_track entry that carries the local playlist id.
 */
package com.example.data.panel

import org.json.JSONObject

internal class RemoveTrackFromPersonalPlaylistAction(
    private val remoteId: String,
    private val localTrackId: String,
    private val manager: CloudLibrarySyncManager,
    private val localPlaylistId: Long
) {
            suspend fun run() {        val remotePlaylistId = CloudLibrarySyncManager.extractRawCloudPlaylistId(remoteId)
        val trackId = CloudLibrarySyncManager.toRemoteTrackId(localTrackId)
        // A track id that converts to blank ends the call with nothing sent or queued.
        if (trackId.isBlank()) return

                        val accessToken = manager.sessionManager.currentBearerToken()
                    ?.takeIf { it.isNotBlank() }
                // Without a cloud playlist id or a token the removal is queued for a later sync.
                if (remotePlaylistId == null || accessToken == null) {
                        manager.enqueuePendingOp(
            JSONObject().apply {
                            put("op", "playlist_remove_track")
                            put("localPlaylistId", localPlaylistId)
                            // playlistId is written only when the remote id was found, so the
                            // queued entry may carry just the local playlist id.
                            if (remotePlaylistId != null) put("playlistId", remotePlaylistId)
                            put("trackId", trackId)
                        }
        )
        return
    }

            // Any exception, like a non-success status, yields false. On success, a revision
            // parsed from the body is saved; an empty string is parsed when there is no body.
            val ok = runCatching {
                val response = manager.apiProvider().removeTrackFromLibraryPlaylist(
                            "Bearer $accessToken",
                            remotePlaylistId,
                            trackId
                        )
                if (!response.isSuccessful) {
                                    false
                        } else {
                                    val revision = manager.extractRevision(response.body()?.use { it.string() } ?: "")
                if (revision != null) {
                                    manager.saveRevision(revision)
                        }
                    true
        }
    }.getOrDefault(false)
    if (ok) return

            // This is reached only after a failed request, so remotePlaylistId is non-null here
            // and always goes into the entry.
            manager.enqueuePendingOp(
            JSONObject().apply {
                        put("op", "playlist_remove_track")
                        put("localPlaylistId", localPlaylistId)
                        put("playlistId", remotePlaylistId)
                        put("trackId", trackId)
                    }
        )
                    }
    }
