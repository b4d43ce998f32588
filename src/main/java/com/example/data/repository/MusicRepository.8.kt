package com.example.data.repository

import com.example.data.local.UpMusicDao
import com.example.data.panel.CloudLibraryPreferences
import com.example.data.panel.CloudLibrarySyncManager

/**
 * Pairs the local DAO with an optional cloud sync manager; when the manager is null, every cloud
 * call below is silently skipped, so callers need no null checks.
 */
class MusicRepository(
    internal val dao: UpMusicDao,
    private val cloudLibrarySyncManager: CloudLibrarySyncManager?
) {

    suspend fun removeTrackFromPlaylist(playlistId: Long, trackId: String) {
        // Local removal runs first, so the local change stays in place even if the cloud call
        // afterward throws.
        dao.removeTrackFromPlaylist(playlistId, trackId)
        // The playlist is looked up even when cloud sync is not available.
        val playlist = dao.getPlaylistById(playlistId)
        // remoteId is null when no playlist row exists or it has none; it is passed on unchanged
        // next to the local id.
        cloudLibrarySyncManager?.removeTrackFromPersonalPlaylist(
            playlistId,
            playlist?.remoteId,
            trackId
        )
    }

    suspend fun pushCloudPreferences(
        preferences: CloudLibraryPreferences
    ) {
        cloudLibrarySyncManager?.pushPreferences(preferences)
    }

    suspend fun pushCloudPlaybackResume(
        mediaType: String,
        trackId: String? = null,
        radioId: String? = null,
        liveRadioId: String? = null,
        positionSec: Long = 0L,
        queueTrackIds: List<String> = emptyList(),
        force: Boolean = false
    ) {
        // All arguments, defaults included (position 0, empty queue, force false), are forwarded
        // unchanged.
        cloudLibrarySyncManager?.pushPlaybackResume(
            mediaType,
            trackId,
            radioId,
            liveRadioId,
            positionSec,
            queueTrackIds,
            force
        )
    }

    suspend fun recordCloudHistory(
        mediaType: String,
        rawTargetId: String,
        title: String? = null,
        subtitle: String? = null
    ) {
        cloudLibrarySyncManager?.recordHistory(
            mediaType,
            rawTargetId,
            title,
            subtitle
        )
    }

    /**
     * Only cloud state is cleared here; local DAO data is left untouched.
     */
    suspend fun clearCloudLibraryOnLogout() {
        cloudLibrarySyncManager?.clearOnLogout()
    }

    companion object
}
