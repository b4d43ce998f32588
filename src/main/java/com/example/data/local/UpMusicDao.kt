/*
 * All reads and writes of the library database: the track catalogue with its favourites, play
 * statistics and download records, and playlists with their ordered tracks. Flows re-emit whenever
 * a table they read changes.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import com.example.data.source.MusicSourceType
import kotlinx.coroutines.flow.Flow

@Dao
abstract class UpMusicDao {

    @Query("SELECT COUNT(*) FROM tracks")
    abstract fun observeTrackCount(): Flow<Int>

    /**
     * Room stores Boolean columns as 0 or 1, so `isFavorite = 1` selects the favourites.
     */
    @Query("SELECT COUNT(*) FROM tracks WHERE isFavorite = 1")
    abstract fun observeFavoriteCount(): Flow<Int>

    /**
     * Newest additions come first; `limit` caps the list length.
     */
    @Query("SELECT * FROM tracks ORDER BY addedAt DESC LIMIT :limit")
    abstract fun observeRecentTracks(limit: Int): Flow<List<TrackEntity>>

    /**
     * Albums whose tracks were added most recently come first.
     */
    @Query(
        "SELECT album AS name FROM tracks WHERE album != '' " +
            "GROUP BY album ORDER BY MAX(addedAt) DESC LIMIT :limit"
    )
    /**
     * Tracks with an empty album name are left out, and grouping makes each album appear once
     * however many tracks it has.
     */
    abstract fun observeAlbumSummaries(limit: Int): Flow<List<AlbumSummaryRow>>

    /**
     * Counts only links whose track is still stored; the fallback artwork is that of the first
     * such track with one.
     */
    @Query(
        "SELECT p.id, p.name, p.description, p.coverUrl, p.remoteId, " +
            "(SELECT COUNT(*) FROM playlist_tracks r INNER JOIN tracks t ON t.id = r.trackId " +
            "WHERE r.playlistId = p.id) AS trackCount, " +
            "(SELECT t.artworkPath FROM playlist_tracks r INNER JOIN tracks t ON t.id = r.trackId " +
            "WHERE r.playlistId = p.id AND t.artworkPath IS NOT NULL ORDER BY r.position LIMIT 1) AS fallbackArtwork " +
            "FROM playlists p ORDER BY p.createdAt DESC, p.id DESC"
    )
    /**
     * Newest playlists come first, and a higher id wins when two share the same createdAt.
     */
    abstract fun observePlaylistSummaries(): Flow<List<PlaylistSummaryRow>>

    /**
     * Tracks never played have a null lastPlayedAt and are left out.
     */
    @Query("SELECT * FROM tracks WHERE lastPlayedAt IS NOT NULL ORDER BY lastPlayedAt DESC")
    abstract fun observeRecentlyPlayed(): Flow<List<TrackEntity>>

    /**
     * Ties in play count go to the track played most recently; unplayed tracks are excluded.
     */
    @Query("SELECT * FROM tracks WHERE playCount > 0 ORDER BY playCount DESC, lastPlayedAt DESC LIMIT :limit")
    abstract fun observeMostPlayedTracks(limit: Int): Flow<List<TrackEntity>>

    /**
     * COALESCE turns the NULL that SUM gives on an empty table into 0, which the non-null Int
     * needs.
     */
    @Query("SELECT COALESCE(SUM(playCount), 0) FROM tracks")
    abstract fun observeTotalTrackPlays(): Flow<Int>

    /**
     * Only played tracks take part: plays of 3 and 5 by one artist give totalPlays 8. SQL MAX
     * skips NULLs, so artworkPath is NULL only when none of that artist's played tracks has
     * artwork.
     */
    @Query(
        "SELECT artist, SUM(playCount) AS totalPlays, MAX(artworkPath) AS artworkPath FROM tracks " +
            "WHERE playCount > 0 GROUP BY artist ORDER BY totalPlays DESC LIMIT :limit"
    )
    abstract fun observeTopArtists(limit: Int): Flow<List<TopArtistStatRow>>

    /**
     * Null and empty genres are skipped, so untagged tracks never form a group.
     */
    @Query(
        "SELECT genre, SUM(playCount) AS totalPlays FROM tracks " +
            "WHERE genre IS NOT NULL AND genre != '' AND playCount > 0 " +
            "GROUP BY genre ORDER BY totalPlays DESC LIMIT :limit"
    )
    abstract fun observeTopGenres(limit: Int): Flow<List<TopGenreStatRow>>

    /**
     * A track counts as downloaded only when localVaultFile is non-null and non-empty; the count
     * and getDownloadedTrackRows below use the same test.
     */
    @Query("SELECT * FROM tracks WHERE localVaultFile IS NOT NULL AND localVaultFile != '' ORDER BY downloadedAt DESC")
    abstract fun observeDownloadedTracks(): Flow<List<TrackEntity>>

    @Query("SELECT COUNT(*) FROM tracks WHERE localVaultFile IS NOT NULL AND localVaultFile != ''")
    abstract fun observeDownloadedCount(): Flow<Int>

    /**
     * NOCASE sorts ASCII titles regardless of letter case.
     */
    @Query("SELECT * FROM tracks ORDER BY title COLLATE NOCASE")
    abstract fun observeAllTracks(): Flow<List<TrackEntity>>

    @Query("SELECT * FROM tracks WHERE isFavorite = 1 ORDER BY title COLLATE NOCASE")
    abstract fun observeFavoriteTracks(): Flow<List<TrackEntity>>

    /**
     * Room loads the related tracks in a second query, and the transaction keeps both reads
     * consistent. Nothing here sorts the tracks by position; observeOrderedPlaylistTracks gives
     * that order.
     */
    @Transaction
    @Query("SELECT * FROM playlists ORDER BY createdAt DESC, id DESC")
    abstract fun observePlaylistsWithTracks(): Flow<List<PlaylistWithTracks>>

    /**
     * Emits null while no track has this id.
     */
    @Query("SELECT * FROM tracks WHERE id = :trackId")
    abstract fun observeTrackById(trackId: String): Flow<TrackEntity?>

    @Transaction
    @Query("SELECT * FROM playlists WHERE id = :playlistId")
    abstract fun observePlaylistWithTracks(playlistId: Long): Flow<PlaylistWithTracks?>

    @Query(
        "SELECT t.* FROM playlist_tracks r INNER JOIN tracks t ON t.id = r.trackId " +
            "WHERE r.playlistId = :playlistId ORDER BY r.position"
    )
    /**
     * The inner join drops links whose track has been deleted, so the list can be shorter than the
     * playlist's stored links.
     */
    abstract fun observeOrderedPlaylistTracks(playlistId: Long): Flow<List<TrackEntity>>

    /**
     * In catalogue order: a sync stamps earlier tracks with later `addedAt` values.
     */
    @Query("SELECT * FROM tracks WHERE album = :albumName ORDER BY addedAt DESC")
    abstract fun observeTracksByAlbum(albumName: String): Flow<List<TrackEntity>>

    /**
     * A one-off read that does not follow later changes.
     */
    @Query("SELECT * FROM tracks ORDER BY addedAt DESC LIMIT :limit")
    abstract suspend fun getRecentTracksSnapshot(limit: Int): List<TrackEntity>

    /**
     * Each term is a substring match on any of four columns. SQLite LIKE ignores ASCII case, and %
     * or _ inside the query act as wildcards.
     */
    @Query(
        "SELECT * FROM tracks WHERE title LIKE '%' || :query || '%' OR artist LIKE '%' || :query || '%' " +
            "OR album LIKE '%' || :query || '%' OR genre LIKE '%' || :query || '%' " +
            "ORDER BY title COLLATE NOCASE LIMIT :limit"
    )
    abstract suspend fun searchTracksSnapshot(query: String, limit: Int): List<TrackEntity>

    @Query("SELECT * FROM tracks WHERE artist = :artistName ORDER BY addedAt DESC")
    abstract suspend fun getTracksByArtist(artistName: String): List<TrackEntity>

    /**
     * Each id is a bound parameter, so callers with long lists pass them in chunks.
     */
    @Query("SELECT * FROM tracks WHERE id IN (:ids)")
    abstract suspend fun getTracksByIds(ids: List<String>): List<TrackEntity>

    /**
     * Null when the id is not stored.
     */
    @Query("SELECT * FROM tracks WHERE id = :id")
    abstract suspend fun getTrackById(id: String): TrackEntity?

    /**
     * New tracks go in as given. A track already stored takes the new metadata but keeps its
     * favourite flag, play statistics and download record.
     */
    @Transaction
    open suspend fun upsertPreservingUserState(tracks: List<TrackEntity>) {
        // Ids are deduplicated, then queried in chunks of 450 to keep each IN list under SQLite's
        // bound-parameter limit. For example, 1000 distinct ids run as 450, 450 and 100, and the
        // results are merged into one id-keyed map.
        val stored = tracks.map { it.id }.distinct().chunked(450)
            .flatMap { getTracksByIds(it) }
            .associateBy { it.id }
        // Only tracks found in that map inherit the stored user fields; unknown ids are written
        // unchanged.
        upsertTracks(
            tracks.map { track ->
                stored[track.id]?.let { old ->
                    track.copy(
                        isFavorite = old.isFavorite,
                        playCount = old.playCount,
                        lastPlayedAt = old.lastPlayedAt,
                        localVaultFile = old.localVaultFile,
                        downloadedBytes = old.downloadedBytes,
                        downloadedAt = old.downloadedAt
                    )
                } ?: track
            }
        )
    }

    /**
     * Calling this directly would replace the favourite flag, play statistics and download fields
     * with whatever the given entities hold.
     */
    @Upsert
    protected abstract suspend fun upsertTracks(tracks: List<TrackEntity>)

    @Query("SELECT COUNT(*) FROM tracks WHERE sourceType = :sourceType")
    abstract suspend fun countTracksBySourceType(sourceType: String): Int

    /**
     * Panel tracks are recognised only by the storage key of PANEL_API in sourceType.
     */
    suspend fun getAllPanelTrackIds(): List<String> =
        getTrackIdsBySourceType(MusicSourceType.PANEL_API.storageKey)

    @Query("SELECT id FROM tracks WHERE sourceType = :sourceType")
    protected abstract suspend fun getTrackIdsBySourceType(sourceType: String): List<String>

    @Query("DELETE FROM tracks WHERE id IN (:ids)")
    abstract suspend fun deleteTracksByIds(ids: List<String>)

    /**
     * Every track from any other source is removed. Playlist links to those tracks stay in
     * playlist_tracks, but the joined reads above no longer return them.
     */
    suspend fun deleteNonPanelTracks() {
        deleteTracksOutsideSourceType(MusicSourceType.PANEL_API.storageKey)
    }

    @Query("DELETE FROM tracks WHERE sourceType != :sourceType")
    protected abstract suspend fun deleteTracksOutsideSourceType(sourceType: String)

    @Query("DELETE FROM linked_folders")
    abstract suspend fun clearLinkedFolders()

    /**
     * Touches only the flag; an unknown id updates nothing and raises no error.
     */
    @Query("UPDATE tracks SET isFavorite = :isFavorite WHERE id = :trackId")
    abstract suspend fun setFavorite(trackId: String, isFavorite: Boolean)

    @Query("SELECT id FROM tracks WHERE isFavorite = 1")
    abstract suspend fun getFavoriteTrackIdsSnapshot(): List<String>

    /**
     * Increments and stamps in one statement, so no read-modify-write race occurs within the
     * database.
     */
    @Query("UPDATE tracks SET playCount = playCount + 1, lastPlayedAt = :playedAtMs WHERE id = :trackId")
    abstract suspend fun recordPlay(trackId: String, playedAtMs: Long)

    /**
     * A NULL downloadedAt is reported as 0, so the row always has a number.
     */
    @Query(
        "SELECT id, localVaultFile, downloadedBytes, COALESCE(downloadedAt, 0) AS downloadedAt FROM tracks " +
            "WHERE localVaultFile IS NOT NULL AND localVaultFile != ''"
    )
    abstract suspend fun getDownloadedTrackRows(): List<TrackDownloadRow>

    @Query(
        "UPDATE tracks SET localVaultFile = :localVaultFile, downloadedBytes = :downloadedBytes, " +
            "downloadedAt = :downloadedAt WHERE id = :trackId"
    )
    /**
     * Passing a null or empty localVaultFile makes the track drop out of every downloaded query
     * above.
     */
    abstract suspend fun setTrackDownloaded(
        trackId: String,
        localVaultFile: String?,
        downloadedBytes: Long,
        downloadedAt: Long?
    )

    /**
     * Resets the listed tracks to the same download fields a track never downloaded has.
     */
    @Query("UPDATE tracks SET localVaultFile = NULL, downloadedBytes = 0, downloadedAt = NULL WHERE id IN (:ids)")
    abstract suspend fun clearDownloadRecordsForIds(ids: List<String>)

    @Query("UPDATE tracks SET localVaultFile = NULL, downloadedBytes = 0, downloadedAt = NULL")
    abstract suspend fun clearAllDownloadRecords()

    /**
     * Returns the new row id; the default id 0 lets Room autogenerate it.
     */
    @Insert
    abstract suspend fun insertPlaylist(p: PlaylistEntity): Long

    @Query("SELECT * FROM playlists WHERE id = :id")
    abstract suspend fun getPlaylistById(id: Long): PlaylistEntity?

    @Query("SELECT * FROM playlists WHERE remoteId = :remoteId LIMIT 1")
    abstract suspend fun getPlaylistByRemoteId(remoteId: String): PlaylistEntity?

    @Query("SELECT * FROM playlists WHERE remoteId IS NOT NULL")
    abstract suspend fun getAllRemotePlaylists(): List<PlaylistEntity>

    /**
     * The one-off counterpart of observePlaylistsWithTracks, with the same order and the same
     * unsorted track lists.
     */
    @Transaction
    @Query("SELECT * FROM playlists ORDER BY createdAt DESC, id DESC")
    abstract suspend fun getAllPlaylistsWithTracksSnapshot(): List<PlaylistWithTracks>

    /**
     * All four fields are overwritten, so a null coverUrl clears the cover.
     */
    @Query(
        "UPDATE playlists SET name = :name, description = :description, coverUrl = :coverUrl, " +
            "isFeatured = :isFeatured WHERE id = :playlistId"
    )
    abstract suspend fun updatePlaylistMetadata(
        playlistId: Long,
        name: String,
        description: String,
        coverUrl: String?,
        isFeatured: Boolean
    )

    /**
     * Leaves coverUrl and isFeatured as stored.
     */
    @Query("UPDATE playlists SET name = :name, description = :description WHERE id = :playlistId")
    abstract suspend fun updatePlaylistTitleDescription(playlistId: Long, name: String, description: String)

    @Query("UPDATE playlists SET remoteId = :remoteId WHERE id = :playlistId")
    abstract suspend fun updatePlaylistRemoteId(playlistId: Long, remoteId: String)

    /**
     * The playlist ends up with exactly these tracks, in this order.
     */
    @Transaction
    open suspend fun replacePlaylistTracks(playlistId: Long, orderedTrackIds: List<String>) {
        // Clearing first is required because the key is (playlistId, position), and the new
        // positions 0..n-1 would collide with the old links. The transaction means readers never
        // see the playlist empty in between.
        clearPlaylistTracks(playlistId)
        // ["a","b","c"] becomes positions 0, 1 and 2. A repeated id is stored twice, since its
        // positions differ.
        insertPlaylistTracks(orderedTrackIds.mapIndexed { index, trackId -> PlaylistTrackCrossRef(playlistId, trackId, index) })
    }

    /**
     * Appends the track after the playlist's last one; a track already in the playlist stays where
     * it is.
     */
    @Transaction
    open suspend fun addTrackToPlaylist(ref: PlaylistTrackCrossRef) {
        // Membership is checked by trackId, whatever position the caller put in the ref.
        if (countPlaylistTrack(ref.playlistId, ref.trackId) > 0) return
        // The caller's position is replaced. Existing positions 0, 1 and 4 give 5, and an empty
        // playlist gives 0.
        insertPlaylistTracks(listOf(ref.copy(position = nextPlaylistPosition(ref.playlistId))))
    }

    /**
     * Removal leaves a gap in positions; the order of the remaining tracks is unaffected.
     */
    @Query("DELETE FROM playlist_tracks WHERE playlistId = :playlistId AND trackId = :trackId")
    abstract suspend fun removeTrackFromPlaylist(playlistId: Long, trackId: String)

    @Transaction
    open suspend fun deletePlaylist(playlistId: Long) {
        // PlaylistTrackCrossRef declares no foreign key, so the links are deleted explicitly;
        // otherwise they would outlive the playlist row.
        clearPlaylistTracks(playlistId)
        deletePlaylistRow(playlistId)
    }

    /**
     * The default conflict strategy aborts, so a ref with an already-used (playlistId, position)
     * throws.
     */
    @Insert
    protected abstract suspend fun insertPlaylistTracks(refs: List<PlaylistTrackCrossRef>)

    @Query("SELECT COUNT(*) FROM playlist_tracks WHERE playlistId = :playlistId AND trackId = :trackId")
    protected abstract suspend fun countPlaylistTrack(playlistId: Long, trackId: String): Int

    /**
     * MAX is NULL for a playlist with no links, and COALESCE turns that into 0.
     */
    @Query("SELECT COALESCE(MAX(position) + 1, 0) FROM playlist_tracks WHERE playlistId = :playlistId")
    protected abstract suspend fun nextPlaylistPosition(playlistId: Long): Int

    @Query("DELETE FROM playlist_tracks WHERE playlistId = :playlistId")
    protected abstract suspend fun clearPlaylistTracks(playlistId: Long)

    @Query("DELETE FROM playlists WHERE id = :playlistId")
    protected abstract suspend fun deletePlaylistRow(playlistId: Long)
}
