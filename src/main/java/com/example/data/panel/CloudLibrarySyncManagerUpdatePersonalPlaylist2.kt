/*
 * Saves a playlist's new name, description and optional track order locally, then pushes them to
 * the cloud playlist. It queues a "playlist_update" op instead when the remote id yields no cloud
 * id, when no non-blank token exists, or when the request throws or fails. Any revision found in a
 * successful response is saved.
 */
package com.example.data.panel

import org.json.JSONArray
import org.json.JSONObject

private suspend fun CloudLibrarySyncManager.updatePersonalPlaylistSuspend(
    name: String,
    description: String,
    localPlaylistId: Long,
    orderedLocalTrackIds: List<String>?,
    remoteId: String
) {
    val cleanName = name.trim()
    // A name that trims to empty aborts the whole update, but an empty description is allowed.
    if (cleanName.isEmpty()) return
    val cleanDesc = description.trim()
    dao.updatePlaylistTitleDescription(localPlaylistId, cleanName, cleanDesc)
    // A null order leaves the tracks untouched, both locally and in the payload. Blank remote ids
    // are dropped, so this list can be shorter than the local one.
    val remoteTrackIds = orderedLocalTrackIds
        ?.map { localId -> CloudLibrarySyncManager.toRemoteTrackId(localId) }
        ?.filter { it.isNotBlank() }
    if (orderedLocalTrackIds != null && remoteTrackIds != null) {
        val known = loadTracksMap(orderedLocalTrackIds)
        // Only ids found by loadTracksMap are kept, in their given order. For example, [a, b, c]
        // with b unknown stores [a, c].
        dao.replacePlaylistTracks(localPlaylistId, orderedLocalTrackIds.filter { known.containsKey(it) })
    }
    val cloudId = CloudLibrarySyncManager.extractRawCloudPlaylistId(remoteId)
    val token = sessionManager.currentBearerToken()?.takeIf { it.isNotBlank() }
    if (cloudId == null || token == null) {
        enqueuePendingOp(
            JSONObject().apply {
                put("op", "playlist_update")
                put("localPlaylistId", localPlaylistId)
                // When the remote id cannot be parsed, the queued op carries only localPlaylistId
                // to identify the playlist.
                if (cloudId != null) put("playlistId", cloudId)
                put("name", cleanName)
                put("description", cleanDesc)
                if (remoteTrackIds != null) put("trackIds", JSONArray(remoteTrackIds))
            }
        )
        return
    }
    val payload = JSONObject().apply {
        put("name", cleanName)
        put("description", cleanDesc)
        if (remoteTrackIds != null) put("trackIds", JSONArray(remoteTrackIds))
    }
    val success = runCatching {
        val response = apiProvider().updateLibraryPlaylist("Bearer $token", cloudId, payload.toJsonRequestBody())
        if (!response.isSuccessful) return@runCatching false
        val body = response.body()?.use { it.string().orEmpty() }.orEmpty()
        extractRevision(body)?.let { saveRevision(it) }
        true
    }.getOrDefault(false)
    // A failed request is queued so it can be retried later.
    if (!success) {
        enqueuePendingOp(
            JSONObject().apply {
                put("op", "playlist_update")
                put("localPlaylistId", localPlaylistId)
                // cloudId is known to be non-null here, so it is always included.
                put("playlistId", cloudId)
                put("name", cleanName)
                put("description", cleanDesc)
                if (remoteTrackIds != null) put("trackIds", JSONArray(remoteTrackIds))
            }
        )
    }
}
