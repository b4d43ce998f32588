/*
 * Saves the last playback session as one JSON string in private shared preferences and rebuilds it
 * on load. save first normalizes the snapshot: it keeps a window of at most 100 tracks around the
 * current one, clamps position, speed and repeat mode, and caps the served radio ids. It then
 * serializes the result, and an empty queue erases the stored entry instead. load parses the
 * string back, skips malformed tracks and radios, re-clamps values, and gives null when nothing
 * usable remains. The companion functions that normalize, serialize and parse need no Context.
 */
package com.example.playback

import android.content.Context
import com.example.data.local.TrackEntity
import org.json.JSONArray
import org.json.JSONObject

class PlaybackSessionStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE
    )

    /**
     * The empty-queue branch is required, not just a shortcut: normalizeForPersistence calls
     * coerceIn(0, queue.lastIndex), which throws when lastIndex is -1.
     */
    fun save(snapshot: PlaybackSessionSnapshot) {
        if (snapshot.queue.isEmpty()) {
            clear()
            return
        }
        val normalized = normalizeForPersistence(snapshot)
        val raw = serialize(normalized)
        // apply writes asynchronously, and each save replaces the whole stored session under one
        // key.
        prefs.edit().putString(KEY_SESSION_JSON, raw).apply()
    }

    fun load(): PlaybackSessionSnapshot? {
        val raw = prefs.getString(KEY_SESSION_JSON, null) ?: return null
        // Any exception thrown while rebuilding becomes null, so a corrupt entry acts like no
        // entry; the stored string is left in place until the next save or clear.
        return runCatching { deserialize(raw) }.getOrNull()
    }

    fun clear() {
        prefs.edit().remove(KEY_SESSION_JSON).apply()
    }

    companion object {
        private const val PREFS_NAME = "upmusic_playback_session_v1"
        private const val KEY_SESSION_JSON = "last_session_json"
        /**
         * Written into every record as the version field.
         */
        private const val SCHEMA_VERSION = 1
        const val MAX_PERSISTED_QUEUE_SIZE = 100
        /**
         * Positions within the last 2.5 seconds of a track longer than 2.5 seconds are saved as 0.
         */
        private const val END_OF_TRACK_RESET_THRESHOLD_MS = 2_500L
        /**
         * Caps the saved served radio ids, keeping the most recent ones.
         */
        private const val MAX_PERSISTED_RADIO_SERVED_IDS = 120

        /**
         * Requires a non-empty queue. An out-of-range index is first pulled into range, so a
         * 10-track queue with currentIndex 15 saves index 9.
         */
        internal fun normalizeForPersistence(snapshot: PlaybackSessionSnapshot): PlaybackSessionSnapshot {
            val currentIndex = snapshot.currentIndex.coerceIn(0, snapshot.queue.lastIndex)
            val (queueWindow, currentIndexInWindow) = sliceWindow(
                tracks = snapshot.queue,
                focusIndex = currentIndex,
                maxSize = MAX_PERSISTED_QUEUE_SIZE
            )
            val safeCurrent = queueWindow[currentIndexInWindow]
            // Uses the snapshot's duration when it is positive, otherwise the current track's own
            // duration, which can still be 0.
            val safeDuration = (snapshot.durationMs ?: 0L)
                .takeIf { it > 0L }
                ?: safeCurrent.durationMs
            // A position close to the end of the track restarts from the beginning on restore.
            val safePosition = snapshot.positionMs.coerceAtLeast(0L).let { raw ->
                if (safeDuration > END_OF_TRACK_RESET_THRESHOLD_MS &&
                    raw >= safeDuration - END_OF_TRACK_RESET_THRESHOLD_MS
                ) {
                    // With duration 180000, the reset starts at 177500, so positions 178000 and
                    // 200000 both become 0.
                    0L
                } else if (safeDuration > 0L) {
                    // Clamping only applies when duration is at most 2500: with duration 2000, a
                    // position of 5000 becomes 2000.
                    raw.coerceAtMost(safeDuration)
                } else {
                    // With an unknown duration of 0 the non-negative position is kept as is.
                    raw
                }
            }

            return snapshot.copy(
                queue = queueWindow,
                currentIndex = currentIndexInWindow,
                positionMs = safePosition,
                durationMs = safeDuration,
                repeatMode = when (snapshot.repeatMode) {
                    // Any repeat mode other than 1 or 2 is stored as 0. Both radio states are
                    // saved with loading flags false. For served ids, distinct keeps the first
                    // occurrence of each id, and takeLast keeps the last 120 of that order.
                    1, 2 -> snapshot.repeatMode
                    else -> 0
                },
                playbackSpeed = snapshot.playbackSpeed.coerceIn(0.5f, 2.0f),
                activeRadio = snapshot.activeRadio?.copy(isLoadingMore = false),
                activeLiveRadio = snapshot.activeLiveRadio?.copy(isReconnecting = false),
                radioServedIds = snapshot.radioServedIds
                    .filter { it.isNotBlank() }
                    .distinct()
                    .takeLast(MAX_PERSISTED_RADIO_SERVED_IDS)
            )
        }

        /**
         * Nullable fields are left out when null. For durationMs, org.json drops the key on a null
         * value, and deserialize then falls back to the current track's duration.
         */
        internal fun serialize(snapshot: PlaybackSessionSnapshot): String {
            val root = JSONObject().apply {
                put("version", SCHEMA_VERSION)
                put("currentIndex", snapshot.currentIndex)
                put("positionMs", snapshot.positionMs)
                put("durationMs", snapshot.durationMs)
                put("shuffleEnabled", snapshot.shuffleEnabled)
                put("repeatMode", snapshot.repeatMode)
                put("playbackSpeed", snapshot.playbackSpeed)
                put("savedAtMs", snapshot.savedAtMs)
                put("queue", JSONArray().apply {
                    snapshot.queue.forEach { track ->
                        put(trackToJson(track))
                    }
                })
                // The radio objects are nested only when present; deserialize reads a missing
                // object as null.
                snapshot.activeRadio?.let { radio ->
                    put("activeRadio", JSONObject().apply {
                        put("radioId", radio.radioId)
                        put("streamKey", radio.streamKey)
                        put("name", radio.name)
                        put("genre", radio.genre)
                        radio.coverUrl?.let { put("coverUrl", it) }
                        put("artists", JSONArray().apply {
                            radio.artists.forEach { put(it) }
                        })
                    })
                }
                snapshot.activeLiveRadio?.let { live ->
                    put("activeLiveRadio", JSONObject().apply {
                        put("id", live.id)
                        put("name", live.name)
                        put("genre", live.genre)
                        put("city", live.city)
                        put("state", live.state)
                        put("frequency", live.frequency)
                        put("description", live.description)
                        live.coverUrl?.let { put("coverUrl", it) }
                        put("streamUrl", live.streamUrl)
                        live.proxyStreamUrl?.let { put("proxyStreamUrl", it) }
                        live.hlsStreamUrl?.let { put("hlsStreamUrl", it) }
                        live.backupStreamUrl?.let { put("backupStreamUrl", it) }
                        put("isLive", live.isLive)
                    })
                }
                // An empty list is omitted; deserialize turns a missing array into an empty list.
                if (snapshot.radioServedIds.isNotEmpty()) {
                    put("radioServedIds", JSONArray().apply {
                        snapshot.radioServedIds.forEach { put(it) }
                    })
                }
            }
            return root.toString()
        }

        /**
         * Returns null for blank text, invalid JSON, a missing queue array, or a queue in which no
         * entry survives jsonToTrack. Entries that are not objects, or that lack an id or uri, are
         * skipped rather than failing the load.
         */
        internal fun deserialize(rawJson: String): PlaybackSessionSnapshot? {
            if (rawJson.isBlank()) return null
            val root = runCatching { JSONObject(rawJson) }.getOrNull() ?: return null
            val queueJson = root.optJSONArray("queue") ?: return null
            val queue = buildList(queueJson.length()) {
                for (i in 0 until queueJson.length()) {
                    val item = queueJson.optJSONObject(i) ?: continue
                    val track = jsonToTrack(item) ?: continue
                    add(track)
                }
            }
            if (queue.isEmpty()) return null

            // Clamped against the rebuilt queue, because skipped entries can leave it shorter than
            // it was when saved.
            val currentIndex = root.optInt("currentIndex", 0).coerceIn(0, queue.lastIndex)
            // A missing durationMs falls back to the current track's duration, and negative values
            // become 0.
            val currentDuration = root.optLong("durationMs", queue[currentIndex].durationMs)
                .coerceAtLeast(0L)
            // The position is only capped at the duration here. The end-of-track reset applied at
            // save time is not repeated.
            val position = root.optLong("positionMs", 0L)
                .coerceAtLeast(0L)
                .let { raw ->
                    if (currentDuration > 0L) raw.coerceAtMost(currentDuration) else raw
                }
            val shuffleEnabled = root.optBoolean("shuffleEnabled", false)
            val repeatMode = when (root.optInt("repeatMode", 0)) {
                1 -> 1
                2 -> 2
                else -> 0
            }
            // A non-finite value falls back to 1.0. Other values are clamped to 0.5–2.0, the same
            // range used when saving.
            val speed = root.optDouble("playbackSpeed", 1.0)
                .toFloat()
                .takeIf { it.isFinite() }
                ?.coerceIn(0.5f, 2.0f)
                ?: 1.0f
            // A missing timestamp reads as 0.
            val savedAtMs = root.optLong("savedAtMs", 0L)

            // A radio without radioId or name is dropped. A blank streamKey defaults to radioId,
            // and blank artist entries are skipped.
            val activeRadio = root.optJSONObject("activeRadio")?.let { item ->
                val radioId = item.optString("radioId", "").trim()
                val streamKey = item.optString("streamKey", "").trim()
                val name = item.optString("name", "").trim()
                if (radioId.isEmpty() || name.isEmpty()) return@let null
                val artistsJson = item.optJSONArray("artists")
                val artists = buildList {
                    if (artistsJson != null) {
                        for (i in 0 until artistsJson.length()) {
                            val value = artistsJson.optString(i, "").trim()
                            if (value.isNotEmpty()) add(value)
                        }
                    }
                }
                ActiveRadioUiState(
                    radioId = radioId,
                    streamKey = streamKey.ifBlank { radioId },
                    name = name,
                    genre = item.optString("genre", ""),
                    artists = artists,
                    coverUrl = item.optString("coverUrl", "").takeIf { it.isNotBlank() },
                    isLoadingMore = false
                )
            }

            // Only blank ids are dropped here; removing duplicates and capping at 120 happen at
            // save time in normalizeForPersistence.
            val radioServedIds = buildList {
                val arr = root.optJSONArray("radioServedIds")
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        val id = arr.optString(i, "").trim()
                        if (id.isNotEmpty()) add(id)
                    }
                }
            }

            // A live radio needs an id, a name and a streamUrl, or it is dropped. Optional URLs
            // that are blank become null, and isLive defaults to true.
            val activeLiveRadio = root.optJSONObject("activeLiveRadio")?.let { item ->
                val id = item.optString("id", "").trim()
                val name = item.optString("name", "").trim()
                val streamUrl = item.optString("streamUrl", "").trim()
                if (id.isEmpty() || name.isEmpty() || streamUrl.isEmpty()) {
                    return@let null
                }
                ActiveLiveRadioUiState(
                    id = id,
                    name = name,
                    genre = item.optString("genre", ""),
                    city = item.optString("city", ""),
                    state = item.optString("state", ""),
                    frequency = item.optString("frequency", ""),
                    description = item.optString("description", ""),
                    coverUrl = item.optString("coverUrl", "").takeIf { it.isNotBlank() },
                    streamUrl = streamUrl,
                    proxyStreamUrl = item.optString("proxyStreamUrl", "").takeIf { it.isNotBlank() },
                    hlsStreamUrl = item.optString("hlsStreamUrl", "").takeIf { it.isNotBlank() },
                    backupStreamUrl = item.optString("backupStreamUrl", "").takeIf { it.isNotBlank() },
                    isLive = item.optBoolean("isLive", true),
                    isReconnecting = false
                )
            }

            return PlaybackSessionSnapshot(
                queue = queue,
                currentIndex = currentIndex,
                positionMs = position,
                durationMs = currentDuration,
                shuffleEnabled = shuffleEnabled,
                repeatMode = repeatMode,
                playbackSpeed = speed,
                activeRadio = activeRadio,
                activeLiveRadio = activeLiveRadio,
                radioServedIds = radioServedIds,
                savedAtMs = savedAtMs
            )
        }

        /**
         * Keeps about a quarter of the window before the focus and the rest after it, moved back
         * near the end so the window stays full. With 300 tracks and maxSize 100: focus 150 gives
         * tracks 125–224 with focus 25; focus 290 gives start 265 and end 300, so the window is
         * 200–299 with focus 90; focus 10 gives 0–99 with focus 10.
         */
        private fun sliceWindow(
            tracks: List<TrackEntity>,
            focusIndex: Int,
            maxSize: Int
        ): Pair<List<TrackEntity>, Int> {
            if (tracks.size <= maxSize) {
                // A queue that fits is returned unchanged with the focus as given.
                return tracks to focusIndex
            }
            val windowSize = maxSize
            val start = ((focusIndex - windowSize / 4).coerceAtLeast(0))
            val end = (start + windowSize).coerceAtMost(tracks.size)
            val trimmedStart = (end - windowSize).coerceAtLeast(0)
            // toList copies the subList view, so the saved window does not depend on the caller's
            // list.
            val trimmed = tracks.subList(trimmedStart, end).toList()
            val mappedFocus = (focusIndex - trimmedStart).coerceIn(0, trimmed.lastIndex)
            return trimmed to mappedFocus
        }

        /**
         * Nullable fields are omitted when null; jsonToTrack turns their absence back into null
         * through its blank checks.
         */
        private fun trackToJson(track: TrackEntity): JSONObject {
            return JSONObject().apply {
                put("id", track.id)
                put("uri", track.uri)
                put("title", track.title)
                put("artist", track.artist)
                put("album", track.album)
                put("durationMs", track.durationMs)
                put("mimeType", track.mimeType)
                put("fileSizeBytes", track.fileSizeBytes)
                track.sourceFolderUri?.let { put("sourceFolderUri", it) }
                put("sourceFolderName", track.sourceFolderName)
                put("sourceType", track.sourceType)
                track.artworkPath?.let { put("artworkPath", it) }
                put("isFavorite", track.isFavorite)
                track.catalogId?.let { put("catalogId", it) }
                track.genre?.let { put("genre", it) }
            }
        }

        /**
         * Tracks without an id or uri are rejected. Every other field falls back to a fixed
         * default, and negative durations and sizes become 0.
         */
        private fun jsonToTrack(json: JSONObject): TrackEntity? {
            val id = json.optString("id", "").trim()
            val uri = json.optString("uri", "").trim()
            if (id.isEmpty() || uri.isEmpty()) return null
            return TrackEntity(
                id = id,
                uri = uri,
                title = json.optString("title", "Faixa"),
                artist = json.optString("artist", ""),
                album = json.optString("album", ""),
                durationMs = json.optLong("durationMs", 0L).coerceAtLeast(0L),
                mimeType = json.optString("mimeType", "audio/mpeg"),
                fileSizeBytes = json.optLong("fileSizeBytes", 0L).coerceAtLeast(0L),
                sourceFolderUri = json.optString("sourceFolderUri", "").takeIf { it.isNotBlank() },
                sourceFolderName = json.optString("sourceFolderName", ""),
                sourceType = json.optString("sourceType", "PANEL_API"),
                artworkPath = json.optString("artworkPath", "").takeIf { it.isNotBlank() },
                isFavorite = json.optBoolean("isFavorite", false),
                catalogId = json.optString("catalogId", "").takeIf { it.isNotBlank() },
                genre = json.optString("genre", "").takeIf { it.isNotBlank() }
            )
        }
    }
}
