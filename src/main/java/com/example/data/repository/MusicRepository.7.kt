/*
 * Wraps the local DAO and an optional cloud sync manager. Each mutation writes locally first and
 * then mirrors to the cloud when a manager is present, and cloud steps are skipped silently when
 * it is null. The exception is the playlist update, which hands everything to the sync manager
 * when one exists.
 */
package com.example.data.repository

import com.example.data.local.PlaylistEntity
import com.example.data.local.PlaylistTrackCrossRef
import com.example.data.local.UpMusicDao
import com.example.data.panel.CloudLibrarySyncManager
import com.example.data.panel.CloudLikeTargetType

// Playlist and like operations: toggling favourites and cloud likes, recording plays,
// and creating, renaming, deleting and adding tracks to playlists, with optional cloud sync.
class MusicRepository(
    internal val dao: UpMusicDao,
    private val cloudLibrarySyncManager: CloudLibrarySyncManager? = null
) {
    suspend fun toggleFavorite(trackId: String, currentFavorite: Boolean) {
        // The caller supplies the current state, so the stored value is its negation, sent to the
        // cloud as a TRACK like.
        val newFav = !currentFavorite
        dao.setFavorite(trackId, newFav)
        cloudLibrarySyncManager?.toggleLike(CloudLikeTargetType.TRACK, trackId, newFav)
    }

    suspend fun toggleCloudLike(type: CloudLikeTargetType, rawTargetId: String) {
        // A missing manager or a null likes value counts as not liked, so the toggle sends true;
        // with no manager nothing happens at all.
        val currentLiked = cloudLibrarySyncManager?.cloudLikes
            ?.value
            ?.isLiked(type, rawTargetId) == true
        cloudLibrarySyncManager?.toggleLike(type, rawTargetId, !currentLiked)
    }

    suspend fun recordPlay(trackId: String) {
        dao.recordPlay(trackId, System.currentTimeMillis())
    }

    suspend fun createPlaylist(name: String, description: String = ""): Long {
        val cleanName = name.trim()
        val cleanDescription = description.trim()
        // Throws IllegalArgumentException for names that trim to empty, such as "  ", before
        // anything is inserted.
        require(cleanName.isNotEmpty())
        val localId = dao.insertPlaylist(PlaylistEntity(name = cleanName, description = cleanDescription))
        // The id returned by the local insert is passed so the cloud playlist can be tied to the
        // local row.
        cloudLibrarySyncManager?.createPersonalPlaylist(localId, cleanName, cleanDescription)
        return localId
    }

    suspend fun renameOrUpdatePlaylist(
        playlistId: Long,
        name: String,
        description: String = "",
        orderedLocalTrackIds: List<String>? = null
    ) {
        // An unknown playlist id returns without any local or cloud change.
        val playlist = dao.getPlaylistById(playlistId) ?: return
        // With cloud sync available, the whole update is handed to the sync manager.
        if (cloudLibrarySyncManager != null) {
            // Name and description go to the sync manager untrimmed, and no local DAO write
            // happens on this path.
            cloudLibrarySyncManager.updatePersonalPlaylist(
                localPlaylistId = playlistId,
                remotePlaylistId = playlist.remoteId,
                name = name,
                description = description,
                orderedLocalTrackIds = orderedLocalTrackIds
            )
            return
        }

        val cleanName = name.trim()
        val cleanDescription = description.trim()
        dao.updatePlaylistTitleDescription(playlistId, cleanName, cleanDescription)
        // Null leaves the track list untouched; a list replaces it in that order.
        if (orderedLocalTrackIds != null) {
            dao.replacePlaylistTracks(playlistId, orderedLocalTrackIds)
        }
    }

    suspend fun deletePlaylist(playlistId: Long) {
        // Read before deletion so its remoteId is still available; a missing playlist sends null
        // to the sync manager.
        val playlist = dao.getPlaylistById(playlistId)
        dao.deletePlaylist(playlistId)
        cloudLibrarySyncManager?.deletePersonalPlaylist(playlist?.remoteId)
    }

    suspend fun addTrackToPlaylist(playlistId: Long, trackId: String) {
        dao.addTrackToPlaylist(PlaylistTrackCrossRef(playlistId, trackId))
        val playlist = dao.getPlaylistById(playlistId)
        cloudLibrarySyncManager?.addTrackToPersonalPlaylist(
            localPlaylistId = playlistId,
            remotePlaylistId = playlist?.remoteId,
            localTrackId = trackId
        )
    }

}
