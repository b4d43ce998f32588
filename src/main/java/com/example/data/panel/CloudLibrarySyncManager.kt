/*
 * Keeps a signed-in account's likes, personal playlists, preferences and playback position in step
 * between the local database and the server's client-library endpoints. syncLibrary is the central
 * path. Under a mutex it either posts a batch of local state plus queued operations, or pulls the
 * changes since the stored revision. applyServerSnapshotLocked then rewrites the likes cache,
 * local favorite flags and playlist rows from the returned snapshot. The single-item mutators call
 * the server directly, and when there is no token or a call fails, several of them append a JSON
 * operation to a capped queue that the next batch sync sends. Revision, likes, preferences, the
 * queue and the first-sync flag all persist in one private preferences file, are mirrored in
 * StateFlows, and are wiped together by clearOnLogout.
 */
package com.example.data.panel

import android.content.Context
import com.example.data.local.PlaylistEntity
import com.example.data.local.TrackEntity
import com.example.data.local.UpMusicDao
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Two-way cloud library sync for logged-in panel accounts.
 */
class CloudLibrarySyncManager(
    context: Context,
    private val dao: UpMusicDao,
    private val apiProvider: () -> UpMusicPanelApi,
    private val sessionManager: PanelClientSessionManager,
) {
    /**
     * Holds every piece of persisted sync state. clearOnLogout clears the whole file, so any key
     * added here is also reset on logout.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Serialises syncLibrary runs only. The single-item mutators and the pending-queue writes do
     * not take this lock, so they can run while a sync is in flight.
     */
    private val syncMutex = Mutex()
    /**
     * Time of the last playback push that passed the throttle. Starting at 0 means the first push
     * always passes, because now minus 0 far exceeds the 10-second interval.
     */
    private val lastPlaybackPushAtMs = AtomicLong(0L)
    /**
     * Holds the "mediaType:id" key of the last history push. It is paired with lastHistoryPushAtMs
     * to drop repeats of the same item.
     */
    private val lastHistoryPushKey = AtomicReference<String?>(null)
    private val lastHistoryPushAtMs = AtomicLong(0L)

    /**
     * Seeded synchronously from the cached JSON while the object is built, so observers see the
     * last known likes before any network call. A missing or corrupt cache yields an empty
     * CloudLikesState.
     */
    private val _cloudLikes = MutableStateFlow(loadCachedLikes())
    val cloudLikes: StateFlow<CloudLikesState> = _cloudLikes.asStateFlow()

    /**
     * Null until preferences are cached, pushed or received in a snapshot.
     */
    private val _cloudPreferences = MutableStateFlow<CloudLibraryPreferences?>(loadCachedPreferences())
    val cloudPreferences: StateFlow<CloudLibraryPreferences?> = _cloudPreferences.asStateFlow()

    /**
     * A value of 0 means no revision is known. syncLibrary treats any value at or below 0 as a
     * reason to run a batch sync instead of a delta pull.
     */
    private val _lastSyncRevision = MutableStateFlow(prefs.getLong(KEY_REVISION, 0L))
    val lastSyncRevision: StateFlow<Long> = _lastSyncRevision.asStateFlow()

    // Callbacks invoked when a synced snapshot carries preferences or playback state.
    @Volatile
    private var onPreferencesReceived: ((CloudLibraryPreferences) -> Unit)? = null
    @Volatile
    private var onPlaybackResumeReceived: ((CloudPlaybackResumeState) -> Unit)? = null

    /**
     * Replaces both callbacks at once. They are only invoked from applyServerSnapshotLocked, on
     * the IO dispatcher while the sync mutex is held, and any exception they throw is swallowed. A
     * callback registered after a sync has finished does not receive that sync's snapshot.
     */
    fun setSyncCallbacks(
        onPreferences: (CloudLibraryPreferences) -> Unit,
        onPlaybackResume: (CloudPlaybackResumeState) -> Unit,
    ) {
        onPreferencesReceived = onPreferences
        onPlaybackResumeReceived = onPlaybackResume
    }

    /**
     * Delegates to the session manager, so the id matches the deviceId sent in batch and playback
     * payloads.
     */
    fun currentDeviceId(): String = sessionManager.resolveDeviceId()

    // ── Public sync API ──────────────────────────────────────────────────

    /**
     * Pushes local state as a batch sync when needed, otherwise pulls the
     * changes since the last known revision, and applies the server snapshot
     * locally. Returns null when not logged in or on failure; a 304 answer
     * yields an unchanged snapshot.
     *
     * `forceFull` forces a batch sync and a full pull if the batch fails.
     */
    suspend fun syncLibrary(
        forceFull: Boolean = false,
        currentPreferences: CloudLibraryPreferences? = null,
    ): CloudLibrarySnapshot? = withContext(Dispatchers.IO) {
        // The token is read before taking the lock, so a logout during the wait does not stop a
        // sync that has already started with the old token.
        val token = sessionManager.currentBearerToken()
        // Without a token the function returns null before touching the pending queue or the
        // revision.
        if (token.isNullOrBlank()) return@withContext null

        // Every return@withContext inside this block still releases the mutex, because withLock
        // unlocks in a finally block.
        syncMutex.withLock {
            // The queue is read once. These operations are what the batch payload carries under
            // "operations".
            val pendingOps = loadPendingOps()
            val initDone = prefs.getBoolean(KEY_INITIAL_SYNC_DONE, false)
            val currentRevision = _lastSyncRevision.value

            // Stays null when both requests fail or the body is blank. In that case nothing is
            // applied and the caller gets null.
            var snapshot: CloudLibrarySnapshot? = null

            // Batch sync on force, first sync, pending operations or unknown revision;
            // otherwise a delta pull.
            if (forceFull || !initDone || pendingOps.isNotEmpty() || currentRevision <= 0L) {
                // The payload is built from the current database favorites and playlists, the
                // cached likes and the given or cached preferences.
                val batchPayload = buildBatchSyncPayload(
                    baseRevision = currentRevision,
                    pendingOps = pendingOps,
                    localPreferences = currentPreferences ?: _cloudPreferences.value,
                )
                // A thrown network or serialisation error becomes null here and takes the same
                // fallback path as a non-success response.
                val batchResponse = runCatching {
                    apiProvider().syncClientLibrary(
                        authorization = "Bearer $token",
                        body = batchPayload.toJsonRequestBody(),
                    )
                }.getOrNull()

                if (batchResponse != null && batchResponse.isSuccessful) {
                    // The body is read and closed in one step. A missing body becomes an empty
                    // string.
                    val raw = batchResponse.body()?.use { it.string().orEmpty() }.orEmpty()
                    // Batch clears the pending ops it sent on success; ops queued while it was in
                    // flight stay for the next batch.
                    clearPendingOps(pendingOps)
                    // The flag is set even when the body is blank, so later calls can take the
                    // delta path once a revision is known.
                    prefs.edit().putBoolean(KEY_INITIAL_SYNC_DONE, true).apply()
                    // A blank success body leaves snapshot null. The sent ops have still been
                    // cleared, and the revision is left unchanged.
                    snapshot = if (raw.isNotBlank()) {
                        PanelJsonParser.parseCloudLibraryResponse(raw)
                    } else {
                        null
                    }
                } else {
                    // Batch failed — fall back to GET library sync; pending ops are kept for the next batch
                    val sinceRevision = if (forceFull || currentRevision <= 0L) {
                        null
                    } else {
                        currentRevision
                    }
                    // This fallback only ever reads. The queued operations remain stored and are
                    // retried on the next batch attempt.
                    val getResponse = runCatching {
                        apiProvider().getClientLibrary(
                            authorization = "Bearer $token",
                            since = sinceRevision,
                        )
                    }.getOrNull()
                    // A 304 returns early. The revision is not changed, nothing is applied, and
                    // the queued ops stay in place.
                    if (getResponse != null && getResponse.code() == 304) {
                        return@withContext CloudLibrarySnapshot(revision = currentRevision, unchanged = true)
                    }
                    if (getResponse != null && getResponse.isSuccessful) {
                        val raw = getResponse.body()?.use { it.string().orEmpty() }.orEmpty()
                        // Mark initial sync done after a successful pull as well
                        prefs.edit().putBoolean(KEY_INITIAL_SYNC_DONE, true).apply()
                        snapshot = if (raw.isNotBlank()) {
                            PanelJsonParser.parseCloudLibraryResponse(raw)
                        } else {
                            null
                        }
                    }
                }
            } else {
                // Any exception makes the whole sync return null.
                val response = runCatching {
                    apiProvider().getClientLibrary(
                        authorization = "Bearer $token",
                        since = if (currentRevision > 0L) currentRevision else null,
                    )
                }.getOrNull() ?: return@withContext null

                // A 304 answer is reported as an unchanged snapshot carrying the revision already
                // held.
                if (response.code() == 304) {
                    return@withContext CloudLibrarySnapshot(revision = currentRevision, unchanged = true)
                }
                // Any other non-success code leaves snapshot null, so the function returns null
                // without changing state.
                if (response.isSuccessful) {
                    val raw = response.body()?.use { it.string().orEmpty() }.orEmpty()
                    if (raw.isNotBlank()) {
                        snapshot = PanelJsonParser.parseCloudLibraryResponse(raw)
                    }
                }
            }

            // Apply the snapshot, or just record a newer revision
            if (snapshot != null && !snapshot.unchanged) {
                // A full apply also stores the snapshot's revision when it is positive.
                applyServerSnapshotLocked(snapshot)
            } else if (snapshot != null && snapshot.revision > currentRevision) {
                // An unchanged snapshot that still carries a higher revision only advances the
                // stored revision.
                saveRevision(snapshot.revision)
            }

            // This becomes the value of withLock, and therefore the return value of the function.
            snapshot
        }
    }

    /** Marks locally stored tracks that are liked in the cloud as favorites. */
    suspend fun reapplyCloudFavoritesToLocalDb() = withContext(Dispatchers.IO) {
        // Reads the cached cloud likes rather than the server, so the result reflects the last
        // sync or the last toggle.
        val trackIds = _cloudLikes.value.trackIds
        if (trackIds.isEmpty()) return@withContext
        // Cloud ids are mapped to local track ids before the database lookup.
        val localIds = trackIds.map { UpMusicPanelSource.toLocalTrackId(it) }
        // Tracks missing from the local database are skipped. This method only sets favorites and
        // never clears one.
        val localMap = loadTracksMap(localIds)
        for (localId in localIds) {
            val track = localMap[localId] ?: continue
            if (!track.isFavorite) {
                dao.setFavorite(localId, true)
            }
        }
    }

    /**
     * Toggles a like both locally and on the server. The local cache flips
     * immediately via the [CloudLikesState] flow so the UI updates without
     * waiting for the round-trip. If there is no usable bearer token, or the request throws or
     * returns a non-success status, the same change is queued as a pending "like_toggle" op.
     */
    suspend fun toggleLike(
        type: CloudLikeTargetType,
        rawTargetId: String,
        targetLiked: Boolean,
    ) = withContext(Dispatchers.IO) {
        val targetId = CloudLikesState.normalizeTargetId(type, rawTargetId)
        // A target id that normalizes to blank stops here, before any local or remote change.
        if (targetId.isBlank()) return@withContext
        // The update is optimistic: the cached state changes before the request and is not
        // reverted if the request fails.
        updateLocalLikesState(type, targetId, targetLiked)

        // Only track likes have a local favorite flag to mirror.
        if (type == CloudLikeTargetType.TRACK) {
            val localId = UpMusicPanelSource.toLocalTrackId(targetId)
            dao.setFavorite(localId, targetLiked)
        }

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
            return@withContext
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

        // Returns Unit so the function does not return the runCatching Result.
        Unit
    }

    /**
     * Creates a personal playlist on the server and links it to the given
     * local playlist row by storing the returned key. It queues through enqueuePlaylistCreateOp
     * when there is no token, the request fails or throws, or the body doesn't parse as a
     * playlist; the local row then keeps no remote id until a sync reconciles it.
     */
    suspend fun createPersonalPlaylist(
        localPlaylistId: Long,
        name: String,
        description: String = "",
        localTrackIds: List<String> = emptyList(),
    ) = withContext(Dispatchers.IO) {
        // A name that is blank after trimming ends the call, and nothing is queued.
        val normalizedName = name.trim().ifBlank { return@withContext }
        val normalizedDescription = description.trim()
        // Local ids that map to a blank remote id are dropped, so three ids with one unmappable become
        // two.
        val trackIds = localTrackIds
            .map { toRemoteTrackId(it) }
            .filter { it.isNotBlank() }

        // The local track links are replaced only for a real local row and only when at least one
        // id survives the remote mapping. The non-blank local ids are stored, not the remote ones.
        if (localPlaylistId > 0 && trackIds.isNotEmpty()) {
            dao.replacePlaylistTracks(localPlaylistId, localTrackIds.filter { it.isNotBlank() })
        }

        val token = sessionManager.currentBearerToken()?.takeIf { it.isNotBlank() }
        if (token == null) {
            enqueuePlaylistCreateOp(localPlaylistId, normalizedName, normalizedDescription, trackIds)
            return@withContext
        }

        val body = JSONObject().apply {
            put("name", normalizedName)
            put("description", normalizedDescription)
            // An empty list is left out of the body rather than sent as an empty array.
            if (trackIds.isNotEmpty()) {
                put("trackIds", JSONArray(trackIds))
            }
        }
        val createdPlaylist = runCatching {
            val response = apiProvider().createLibraryPlaylist(
                "Bearer $token",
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
            return@withContext
        }

        // The id is stored in prefixed form, "cloud_pl:9", so reconcilePersonalPlaylists and
        // clearOnLogout recognise the row as cloud-managed.
        if (localPlaylistId > 0) {
            dao.updatePlaylistRemoteId(localPlaylistId, toCloudPlaylistKey(createdPlaylist.id))
        }
    }

    /**
     * Saves a playlist's new name, description and optional track order locally, then pushes them
     * to the cloud playlist. It queues a "playlist_update" op instead when the remote id yields no
     * cloud id, when no non-blank token exists, or when the request throws or fails.
     */
    suspend fun updatePersonalPlaylist(
        localPlaylistId: Long,
        remotePlaylistId: String?,
        name: String,
        description: String = "",
        orderedLocalTrackIds: List<String>? = null,
    ) = withContext(Dispatchers.IO) {
        val cleanName = name.trim()
        // A name that trims to empty aborts the whole update, but an empty description is allowed.
        if (cleanName.isEmpty()) return@withContext
        val cleanDesc = description.trim()
        dao.updatePlaylistTitleDescription(localPlaylistId, cleanName, cleanDesc)
        // A null order leaves the tracks untouched, both locally and in the payload. Blank remote ids
        // are dropped, so this list can be shorter than the local one.
        val remoteTrackIds = orderedLocalTrackIds
            ?.map { localId -> toRemoteTrackId(localId) }
            ?.filter { it.isNotBlank() }
        if (orderedLocalTrackIds != null && remoteTrackIds != null) {
            val known = loadTracksMap(orderedLocalTrackIds)
            // Only ids found by loadTracksMap are kept, in their given order. For example, [a, b, c]
            // with b unknown stores [a, c].
            dao.replacePlaylistTracks(localPlaylistId, orderedLocalTrackIds.filter { known.containsKey(it) })
        }
        val cloudId = extractRawCloudPlaylistId(remotePlaylistId)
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
            return@withContext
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

    /**
     * Deletes a cloud playlist, or queues a "playlist_delete" pending op when no non-blank token
     * exists or the request fails or throws. A remote id that yields no raw playlist id ends the
     * call with nothing sent or queued; no local row is touched here.
     */
    suspend fun deletePersonalPlaylist(remoteId: String?) = withContext(Dispatchers.IO) {
        val playlistId = extractRawCloudPlaylistId(remoteId) ?: return@withContext
        val token = sessionManager.currentBearerToken()?.takeIf { it.isNotBlank() }
        if (token == null) {
            enqueuePendingOp(JSONObject().apply {
                put("op", "playlist_delete")
                put("playlistId", playlistId)
            })
            return@withContext
        }

        val success = runCatching {
            val response = apiProvider().deleteLibraryPlaylist(
                "Bearer $token",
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

    /**
     * Adds one track to a cloud playlist, or queues a "playlist_add_track" pending op when that
     * can't be done now: no raw playlist id, no non-blank bearer token, a non-success response or
     * a thrown call. A queued entry always keeps localPlaylistId, so the entry still points at the
     * local playlist even when playlistId is left out.
     */
    suspend fun addTrackToPersonalPlaylist(
        localPlaylistId: Long,
        remotePlaylistId: String?,
        localTrackId: String,
    ) = withContext(Dispatchers.IO) {
        val playlistId = extractRawCloudPlaylistId(remotePlaylistId)
        // A local id whose remote id is blank ends the call here, before any token check, so nothing
        // is sent or queued.
        val trackId = toRemoteTrackId(localTrackId).ifBlank { return@withContext }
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
            return@withContext
        }

        val body = JSONObject().apply {
            put("trackId", trackId)
            // The id goes out twice, as a single field and as a one-element array.
            put("trackIds", JSONArray(listOf(trackId)))
        }

        val success = runCatching {
            val response = apiProvider().addTracksToLibraryPlaylist(
                "Bearer $token",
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

    /**
     * Removes one track from a personal playlist in the cloud library, or queues the removal as a
     * pending operation. Every outcome but a successful request queues a playlist_remove_track
     * entry that carries the local playlist id.
     */
    suspend fun removeTrackFromPersonalPlaylist(
        localPlaylistId: Long,
        remoteId: String?,
        localTrackId: String,
    ) = withContext(Dispatchers.IO) {
        val remotePlaylistId = extractRawCloudPlaylistId(remoteId)
        val trackId = toRemoteTrackId(localTrackId)
        // A track id that converts to blank ends the call with nothing sent or queued.
        if (trackId.isBlank()) return@withContext

        val accessToken = sessionManager.currentBearerToken()
            ?.takeIf { it.isNotBlank() }
        // Without a cloud playlist id or a token the removal is queued for a later sync.
        if (remotePlaylistId == null || accessToken == null) {
            enqueuePendingOp(
                JSONObject().apply {
                    put("op", "playlist_remove_track")
                    put("localPlaylistId", localPlaylistId)
                    // playlistId is written only when the remote id was found, so the
                    // queued entry may carry just the local playlist id.
                    if (remotePlaylistId != null) put("playlistId", remotePlaylistId)
                    put("trackId", trackId)
                }
            )
            return@withContext
        }

        // Any exception, like a non-success status, yields false. On success, a revision
        // parsed from the body is saved; an empty string is parsed when there is no body.
        val ok = runCatching {
            val response = apiProvider().removeTrackFromLibraryPlaylist(
                "Bearer $accessToken",
                remotePlaylistId,
                trackId
            )
            if (!response.isSuccessful) {
                false
            } else {
                val revision = extractRevision(response.body()?.use { it.string() } ?: "")
                if (revision != null) {
                    saveRevision(revision)
                }
                true
            }
        }.getOrDefault(false)
        if (ok) return@withContext

        // This is reached only after a failed request, so remotePlaylistId is non-null here
        // and always goes into the entry.
        enqueuePendingOp(
            JSONObject().apply {
                put("op", "playlist_remove_track")
                put("localPlaylistId", localPlaylistId)
                put("playlistId", remotePlaylistId)
                put("trackId", trackId)
            }
        )
    }

    /**
     * Preferences are merged and cached locally before any network check, so an offline change
     * survives. It is not queued; the next batch sync picks it up from the cached preferences when
     * no explicit value is passed.
     */
    suspend fun pushPreferences(prefsUpdate: CloudLibraryPreferences) = withContext(Dispatchers.IO) {
        // Only non-null fields and a non-empty genre list override. For example, existing volume
        // 0.5 combined with an incoming shuffle=true keeps volume 0.5.
        val merged = mergePreferences(_cloudPreferences.value, prefsUpdate)
        _cloudPreferences.value = merged
        saveCachedPreferences(merged)

        val token = sessionManager.currentBearerToken()
        if (token.isNullOrBlank()) return@withContext
        // Serialises the whole merged state, not just the changed fields.
        val payload = preferencesToJson(merged)
        runCatching {
            val response = apiProvider().updateLibraryPreferences(
                authorization = "Bearer $token",
                body = payload.toJsonRequestBody(),
            )
            if (response.isSuccessful) {
                val raw = response.body()?.use { it.string().orEmpty() }.orEmpty()
                extractRevision(raw)?.let(::saveRevision)
            }
        }

        Unit
    }

    suspend fun pushPlaybackResume(
        mediaType: String,
        trackId: String? = null,
        radioId: String? = null,
        liveRadioId: String? = null,
        positionSec: Long = 0L,
        queueTrackIds: List<String> = emptyList(),
        force: Boolean = false,
    ) = withContext(Dispatchers.IO) {
        val token = sessionManager.currentBearerToken()
        // Playback pushes are never queued. Without a token the call is dropped.
        if (token.isNullOrBlank()) return@withContext
        val now = System.currentTimeMillis()
        // Throttles unforced pushes. With the last push at 100_000 ms and now at 105_000 ms, the
        // gap of 5_000 ms is under 10_000, so the push is skipped.
        if (!force && now - lastPlaybackPushAtMs.get() < MIN_PLAYBACK_PUSH_INTERVAL_MS) {
            return@withContext
        }
        // The timestamp is recorded before the request, so a failed push still blocks unforced
        // pushes for the next 10 seconds.
        lastPlaybackPushAtMs.set(now)

        val remoteTrackId = trackId?.let { toRemoteTrackId(it) }
            ?.takeIf { it.isNotBlank() }
        // After prefix removal and blank filtering, only the first 50 queue entries are sent.
        val queue = queueTrackIds
            .map { toRemoteTrackId(it) }
            .filter { it.isNotBlank() }
            .take(50)
        val payload = JSONObject().apply {
            // The media type is written under both "mediaType" and "type".
            put("mediaType", mediaType)
            put("type", mediaType)
            remoteTrackId?.let { put("trackId", it) }
            radioId?.takeIf { it.isNotBlank() }?.let { put("radioId", it) }
            liveRadioId?.takeIf { it.isNotBlank() }?.let { put("liveRadioId", it) }
            // Negative positions are sent as 0.
            put("positionSec", positionSec.coerceAtLeast(0L))
            if (queue.isNotEmpty()) {
                // The same queue list is sent under both "queue" and "queueTrackIds". Both keys
                // are omitted when the list is empty.
                put("queue", JSONArray(queue))
                put("queueTrackIds", JSONArray(queue))
            }
            put("deviceId", sessionManager.resolveDeviceId())
            put("deviceName", sessionManager.resolveDeviceModel())
        }

        runCatching {
            val response = apiProvider().updateLibraryPlayback(
                authorization = "Bearer $token",
                body = payload.toJsonRequestBody(),
            )
            if (response.isSuccessful) {
                val raw = response.body()?.use { it.string().orEmpty() }.orEmpty()
                extractRevision(raw)?.let(::saveRevision)
            }
        }

        Unit
    }

    /**
     * Records a play of one media item in the cloud library history, or queues it for a later
     * sync. Blank ids and repeats of the same item within 15 seconds are skipped. With no token, a
     * non-success status or any exception, the same entry is queued together with its play time.
     */
    suspend fun recordHistory(
        mediaType: String,
        rawTargetId: String,
        title: String? = null,
        subtitle: String? = null,
    ) = withContext(Dispatchers.IO) {
        val normalizedMediaType = mediaType.lowercase(Locale.ROOT)
        // Track ids are converted to their remote form. Every other type only has surrounding
        // whitespace trimmed.
        val normalizedId = if (normalizedMediaType == "track") {
            toRemoteTrackId(rawTargetId)
        } else {
            rawTargetId.trim()
        }
        // Ids that are blank, or that become blank after normalising, are dropped without sending
        // or queuing anything.
        if (normalizedId.isBlank()) return@withContext

        // Skip repeated pushes of the same item within 15 seconds.
        val dedupeKey = "$mediaType:$normalizedId"
        val now = System.currentTimeMillis()
        // Example: a push at 100000 ms blocks the same key until 115000 ms, so a call at 110000 ms
        // returns here and one at 116000 ms goes on. The key uses mediaType as passed, not its
        // lowercased form.
        if (dedupeKey == lastHistoryPushKey.get() && now - lastHistoryPushAtMs.get() < MIN_HISTORY_DEDUP_MS) {
            return@withContext
        }
        // The key and time are stored before the request is sent. A push that then fails still
        // suppresses the same item for 15 seconds, and its entry is queued below instead.
        lastHistoryPushKey.set(dedupeKey)
        lastHistoryPushAtMs.set(now)

        val accessToken = sessionManager.currentBearerToken()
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
                put("deviceId", sessionManager.resolveDeviceId())
                put("deviceName", sessionManager.resolveDeviceModel())
            }
            // runCatching turns any thrown exception into false, so network errors
            // fall through to the queue instead of escaping.
            val remoteRecorded = runCatching {
                val response = apiProvider().recordLibraryHistory(
                    "Bearer $accessToken",
                    body.toJsonRequestBody()
                )
                if (!response.isSuccessful) {
                    false
                } else {
                    // A missing body is parsed as an empty string, and
                    // the revision is saved only when one is found.
                    val revision = extractRevision(response.body()?.use { it.string() } ?: "")
                    if (revision != null) {
                        saveRevision(revision)
                    }
                    true
                }
            }.getOrDefault(false)
            if (remoteRecorded) {
                return@withContext
            }
        }

        // No token or the request failed: queue the entry for a later sync.
        enqueuePendingOp(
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

    suspend fun clearOnLogout() = withContext(Dispatchers.IO) {
        // Reset the in-memory state and the persisted sync cache.
        _cloudLikes.value = CloudLikesState()
        _cloudPreferences.value = null
        _lastSyncRevision.value = 0L
        // Clearing the whole file also removes the pending queue and the initial-sync flag, so the
        // next login starts with a batch sync from revision 0.
        prefs.edit().clear().apply()

        // Drop any locally-cached playlists that were created via cloud
        // sync. We do this by remoteId prefix so user-created local
        // playlists are not affected.
        val cached = dao.getAllRemotePlaylists()
        // Only rows with the "cloud_pl:" prefix are deleted. Rows without a remote id, and rows
        // with other remote id forms, stay.
        for (playlist in cached) {
            if (playlist.remoteId?.startsWith(CLOUD_PLAYLIST_PREFIX) == true) {
                dao.deletePlaylist(playlist.id)
            }
        }

        Unit
    }

    // ── Internal: snapshot application ───────────────────────────────────

    private suspend fun applyServerSnapshotLocked(snapshot: CloudLibrarySnapshot) {
        // The revision is stored first, and only when it is positive.
        if (snapshot.revision > 0L) saveRevision(snapshot.revision)

        // 1) Cloud-likes cache.
        val nextLikes = CloudLikesState(
            trackIds = snapshot.likedTrackIds.toSet(),
            liveRadioIds = snapshot.likedLiveRadioIds.toSet(),
            radioIds = snapshot.likedRadioIds.toSet(),
            artistKeys = snapshot.likedArtistKeys.map { it.lowercase() }.toSet(),
            playlistIds = snapshot.likedPlaylistIds.toSet(),
            catalogIds = snapshot.likedCatalogIds.toSet(),
        )
        // Replaces the whole likes state, so any optimistic toggle not reflected by the server is
        // dropped.
        _cloudLikes.value = nextLikes
        saveCachedLikes(nextLikes)

        // 2) Reconcile local favorite flags for cloud tracks.
        val localLikedTrackIds = snapshot.likedTrackIds
            .map { UpMusicPanelSource.toLocalTrackId(it) }
            .toHashSet()
        // Snapshot of every locally favorited track id, used for the two-way diff below.
        val currentFavoriteIds = dao.getFavoriteTrackIdsSnapshot().toHashSet()

        // Any local favorite missing from the cloud list is cleared, including tracks that were
        // only ever favorited locally. Batch payloads include local favorites, so those tracks
        // reach the server when the sync was a batch.
        for (localId in currentFavoriteIds.filterNot { it in localLikedTrackIds }) {
            dao.setFavorite(localId, false)
        }
        // Cloud likes not yet marked locally. Only tracks that exist in the database are flagged.
        val missingFavoriteIds = localLikedTrackIds.filterNot { it in currentFavoriteIds }
        if (missingFavoriteIds.isNotEmpty()) {
            val knownTracks = loadTracksMap(missingFavoriteIds)
            for (localId in missingFavoriteIds) {
                if (knownTracks.containsKey(localId)) {
                    dao.setFavorite(localId, true)
                }
            }
        }

        // 3) Reconcile personal playlists.
        reconcilePersonalPlaylists(snapshot.playlists)

        // 4) Hand off preferences and playback resume to the registered callbacks.
        snapshot.preferences?.let { incoming ->
            val merged = mergePreferences(_cloudPreferences.value, incoming)
            _cloudPreferences.value = merged
            saveCachedPreferences(merged)
            // Exceptions thrown by the callback are swallowed so they cannot abort the sync.
            runCatching { onPreferencesReceived?.invoke(merged) }
        }
        snapshot.playback?.let { playback ->
            runCatching { onPlaybackResumeReceived?.invoke(playback) }
        }
    }

    /**
     * Makes local playlist rows match the server list. Rows are matched by cloud key, then by name
     * among local-only rows; rows are created when unmatched, and cloud rows that the server no
     * longer lists are deleted.
     */
    private suspend fun reconcilePersonalPlaylists(remote: List<CloudUserPlaylist>) {
        // Read once. Rows adopted or inserted during the loop are not reflected in the two maps
        // below.
        val localPlaylists = dao.getAllPlaylistsWithTracksSnapshot()
        // If two rows share a remote id, associateBy keeps the last one and the others are left
        // untouched.
        val cachedByRemoteId = localPlaylists
            .filter { it.playlist.remoteId?.startsWith(CLOUD_PLAYLIST_PREFIX) == true }
            .associateBy { it.playlist.remoteId }
        // Local-only playlists by normalized name, so a cloud playlist can
        // adopt a matching local one.
        val localByName = localPlaylists
            .filter { it.playlist.remoteId == null }
            .associateBy { it.playlist.name.trim().lowercase() }

        // Pre-fetch every track referenced by the remote playlists.
        val allRemoteTrackIds = remote.flatMap { it.trackIds }
            .map { UpMusicPanelSource.toLocalTrackId(it) }
            .distinct()
        // Loads every referenced track once, so the per-playlist filtering below needs no further
        // queries.
        val tracksByLocalId = if (allRemoteTrackIds.isEmpty()) {
            emptyMap()
        } else {
            loadTracksMap(allRemoteTrackIds)
        }

        // The set of server keys decides which previously cached cloud rows survive.
        val remoteIds = remote.map { toCloudPlaylistKey(it.id) }.toSet()

        for (entry in remote) {
            // Example: server id "7" maps to the key "cloud_pl:7".
            val key = toCloudPlaylistKey(entry.id)
            val existing = cachedByRemoteId[key]
                ?: localByName[entry.name.trim().lowercase()]

            // A server entry named "Road Trip" can adopt a local-only row named " road trip "
            // because of the trim and lowercase match. Two local rows with the same normalised
            // name resolve to the last one.
            val targetPlaylistId = when {
                existing != null -> {
                    // Adoption rewrites the local row's remote id, after which it counts as
                    // cloud-managed.
                    if (existing.playlist.remoteId != key) {
                        // Anchor the matched local row to the cloud id.
                        dao.updatePlaylistRemoteId(existing.playlist.id, key)
                    }
                    // Keep local name/description in sync if server changed them.
                    val nextCover = entry.coverUrl ?: existing.playlist.coverUrl
                    // A null cover from the server keeps the existing cover. isFeatured is always
                    // written as false.
                    dao.updatePlaylistMetadata(
                        playlistId = existing.playlist.id,
                        name = entry.name,
                        description = entry.description,
                        coverUrl = nextCover,
                        isFeatured = false,
                    )
                    // The id of the matched row is reused for the track replacement below.
                    existing.playlist.id
                }
                else -> dao.insertPlaylist(
                    PlaylistEntity(
                        name = entry.name,
                        description = entry.description,
                        remoteId = key,
                        coverUrl = entry.coverUrl,
                        isFavorite = false,
                    ),
                )
            }

            // Server tracks not stored locally are dropped while order is kept. For example,
            // server ids [a, b, c] with only a and c stored give [a, c].
            val orderedLocalTrackIds = entry.trackIds
                .map { UpMusicPanelSource.toLocalTrackId(it) }
                .filter(tracksByLocalId::containsKey)
            // Replace the playlist's track links with the server order,
            // limited to tracks stored locally.
            dao.replacePlaylistTracks(targetPlaylistId, orderedLocalTrackIds)
        }

        // Drop cloud-managed playlists that the server no longer reports.
        for ((remoteId, playlistWithTracks) in cachedByRemoteId) {
            // Only rows that were cloud-keyed before this run are candidates, so a row adopted by
            // name in this run is never deleted here.
            if (remoteId !in remoteIds) {
                dao.deletePlaylist(playlistWithTracks.playlist.id)
            }
        }
    }

    /**
     * Batch lookup of tracks by local id. The result holds only the ids that exist.
     */
    private suspend fun loadTracksMap(localIds: List<String>): Map<String, TrackEntity> {
        if (localIds.isEmpty()) return emptyMap()
        // Query in chunks of 450 ids.
        val out = HashMap<String, TrackEntity>(localIds.size)
        // Duplicates are removed, then ids are queried 450 at a time. For example, 1000 distinct
        // ids need three queries: 450, 450 and 100.
        for (chunk in localIds.distinctBy { it }.chunked(450)) {
            val rows = dao.getTracksByIds(chunk)
            // Ids with no row are simply absent from the map, which callers use as an existence
            // test.
            for (row in rows) out[row.id] = row
        }
        return out
    }

    // ── Internal: helpers ────────────────────────────────────────────────

    private fun updateLocalLikesState(
        type: CloudLikeTargetType,
        targetId: String,
        liked: Boolean,
    ) {
        // update retries its lambda on contention, so concurrent toggles are not lost from the
        // in-memory state.
        _cloudLikes.update { current ->
            when (type) {
                CloudLikeTargetType.TRACK -> current.copy(
                    trackIds = current.trackIds.withToggle(liked, targetId),
                )
                CloudLikeTargetType.LIVE_RADIO -> current.copy(
                    liveRadioIds = current.liveRadioIds.withToggle(liked, targetId),
                )
                CloudLikeTargetType.RADIO -> current.copy(
                    radioIds = current.radioIds.withToggle(liked, targetId),
                )
                CloudLikeTargetType.ARTIST -> current.copy(
                    artistKeys = current.artistKeys.withToggle(liked, targetId),
                )
                CloudLikeTargetType.PLAYLIST -> current.copy(
                    playlistIds = current.playlistIds.withToggle(liked, targetId),
                )
                CloudLikeTargetType.CATALOG -> current.copy(
                    catalogIds = current.catalogIds.withToggle(liked, targetId),
                )
            }
        }
        // Persists the state so an optimistic toggle survives a restart before the next sync.
        saveCachedLikes(_cloudLikes.value)
    }

    /**
     * Adding an id that is already present, or removing one that is absent, returns an equal set.
     */
    private fun Set<String>.withToggle(liked: Boolean, id: String): Set<String> =
        if (liked) this + id else this - id

    // ── Pending ops persistence ──────────────────────────────────────────

    @Synchronized
    private fun enqueuePendingOp(op: JSONObject) {
        // A read-modify-write of the preferences string done without the sync mutex.
        val current = loadPendingOps().toMutableList()
        current.add(op)
        // Keeps the newest 250 ops. Adding a 251st op drops the oldest one.
        val capped = current.takeLast(MAX_PENDING_OPS)
        prefs.edit().putString(KEY_PENDING_OPS_JSON, JSONArray(capped).toString()).apply()
    }

    /**
     * Track ids are omitted when the list is empty. A create queued from a failed call carries the
     * local row id so the server reply can be tied back to it.
     */
    private fun enqueuePlaylistCreateOp(
        localPlaylistId: Long,
        name: String,
        description: String,
        trackIds: List<String>,
    ) {
        enqueuePendingOp(JSONObject().apply {
            put("op", "playlist_create")
            put("localPlaylistId", localPlaylistId)
            put("name", name)
            put("description", description)
            if (trackIds.isNotEmpty()) {
                put("trackIds", JSONArray(trackIds))
            }
        })
    }

    /**
     * A corrupt stored string yields an empty list, and entries that are not objects are skipped.
     */
    private fun loadPendingOps(): List<JSONObject> {
        val raw = prefs.getString(KEY_PENDING_OPS_JSON, null) ?: return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { idx -> arr.optJSONObject(idx) }.filterNotNull()
        }.getOrDefault(emptyList())
    }

    /**
     * Removes the sent ops from the queue, one stored entry each, and keeps the rest.
     */
    @Synchronized
    private fun clearPendingOps(sent: List<JSONObject>) {
        val unmatched = sent.map { it.toString() }.toMutableList()
        val remaining = loadPendingOps().filterNot { unmatched.remove(it.toString()) }
        prefs.edit().putString(KEY_PENDING_OPS_JSON, JSONArray(remaining).toString()).apply()
    }

    /**
     * Collects the full local state for a batch request: favorites, playlists, cached likes,
     * queued ops and preferences.
     */
    private suspend fun buildBatchSyncPayload(
        baseRevision: Long,
        pendingOps: List<JSONObject>,
        localPreferences: CloudLibraryPreferences?,
    ): JSONObject {
        // Local favorites are merged into the track likes below, so a batch never loses a locally
        // favorited track.
        val allFavoriteTrackIds = dao.getFavoriteTrackIdsSnapshot()
        val remoteFavoriteTrackIds = allFavoriteTrackIds
            .map { toRemoteTrackId(it) }
            .filter { it.isNotBlank() }
        // The filter `!= false` keeps rows whose remote id is null as well as cloud-prefixed rows,
        // and drops rows with any other remote id.
        val allPlaylists = dao.getAllPlaylistsWithTracksSnapshot()
            .filter { it.playlist.remoteId?.startsWith(CLOUD_PLAYLIST_PREFIX) != false }
        val cloudPlaylistsArray = JSONArray().apply {
            for (playlist in allPlaylists) {
                put(JSONObject().apply {
                    // Only cloud-keyed rows get an "id". Local-only rows are identified by
                    // "localId" alone.
                    extractRawCloudPlaylistId(playlist.playlist.remoteId)?.let { put("id", it) }
                    put("localId", playlist.playlist.id)
                    put("name", playlist.playlist.name)
                    put("description", playlist.playlist.description)
                    put(
                        "trackIds",
                        JSONArray(
                            playlist.tracks
                                .map { toRemoteTrackId(it.id) }
                                .filter { it.isNotBlank() },
                        ),
                    )
                })
            }
        }

        val likes = _cloudLikes.value
        val likesJson = JSONObject().apply {
            // Union of cached cloud likes and local favorites, with duplicates removed. For
            // example, {a, b} and [b, c] give [a, b, c].
            put("track", JSONArray((likes.trackIds + remoteFavoriteTrackIds).distinct()))
            put("live_radio", JSONArray(likes.liveRadioIds.toList()))
            put("radio", JSONArray(likes.radioIds.toList()))
            put("artist", JSONArray(likes.artistKeys.toList()))
            put("playlist", JSONArray(likes.playlistIds.toList()))
            put("catalog", JSONArray(likes.catalogIds.toList()))
        }

        return JSONObject().apply {
            // The base revision is sent under both "sinceRevision" and "revision".
            put("sinceRevision", baseRevision)
            put("revision", baseRevision)
            put("deviceId", sessionManager.resolveDeviceId())
            put("deviceName", sessionManager.resolveDeviceModel())
            put("likes", likesJson)
            // Repeats the same track list as likes.track.
            put("likedTrackIds", JSONArray((_cloudLikes.value.trackIds + remoteFavoriteTrackIds).distinct()))
            put("playlists", cloudPlaylistsArray)
            if (pendingOps.isNotEmpty()) {
                // The key is present only when there is something queued.
                put("operations", JSONArray(pendingOps))
            }
            if (localPreferences != null) {
                put("preferences", preferencesToJson(localPreferences))
            }
        }
    }

    // ── Persistence: revision + preferences + likes cache ────────────────

    private fun saveRevision(revision: Long) {
        // Non-positive values are ignored, so this never resets the revision to 0. Any positive
        // value is stored, even one lower than the current value.
        if (revision <= 0L) return
        _lastSyncRevision.value = revision
        prefs.edit().putLong(KEY_REVISION, revision).apply()
    }

    /**
     * Field names here must match those read by loadCachedLikes.
     */
    private fun saveCachedLikes(likes: CloudLikesState) {
        val payload = JSONObject().apply {
            put("trackIds", JSONArray(likes.trackIds.toList()))
            put("liveRadioIds", JSONArray(likes.liveRadioIds.toList()))
            put("radioIds", JSONArray(likes.radioIds.toList()))
            put("artistKeys", JSONArray(likes.artistKeys.toList()))
            put("playlistIds", JSONArray(likes.playlistIds.toList()))
            put("catalogIds", JSONArray(likes.catalogIds.toList()))
        }.toString()
        prefs.edit().putString(KEY_CACHED_LIKES_JSON, payload).apply()
    }

    /**
     * A missing key or corrupt JSON yields an empty state rather than an exception.
     */
    private fun loadCachedLikes(): CloudLikesState {
        val raw = prefs.getString(KEY_CACHED_LIKES_JSON, null) ?: return CloudLikesState()
        return runCatching {
            val json = JSONObject(raw)
            // Blank entries are dropped. A missing array becomes an empty set.
            fun JSONObject.setFor(name: String): Set<String> {
                val arr = optJSONArray(name) ?: return emptySet()
                return buildSet {
                    for (i in 0 until arr.length()) {
                        arr.optString(i)?.takeIf { it.isNotBlank() }?.let(::add)
                    }
                }
            }
            CloudLikesState(
                trackIds = json.setFor("trackIds"),
                liveRadioIds = json.setFor("liveRadioIds"),
                radioIds = json.setFor("radioIds"),
                artistKeys = json.setFor("artistKeys"),
                playlistIds = json.setFor("playlistIds"),
                catalogIds = json.setFor("catalogIds"),
            )
        }.getOrDefault(CloudLikesState())
    }

    /**
     * Stored in the same shape as the server payload so that loadCachedPreferences can parse it
     * back.
     */
    private fun saveCachedPreferences(prefsModel: CloudLibraryPreferences) {
        prefs.edit()
            .putString(KEY_CACHED_PREFS_JSON, preferencesToJson(prefsModel).toString())
            .apply()
    }

    /**
     * The cached object is wrapped as {"preferences": ...} and run through the snapshot parser.
     * Any parse failure returns null.
     */
    private fun loadCachedPreferences(): CloudLibraryPreferences? {
        val raw = prefs.getString(KEY_CACHED_PREFS_JSON, null) ?: return null
        return runCatching {
            // Reuse the snapshot parser so list/setting normalization stays
            // a single source of truth.
            PanelJsonParser.parseCloudLibraryResponse(
                JSONObject().apply { put("preferences", JSONObject(raw)) }.toString(),
            ).preferences
        }.getOrNull()
    }

    /**
     * A field-by-field merge in which the incoming value wins unless it is null, or an empty genre
     * list. Example: incoming genres [] with existing [rock] keeps [rock].
     */
    private fun mergePreferences(
        existing: CloudLibraryPreferences?,
        incoming: CloudLibraryPreferences,
    ): CloudLibraryPreferences {
        // With no existing value there is nothing to merge, so the incoming preferences are used
        // whole.
        if (existing == null) return incoming
        return CloudLibraryPreferences(
            favoriteGenres = if (incoming.favoriteGenres.isNotEmpty()) {
                incoming.favoriteGenres
            } else {
                existing.favoriteGenres
            },
            shuffle = incoming.shuffle ?: existing.shuffle,
            repeat = incoming.repeat ?: existing.repeat,
            volume = incoming.volume ?: existing.volume,
            audioQuality = incoming.audioQuality ?: existing.audioQuality,
            equalizerPreset = incoming.equalizerPreset ?: existing.equalizerPreset,
            crossfadeSec = incoming.crossfadeSec ?: existing.crossfadeSec,
            autoplay = incoming.autoplay ?: existing.autoplay,
        )
    }

    /**
     * Null fields and an empty genre list are left out of the JSON, and volume is written as a
     * double.
     */
    private fun preferencesToJson(prefs: CloudLibraryPreferences): JSONObject = JSONObject().apply {
        if (prefs.favoriteGenres.isNotEmpty()) put("favoriteGenres", JSONArray(prefs.favoriteGenres))
        prefs.shuffle?.let { put("shuffle", it) }
        prefs.repeat?.let { put("repeat", it) }
        prefs.volume?.let { put("volume", it.toDouble()) }
        prefs.audioQuality?.let { put("audioQuality", it) }
        prefs.equalizerPreset?.let { put("equalizerPreset", it) }
        prefs.crossfadeSec?.let { put("crossfadeSec", it) }
        prefs.autoplay?.let { put("autoplay", it) }
    }

    /**
     * Takes a positive top-level "revision", otherwise a positive "data.revision". For example,
     * {"data":{"revision":12}} yields 12. Zero, a missing value or invalid JSON yields null.
     */
    private fun extractRevision(raw: String): Long? {
        if (raw.isBlank()) return null
        return runCatching {
            val obj = JSONObject(raw)
            obj.optLong("revision", 0L).takeIf { it > 0L }
                ?: obj.optJSONObject("data")?.optLong("revision", 0L)?.takeIf { it > 0L }
        }.getOrNull()
    }

    /**
     * Shared serialiser for JSON request bodies sent with the UTF-8 JSON media type.
     */
    private fun JSONObject.toJsonRequestBody(): RequestBody =
        toString().toRequestBody(JSON_MEDIA_TYPE)

    companion object {
        /** Cloud-managed playlists are namespaced so we can find/clear them later. */
        const val CLOUD_PLAYLIST_PREFIX = "cloud_pl:"

        private const val PREFS_NAME = "upmusic_cloud_library_prefs_v1"
        private const val KEY_REVISION = "cloud_library_revision"
        private const val KEY_INITIAL_SYNC_DONE = "cloud_library_initial_sync_done"
        private const val KEY_CACHED_LIKES_JSON = "cloud_library_cached_likes_v1"
        private const val KEY_CACHED_PREFS_JSON = "cloud_library_cached_prefs_v1"
        private const val KEY_PENDING_OPS_JSON = "cloud_library_pending_ops_v1"
        // Upper bound on the pending queue; enqueuePendingOp discards the oldest operations beyond
        // it.
        private const val MAX_PENDING_OPS = 250

        /** Minimum spacing between back-to-back resume pushes. */
        private const val MIN_PLAYBACK_PUSH_INTERVAL_MS: Long = 10_000L

        /** Avoid hammering the server with the same history item. */
        private const val MIN_HISTORY_DEDUP_MS: Long = 15_000L

        private val JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()

        // Trims the id and removes one leading "panel:". For example, " panel:abc " becomes "abc",
        // while "xyz" stays "xyz".
        fun toRemoteTrackId(localOrRemoteTrackId: String): String {
            val clean = localOrRemoteTrackId.trim()
            return clean.removePrefix("panel:")
        }

        // Trims the id and adds the prefix. For example, " 7 " becomes "cloud_pl:7".
        fun toCloudPlaylistKey(remotePlaylistId: String): String {
            val clean = remotePlaylistId.trim()
            return "$CLOUD_PLAYLIST_PREFIX$clean"
        }

        // Reverse of toCloudPlaylistKey. "cloud_pl:7" gives "7", while "cloud_pl:", "7" and null
        // all give null.
        fun extractRawCloudPlaylistId(remoteId: String?): String? {
            val clean = remoteId?.trim().orEmpty()
            return if (clean.startsWith(CLOUD_PLAYLIST_PREFIX)) {
                clean.removePrefix(CLOUD_PLAYLIST_PREFIX).ifBlank { null }
            } else {
                null
            }
        }
    }
}
