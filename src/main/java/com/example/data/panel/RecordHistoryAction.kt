/*
 * Records a play of one media item in the cloud library history, or queues it for a later sync.
 * run normalises the id and skips blank ids and repeats of the same item within 15 seconds, using
 * a key and a timestamp kept on the manager. It then posts the entry with the session's bearer
 * token and saves any revision that comes back. With no token, a non-success status or any
 * exception, the same entry is queued together with its play time.
 */
package com.example.data.panel

import java.util.Locale

import org.json.JSONObject

internal class RecordHistoryAction(
    private val mediaType: String,
    private val rawTargetId: String,
    private val manager: CloudLibrarySyncManager,
    private val title: String?,
    private val subtitle: String?
) {
            suspend fun run() {        val normalizedMediaType = mediaType.lowercase(Locale.ROOT)
        // Track ids are converted to their remote form. Every other type only has surrounding
        // whitespace trimmed.
        val normalizedId = if (normalizedMediaType == "track") {
                                    CloudLibrarySyncManager.toRemoteTrackId(rawTargetId)
                    } else {
                                    rawTargetId.trim()
                    }
        // Ids that are blank, or that become blank after normalising, are dropped without sending
        // or queuing anything.
        if (normalizedId.isBlank()) return

        // Skip repeated pushes of the same item within 15 seconds.
        val dedupeKey = "$mediaType:$normalizedId"
        val now = System.currentTimeMillis()
        // Example: a push at 100000 ms blocks the same key until 115000 ms, so a call at 110000 ms
        // returns here and one at 116000 ms goes on. The key uses mediaType as passed, not its
        // lowercased form.
        if (dedupeKey == manager.lastHistoryPushKey.get() && now - manager.lastHistoryPushAtMs.get() < 15_000L) {
                                    return
                    }
        // The key and time are stored before the request is sent. A push that then fails still
        // suppresses the same item for 15 seconds, and its entry is queued below instead.
        manager.lastHistoryPushKey.set(dedupeKey)
        manager.lastHistoryPushAtMs.set(now)

                        val accessToken = manager.sessionManager.currentBearerToken()
                    ?.takeIf { it.isNotBlank() }
                if (accessToken != null) {
                        // The type is sent under both mediaType and type. The id goes under
                        // targetId, plus a type-specific key for track, radio and live_radio,
                        // matched ignoring case; other types get only targetId.
                        val body = JSONObject().apply {
                                put("mediaType", mediaType)
                                put("type", mediaType)
                                put("targetId", normalizedId)
                                if (mediaType.equals("track", ignoreCase = true)) {
                                                put("trackId", normalizedId)
                                    } else if (mediaType.equals("radio", ignoreCase = true)) {
                                                put("radioId", normalizedId)
                                    } else if (mediaType.equals("live_radio", ignoreCase = true)) {
                                                put("liveRadioId", normalizedId)
                                    }
                                if (!title.isNullOrBlank()) put("title", title)
                                if (!subtitle.isNullOrBlank()) put("subtitle", subtitle)
                                put("deviceId", manager.sessionManager.resolveDeviceId())
                                put("deviceName", manager.sessionManager.resolveDeviceModel())
                            }
                        // runCatching turns any thrown exception into false, so network errors
                        // fall through to the queue instead of escaping run.
                        val remoteRecorded = runCatching {
                                val response = manager.apiProvider().recordLibraryHistory(
                                            "Bearer $accessToken",
                                            manager.toJsonRequestBody(body)
                                        )
                                if (!response.isSuccessful) {
                                                false
                                    } else {
                                                // A missing body is parsed as an empty string, and
                                                // the revision is saved only when one is found.
                                                val revision = manager.extractRevision(response.body()?.use { it.string() } ?: "")
                                if (revision != null) {
                                                manager.saveRevision(revision)
                                    }
                                true
                    }
            }.getOrDefault(false)
            if (remoteRecorded) {
                                    return
                    }
                }

                        // No token or the request failed: queue the entry for a later sync.
                        manager.enqueuePendingOp(
            JSONObject().apply {
                            // playedAtMs keeps the time taken before the dedupe check. A later
                            // sync therefore reports when the play happened, not when it was sent.
                            put("op", "history")
                            put("mediaType", mediaType)
                            put("targetId", normalizedId)
                            if (!title.isNullOrBlank()) put("title", title)
                            if (!subtitle.isNullOrBlank()) put("subtitle", subtitle)
                            put("playedAtMs", now)
                        }
        )
    }
}
