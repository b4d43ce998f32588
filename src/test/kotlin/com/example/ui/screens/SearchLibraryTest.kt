/*
 * Checks searchLibrary with filter ALL against a fixed library of three tracks, one album, two
 * artists and one playlist. The asserts show that matching ignores case, trims and collapses
 * spaces, and reads underscores in titles as spaces. They also show that a query can match a
 * track's genre, its artist name or a playlist's description. A blank query, or one nothing
 * matches, gives an empty result.
 */
package com.example.ui.screens

import com.example.data.local.PlaylistEntity
import com.example.data.local.PlaylistWithTracks
import com.example.data.local.TrackEntity
import com.example.ui.viewmodel.AlbumSummary
import com.example.ui.viewmodel.ArtistSummary
import com.example.ui.viewmodel.LibraryUiState
import com.example.ui.viewmodel.SearchFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SearchLibraryTest {
    /**
     * Album defaults to blank and genre to null; the other fields are fixed, so only title,
     * artist, album and genre vary.
     */
    private fun track(id: String, title: String, artist: String, album: String = "", genre: String? = null) = TrackEntity(
        id = id, uri = "u", title = title, artist = artist, album = album, durationMs = 1, mimeType = "audio/mpeg",
        fileSizeBytes = 0, sourceFolderUri = null, sourceFolderName = "", sourceType = "panel", artworkPath = null, genre = genre
    )

    /**
     * The title is a file name with underscores and an extension, which exercises matching on the
     * displayed title.
     */
    private val samba = track("1", "Samba_de_Verao.mp3", "Marcos Valle", "Previsao do Tempo")
    /**
     * This track can match "samba" only through its genre.
     */
    private val rock = track("2", "Noite Fria", "Banda Azul", "Inverno", genre = "Samba Rock")
    private val other = track("3", "Chuva", "Clara Nunes")
    private val library = LibraryUiState(
        tracks = listOf(samba, rock, other),
        albums = listOf(AlbumSummary("Previsao do Tempo", "Marcos Valle", null, 1, listOf(samba))),
        artists = listOf(ArtistSummary("Marcos Valle", 1, null, listOf(samba)), ArtistSummary("Clara Nunes", 1, null, listOf(other))),
        playlists = listOf(PlaylistWithTracks(PlaylistEntity(id = 7, name = "Domingo", description = "samba e mpb"), listOf(samba)))
    )

    @Test
    fun queryMatchesEveryKindIgnoringCaseAndSpacing() {
        // Displayed title (underscores as spaces), genre, artist name and playlist description all match.
        val found = searchLibrary(library, "  SAMBA  ", SearchFilter.ALL)
        // Results follow library order, and the third track, which has no "samba" anywhere, is
        // left out.
        assertEquals(listOf(samba, rock), found.tracks)
        assertEquals(listOf("Domingo"), found.playlists.map { it.playlist.name })
        // "samba   de verao" matches only after the underscores in the title become spaces and the
        // repeated spaces collapse.
        assertEquals(listOf(samba), searchLibrary(library, "samba   de verao", SearchFilter.ALL).tracks)

        val byArtist = searchLibrary(library, "valle", SearchFilter.ALL)
        assertEquals(listOf(samba), byArtist.tracks)
        // The album and the artist are both found through the artist name "valle".
        assertEquals(listOf("Previsao do Tempo"), byArtist.albums.map { it.name })
        assertEquals(listOf("Marcos Valle"), byArtist.artists.map { it.name })

        // A query of spaces alone yields nothing rather than the whole library.
        assertTrue(searchLibrary(library, "   ", SearchFilter.ALL).isEmpty)
        assertTrue(searchLibrary(library, "forró", SearchFilter.ALL).isEmpty)
    }
}
