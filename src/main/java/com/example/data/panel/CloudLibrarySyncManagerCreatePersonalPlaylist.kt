/*
 * Creates a cloud playlist from a name, description and local track ids, then links the local
 * playlist to it by storing the returned key. It queues through enqueuePlaylistCreateOp when there
 * is no token, the request fails or throws, or the body doesn't parse as a playlist. The queued
 * values are the same trimmed and filtered ones, and the local playlist's remote id is then left
 * unchanged.
 */
package com.example.data.panel

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun CloudLibrarySyncManager.createPersonalPlaylist(
    name: String,
    description: String,
    localTrackIds: List<String>,
    localPlaylistId: Long,
) {
    // A name that is blank after trimming ends the call, and nothing is queued.
    val normalizedName = name.trim().ifBlank { return }
    val normalizedDescription = description.trim()
    // Local ids that map to a blank remote id are dropped, so three ids with one unmappable become
    // two.
    val trackIds = localTrackIds
        .map { CloudLibrarySyncManager.toRemoteTrackId(it) }
        .filter { it.isNotBlank() }

    val token = sessionManager.currentBearerToken()?.takeIf { it.isNotBlank() }
    if (token == null) {
        enqueuePlaylistCreateOp(localPlaylistId, normalizedName, normalizedDescription, trackIds)
        return
    }

    val body = JSONObject().apply {
        put("name", normalizedName)
        put("description", normalizedDescription)
        // An empty list is left out of the body rather than sent as an empty array.
        if (trackIds.isNotEmpty()) {
            put("trackIds", JSONArray(trackIds))
        }
    }
    val currentToken = token!!  // SAFETY: unwrapped non-null token after inline null-check
    val createdPlaylist = runCatching {
        val response = apiProvider().createLibraryPlaylist(
            "Bearer $currentToken",
            body.toJsonRequestBody(),
        )
        if (!response.isSuccessful) {
            return@runCatching null
        }
        val responseBody = response.body()?.use { it.string() }.orEmpty()
        extractRevision(responseBody)?.let { saveRevision(it) }
        PanelJsonParser.parseSingleCloudPlaylist(responseBody)
    }.getOrNull()

    if (createdPlaylist == null) {
        enqueuePlaylistCreateOp(localPlaylistId, normalizedName, normalizedDescription, trackIds)
        return
    }

    // This runs only after a parsed playlist comes back, and stores toCloudPlaylistKey of its id.
    dao.updatePlaylistRemoteId(localPlaylistId, CloudLibrarySyncManager.toCloudPlaylistKey(createdPlaylist.id))
}
