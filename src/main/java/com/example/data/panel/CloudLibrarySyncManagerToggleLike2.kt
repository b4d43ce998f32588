/*
 * Applies a like or unlike to a library target optimistically: local likes state changes first,
 * and then the change is sent to the server. If there is no usable bearer token, or the request
 * throws or returns a non-success status, the same change is queued as a pending "like_toggle" op
 * instead. On success, any revision found in the response body is saved.
 */
package com.example.data.panel

import org.json.JSONObject

private suspend fun CloudLibrarySyncManager.toggleLikeSuspend(
    type: CloudLikeTargetType,
    rawTargetId: String,
    targetLiked: Boolean
) {
    val targetId = CloudLikesState.normalizeTargetId(type, rawTargetId)
    // A target id that normalizes to blank stops here, before any local or remote change.
    if (targetId.isBlank()) return
    updateLocalLikesState(type, targetId, targetLiked)
    val token = sessionManager.currentBearerToken()?.takeIf { it.isNotBlank() }
    if (token == null) {
        enqueuePendingOp(
            JSONObject().apply {
                put("op", "like_toggle")
                put("targetType", type.wireValue)
                put("targetId", targetId)
                put("liked", targetLiked)
            }
        )
        return
    }
    // Each value is sent under two keys, targetType/type and targetId/id.
    val payload = JSONObject().apply {
        put("targetType", type.wireValue)
        put("type", type.wireValue)
        put("targetId", targetId)
        put("id", targetId)
        put("liked", targetLiked)
    }
    val success = runCatching {
        val response = apiProvider().toggleLibraryLike("Bearer $token", payload.toJsonRequestBody())
        if (!response.isSuccessful) return@runCatching false
        val body = response.body()?.use { it.string().orEmpty() }.orEmpty()
        // The revision is saved only when extractRevision finds one, and a success status still
        // counts as success without it.
        extractRevision(body)?.let { saveRevision(it) }
        true
    }.getOrDefault(false)
    // A failed request is queued so it can be retried later.
    if (!success) {
        enqueuePendingOp(
            JSONObject().apply {
                put("op", "like_toggle")
                put("targetType", type.wireValue)
                put("targetId", targetId)
                put("liked", targetLiked)
            }
        )
    }
}
