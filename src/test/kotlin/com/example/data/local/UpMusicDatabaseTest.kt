/*
 * Runs UpMusicDao against a database built from the Robolectric application and closed after each
 * test. The tests cover the library, play, favourite and statistic flows, playlist order across
 * every playlist query, and an upsert that keeps the user's own state. Flows are read with
 * first(), so each assertion sees one emission taken after the writes before it.
 */
package com.example.data.local

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UpMusicDatabaseTest {
    private val db = UpMusicDatabase.create(RuntimeEnvironment.getApplication())
    private val dao = db.upMusicDao()

    @After
    fun close() = db.close()

    /**
     * Artwork and URI are derived from the id, so the statistic rows below can be traced back to
     * the track they came from.
     */
    private fun track(id: String, artist: String = "Ana", album: String = "Sol", genre: String? = "rock", addedAt: Long = 0L) =
        TrackEntity(
            id = id, uri = "https://media.test/$id.mp3", title = "Song $id", artist = artist, album = album,
            durationMs = 180_000L, mimeType = "audio/mpeg", fileSizeBytes = 4_000L, sourceFolderUri = null,
            sourceFolderName = album, sourceType = "PANEL_API", artworkPath = "art/$id.jpg", addedAt = addedAt, genre = genre
        )

    private suspend fun ordered(playlistId: Long) = dao.observeOrderedPlaylistTracks(playlistId).first().map { it.id }

    @Test
    fun libraryFlowsFollowPlaysAndFavourites() = runBlocking {
        dao.upsertPreservingUserState(
            listOf(track("a", addedAt = 1), track("b", addedAt = 2), track("c", "Bia", "Mar", "jazz", addedAt = 3))
        )
        // Recent tracks follow addedAt downwards (c=3, b=2, a=1), and album summaries are listed
        // by name.
        assertEquals(3, dao.observeTrackCount().first())
        assertEquals(listOf("c", "b", "a"), dao.observeRecentTracks(25).first().map { it.id })
        assertEquals(listOf("Mar", "Sol"), dao.observeAlbumSummaries(20).first().map { it.name })
        assertEquals(0, dao.observeTotalTrackPlays().first())

        // a is played twice and c once, for three plays in all; b is only favourited.
        dao.recordPlay("a", 100L)
        dao.recordPlay("a", 200L)
        dao.recordPlay("c", 300L)
        dao.setFavorite("b", true)
        val playlistId = dao.insertPlaylist(PlaylistEntity(name = "Road", description = "trip"))
        dao.addTrackToPlaylist(PlaylistTrackCrossRef(playlistId, "c"))
        dao.addTrackToPlaylist(PlaylistTrackCrossRef(playlistId, "a"))

        assertEquals(3, dao.observeTotalTrackPlays().first())
        // Most played puts a (2) before c (1), while recently played puts c (at 300) before a (at
        // 200).
        assertEquals(listOf("a", "c"), dao.observeMostPlayedTracks(15).first().map { it.id })
        assertEquals(listOf("c", "a"), dao.observeRecentlyPlayed().first().map { it.id })
        // Ana counts only a's two plays, with a's artwork since b was never played; genres follow
        // the same plays.
        assertEquals(listOf(TopArtistStatRow("Ana", 2, "art/a.jpg"), TopArtistStatRow("Bia", 1, "art/c.jpg")), dao.observeTopArtists(10).first())
        assertEquals(listOf(TopGenreStatRow("rock", 2), TopGenreStatRow("jazz", 1)), dao.observeTopGenres(5).first())
        assertEquals(listOf("b"), dao.observeFavoriteTracks().first().map { it.id })
        assertEquals(1, dao.observeFavoriteCount().first())
        // The summary counts two tracks and takes its artwork from c, the first track added; the
        // null fields stay unset.
        assertEquals(
            listOf(PlaylistSummaryRow(playlistId, "Road", "trip", 2, null, "art/c.jpg", null)),
            dao.observePlaylistSummaries().first()
        )
    }

    @Test
    fun playlistTracksKeepTheirOrderEverywhereUntilThePlaylistIsDeleted() = runBlocking {
        val ids = (1..12).map { "t$it" }
        dao.upsertPreservingUserState(ids.map { track(it) })
        val id = dao.insertPlaylist(PlaylistEntity(name = "Mix", description = "", remoteId = "cloud_pl:9"))
        // "missing" has no track row and is dropped, leaving twelve entries from t12 down to t1.
        dao.replacePlaylistTracks(id, ids.reversed() + "missing")
        dao.removeTrackFromPlaylist(id, "t6")
        // t6, removed and added again, goes to the end, while adding t12 a second time changes
        // nothing.
        dao.addTrackToPlaylist(PlaylistTrackCrossRef(id, "t6"))
        dao.addTrackToPlaylist(PlaylistTrackCrossRef(id, "t12"))
        val expected = ids.reversed().minus("t6") + "t6"

        assertEquals(expected, ordered(id))
        assertEquals(expected, dao.getAllPlaylistsWithTracksSnapshot().single().tracks.map { it.id })
        assertEquals(expected, dao.observePlaylistsWithTracks().first().single().tracks.map { it.id })
        assertEquals(expected, dao.observePlaylistWithTracks(id).first()!!.tracks.map { it.id })
        // A count of 12 shows neither the duplicate nor the missing id were counted.
        assertEquals(12, dao.observePlaylistSummaries().first().single().trackCount)

        dao.deletePlaylist(id)
        assertNull(dao.getPlaylistById(id))
        // Deleting the playlist also leaves no ordered rows for its id.
        assertEquals(emptyList<String>(), ordered(id))
        assertTrue(dao.observePlaylistSummaries().first().isEmpty())
    }

    @Test
    fun upsertKeepsFavouritePlaysAndDownloadButTakesNewMetadata() = runBlocking {
        dao.upsertPreservingUserState(listOf(track("a")))
        dao.setFavorite("a", true)
        dao.recordPlay("a", 500L)
        dao.setTrackDownloaded("a", "abc.upv", 4_092L, 600L)

        // The second upsert brings a new title and album for a; playCount 40 is ignored and the
        // new track b keeps its 7.
        dao.upsertPreservingUserState(listOf(track("a", album = "Sol II").copy(title = "New", playCount = 40), track("b").copy(playCount = 7)))
        val a = dao.getTrackById("a")!!
        assertEquals(listOf("New", "Sol II"), listOf(a.title, a.album))
        // The favourite, one play, last play time and download record all survive the upsert.
        assertEquals(listOf(true, 1, 500L, "abc.upv", 4_092L, 600L), listOf(a.isFavorite, a.playCount, a.lastPlayedAt, a.localVaultFile, a.downloadedBytes, a.downloadedAt))
        assertEquals(7, dao.getTrackById("b")!!.playCount)
        assertEquals(listOf(TrackDownloadRow("a", "abc.upv", 4_092L, 600L)), dao.getDownloadedTrackRows())
        assertEquals(1, dao.observeDownloadedCount().first())

        // Clearing the download record turns isDownloadedOffline false and empties the downloaded
        // rows.
        dao.clearDownloadRecordsForIds(listOf("a"))
        assertEquals(false, dao.getTrackById("a")!!.isDownloadedOffline)
        assertTrue(dao.getDownloadedTrackRows().isEmpty())
    }
}
