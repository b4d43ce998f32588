/*
 * Drives the browsing screens end to end under Robolectric, with MainActivity composed by the rule
 * and a shared PlaybackHarness supplying the app, its container, the auth state and the playback
 * service. Each test calls start() first: it waits for the client code screen, marks the client
 * active and only then fetches the view model into the lateinit vm, so nothing may read vm or
 * playback before it. Tests then act through test tags and visible text and check the view model's
 * state flows, the repository and the playback queue. Waits poll for up to 20 seconds;
 * harness.until also takes an advanceMs step, which the compose waits lack, and is used wherever
 * playback or paging must move on.
 */
package com.example

import android.Manifest
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.example.data.panel.ClientAuthState
import com.example.data.panel.PanelClientProfile
import com.example.playback.ClockedAudioTrack
import com.example.playback.PlaybackHarness
import com.example.data.panel.LiveRadioSortOption
import com.example.data.panel.CloudLikeTargetType
import com.example.ui.viewmodel.UpMusicViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The browsing screens composed through MainActivity and UpMusicRoot with the view model the app
 * builds from its AppContainer, against the stand-in panel, whose catalogue is synced first. Each
 * test begins behind the licence check: once the startup check has left the client signed out, the
 * session manager's state is put where a login leaves it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ClockedAudioTrack::class])
class BrowsingScreensTest {
    // The notification permission is granted, so no prompt covers the screens when a track plays.
    private val harness = PlaybackHarness().also {
        shadowOf(it.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        it.catalogue()
        // Checking until the view model's start-up check signs the client out; start() signs it in after.
        it.authState.value = ClientAuthState.Checking
    }
    /**
     * A getter, not a stored value, so it reads the harness container's repository at every use.
     */
    private val repository get() = harness.container.musicRepository

    /**
     * The annotation targets the getter so JUnit finds the rule; the rule launches MainActivity
     * before each test.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Assigned only in start(); reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var vm: UpMusicViewModel
    /**
     * Reads the state flow's current value on each call, so every poll inside until sees fresh
     * playback state.
     */
    private val playback get() = vm.playbackState.value

    /**
     * A condition still false after 20 000 ms makes waitUntil throw, which fails the test.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(20_000) { condition() }
    /**
     * These helpers fetch the matching nodes as a list, so zero matches is an ordinary false
     * during polling rather than an assertion error.
     */
    private fun shown(tag: String) = until { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
    private fun shownText(text: String) = until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(text: String) = until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    /**
     * Requiring a click action skips plain text with the same label, such as headings; among
     * several clickable matches the first in tree order wins.
     */
    private fun text(text: String): SemanticsNodeInteraction = compose.onAllNodes(hasText(text) and hasClickAction()).onFirst()
    /**
     * The library list is scrolled to the label first, since a chip far down the lazy list may not
     * be composed yet.
     */
    private fun chip(label: String) = tag("library_screen").performScrollToNode(hasText(label)).let { text(label).click() }
    private fun tag(tag: String) = compose.onNodeWithTag(tag)

    /** Scrolls the screen's list to the text and taps it. */
    private fun tapIn(screen: String, label: String) {
        tag(screen).performScrollToNode(hasText(label))
        text(label).click()
    }

    /**
     * Runs the node's OnClick semantics action directly rather than injecting a touch at its
     * position.
     */
    private fun SemanticsNodeInteraction.click() = performSemanticsAction(SemanticsActions.OnClick)

    /** Opens the overflow menu of the row showing the title. */
    private fun rowMenu(title: String) = compose.onNode(hasContentDescription("Mais opções") and hasParent(hasText(title))).click()

    private fun start() {
        // Waits until the start-up check has left the client signed out and the code entry is on
        // screen; setting Active any earlier would be overwritten by that check.
        shown("client_code_input")
        harness.authState.value = ClientAuthState.Active(PanelClientProfile(name = "Ana Souza"))
        // Using the activity as owner yields the activity-scoped instance, the same one the
        // composed screens observe.
        vm = ViewModelProvider(compose.activity)[UpMusicViewModel::class.java]
        harness.controller
        // Every test starts with the synced library already counted on the home screen.
        until { vm.homeState.value.totalTrackCount > 0 }
    }

    /**
     * Titles in queue order, so the equality checks below also check ordering.
     */
    private fun queueTitles() = playback.queue.map { it.title }

    @Test
    fun homeShowsTheShelvesAndSectionsAndPlaysATrackWithItsShelf() {
        start()
        until { vm.homeState.value.homeSections.isNotEmpty() }
        // performScrollToNode fails when no node matches, so each scroll doubles as the check that
        // the section is present.
        listOf("Álbuns em destaque", "Ao vivo agora", "Adicionadas recentemente", "Onda Clara")
            .forEach { tag("home_screen").performScrollToNode(hasText(it)) }
        tapIn("home_screen", "Néon na Chuva")
        val shelf = vm.homeState.value.homeSections.first { it.id == "top" }.trackQueue
        until { playback.currentTrack?.title == "Néon na Chuva" }
        // Tapping a track on a shelf queues that shelf's tracks, compared by id and in order.
        assertEquals(shelf.map { it.id }, playback.queue.map { it.id })
        // Play all queues the whole library, newest first.
        tag("home_screen").performScrollToNode(hasTestTag("home_play_all"))
        tag("home_play_all").click()
        // The whole-library queue must match the home count and be longer than the shelf, so it
        // cannot be the shelf queue left from before.
        harness.until(advanceMs = 10) { playback.queue.size == vm.homeState.value.totalTrackCount && playback.queue.size > shelf.size }
    }

    @Test
    fun searchFindsEveryKindAFilterNarrowsAndTheSearchesLandInTheHistory() {
        start()
        tag("tab_search").click()
        tag("search_field").performTextInput("ventania")
        until { vm.searchQuery.value == "ventania" }
        // One result each for a track, an album and an artist card must be reachable in the search
        // list.
        listOf(hasText("Minuano"), hasText("Ventania Ao Vivo"), hasTestTag("search_artist_card_Os Ventanias"))
            .forEach { tag("search_screen").performScrollToNode(it) }
        // hasClickAction picks the filter chip rather than a section heading with the same label.
        tag("search_screen").performScrollToNode(hasText("Álbuns") and hasClickAction())
        text("Álbuns").click()
        // With the album filter on, the track result has to leave the screen.
        gone("Minuano")
        tag("search_screen").performScrollToNode(hasText("Ventania Ao Vivo"))
        // The IME action is what stores the query in the search history; clearing the field does
        // not.
        tag("search_field").performImeAction()
        tag("search_clear").click()
        tag("search_field").performTextInput("lia")
        tag("search_field").performImeAction()
        tag("search_clear").click()
        // History is newest first: the second search, lia, comes before ventania.
        until { vm.searchHistory.value == listOf("lia", "ventania") }
        tag("search_recent_remove_lia").click()
        until { vm.searchHistory.value == listOf("ventania") }
        tag("search_recent_ventania").assertExists()
        tag("search_recent_clear_all").click()
        until { vm.searchHistory.value.isEmpty() }
    }

    @Test
    fun libraryTabsListTheLibraryAndANewPlaylistGetsATrackFromARowMenu() {
        start()
        tag("tab_library").click()
        shownText("Curtidas")
        chip("Músicas")
        tag("library_screen").performScrollToNode(hasText("Onda Clara"))
        chip("Álbuns")
        shownText("Maré Alta")
        chip("Artistas")
        shown("library_artist_card_Aurora Sul")
        chip("Playlists")
        tag("library_new_playlist_btn").click()
        tag("create_playlist_name").performTextInput("Estrada")
        text("Criar").click()
        // The new playlist is checked in the view model's state, not only on screen.
        until { vm.libraryState.value.playlists.any { it.playlist.name == "Estrada" } }
        chip("Músicas")
        tag("library_screen").performScrollToNode(hasText("Onda Clara"))
        rowMenu("Onda Clara")
        text("Adicionar à playlist").click()
        text("Estrada").click()
        chip("Playlists")
        tapIn("library_screen", "Estrada")
        // detail_track_0 is the test tag TrackRow gives the row at index 0 of a collection.
        until { compose.onAllNodesWithTag("detail_track_0").fetchSemanticsNodes().isNotEmpty() }
        shownText("Onda Clara")
    }

    @Test
    fun collectionsPlayAndShuffleClearDownloadsAndEditAPlaylist() {
        val (onda, farol) = harness.catalogue(1, 2)
        // Setup goes through the repository before start(), so the library opens with one liked
        // track, one downloaded track and a playlist holding panel:1 and panel:2.
        val playlistId = runBlocking {
            repository.toggleFavorite(onda.id, false)
            repository.downloadTrackForOffline(farol)
            repository.createPlaylist("Estrada").also { id -> listOf(1, 2).forEach { repository.addTrackToPlaylist(id, "panel:$it") } }
        }
        start()
        tag("tab_library").click()
        tapIn("library_screen", "Curtidas")
        shownText("Onda Clara")
        tag("detail_play_all").click()
        until { queueTitles() == listOf("Onda Clara") }
        tag("detail_back_button").click()

        tag("library_downloads_card").click()
        shownText("Farol de Agosto")
        compose.onAllNodesWithContentDescription("Limpar downloads").onFirst().click()
        // Confirming the dialog empties the downloads list, which then shows its empty-list
        // message.
        text("Excluir").click()
        shownText("Esta lista ainda está vazia.")
        // Checks the stored downloads through the view model's flow, not only the screen.
        assertTrue(runBlocking { vm.observeDownloadedTracks().first() }.isEmpty())
        tag("detail_back_button").click()

        tapIn("library_screen", "Estrada")
        tag("detail_shuffle_all").click()
        until { playback.shuffleEnabled && playback.queue.size == 2 }
        // The first overflow button here is the playlist's own menu, which offers the rename
        // field.
        compose.onAllNodesWithContentDescription("Mais opções").onFirst().click()
        tag("playlist_rename_name").performTextClearance()
        tag("playlist_rename_name").performTextInput("Estrada Nova")
        text("Salvar").click()
        shownText("Estrada Nova")
        // Index 2 picks the third overflow button; the check below expects panel:2 removed and
        // panel:1 left.
        compose.onAllNodesWithContentDescription("Mais opções")[2].click()
        text("Remover faixa").click()
        // The label now matches two nodes, so onLast takes the later match, the one that confirms
        // the removal.
        compose.onAllNodesWithText("Remover faixa").onLast().click()
        until { runBlocking { vm.observeOrderedPlaylistTracks(playlistId).first() }.map { it.id } == listOf("panel:1") }
        compose.onAllNodesWithContentDescription("Mais opções").onFirst().click()
        text("Excluir").click()
        shown("library_screen")
        // Deleting the playlist returns to the library and drops it from the view model's
        // playlists.
        until { vm.libraryState.value.playlists.none { it.playlist.id == playlistId } }

        chip("Álbuns")
        tapIn("library_screen", "Maré Alta")
        tag("detail_play_all").click()
        // Playing the album queues its tracks in album order.
        until { queueTitles() == listOf("Onda Clara", "Farol de Agosto", "Areia Fina", "Volta ao Cais") }
    }

    @Test
    fun theArtistProfileOpensFromATracksArtistShowsTheBioAndPlays() {
        start()
        tag("tab_library").click()
        chip("Músicas")
        tag("library_screen").performScrollToNode(hasText("Onda Clara"))
        rowMenu("Onda Clara")
        text("Ver artista").click()
        shown("artist_bio")
        until { vm.artistProfileState.value.tracks.isNotEmpty() }
        shownText("Cantora e compositora pernambucana que mistura MPB, maracatu e violões de praia.")
        tag("artist_play_all").click()
        // Playing from the profile queues only tracks whose artist matches the profile opened from
        // the row menu.
        until { playback.queue.isNotEmpty() && playback.queue.all { it.artist == "Aurora Sul" } }
    }

    @Test
    fun listenerStatsShowTheTimeTopArtistsAndTracksAndRecentPlays() {
        start()
        tapIn("home_screen", "Néon na Chuva")
        // A track must actually be playing before listening time and recent plays can be recorded.
        harness.until(advanceMs = 10, timeoutMs = 20_000) { playback.isPlaying }
        harness.until(advanceMs = 10, timeoutMs = 20_000) { vm.listenerStatsState.value.let { it.totalListeningSeconds > 0 && it.recentlyPlayed.isNotEmpty() } }
        tag("home_screen").performScrollToNode(hasTestTag("home_open_stats"))
        tag("home_open_stats").click()
        shown("listener_stats_screen")
        listOf("de música ouvida no Up Music", "Top artistas", "Lia Neon", "Top músicas", "Tocadas recentemente", "Néon na Chuva")
            .forEach { tag("listener_stats_screen").performScrollToNode(hasText(it)) }
    }

    @Test
    fun liveRadiosLoadFilterSortAndPlayAStation() {
        start()
        tag("tab_live_radios").click()
        compose.waitForIdle()
        // The stand-in holds 41 online stations; the first page has 40, scrolling to its end loads the rest.
        harness.until(advanceMs = 10, timeoutMs = 20_000) { vm.liveRadiosState.value.let { s -> s.hasLoadedOnce && !s.isLoadingInitial && s.stations.size == 40 } }
        // Loaded once: a second call starts no load.
        vm.ensureLiveRadiosLoaded()
        assertFalse(vm.liveRadiosState.value.isLoadingInitial)
        tag("live_radios_screen").performScrollToNode(hasTestTag("live_station_" + vm.liveRadiosState.value.stations.last().id))
        // waitForIdle inside the condition lets compose settle on each poll while the harness
        // moves time on, so the next page can load after the scroll.
        harness.until(advanceMs = 10, timeoutMs = 20_000) { compose.waitForIdle(); vm.liveRadiosState.value.stations.size == 41 }
        tag("live_radios_screen").performScrollToNode(hasTestTag("live_filter_featured"))
        tag("live_filter_featured").click()
        // The featured filter reloads the list and leaves exactly these four stations.
        harness.until(advanceMs = 10, timeoutMs = 20_000) { vm.liveRadiosState.value.let { s -> s.featuredOnly && !s.isLoadingInitial && s.stations.map { it.id }.toSet() == setOf("lr1", "lr3", "lr5", "lr10") } }
        tag("live_filter_sort").click()
        tag("live_sort_name").click()
        harness.until(advanceMs = 10, timeoutMs = 20_000) { vm.liveRadiosState.value.let { s -> !s.isLoadingInitial && s.sort == LiveRadioSortOption.NAME && s.stations.isNotEmpty() } }
        // Compares against Kotlin's natural String order, which goes by UTF-16 code units.
        vm.liveRadiosState.value.stations.map { it.name }.let { assertEquals(it.sorted(), it) }
        tag("live_radios_screen").performScrollToNode(hasTestTag("live_station_lr1"))
        tag("live_station_lr1").click()
        harness.until(advanceMs = 10, timeoutMs = 20_000) { playback.activeLiveRadio?.id == "lr1" && playback.isPlaying }
        // Now playing's heart likes the station in the cloud library.
        tag("mini_player").click()
        tag("np_favorite").click()
        harness.until { vm.cloudLikesState.value.isLiked(CloudLikeTargetType.LIVE_RADIO, "lr1") }
    }

    /**
     * Runs after each test, so no playback service outlives the test that started it.
     */
    @After
    fun stopService() { harness.service.destroy() }

    companion object {
        @BeforeClass
        @JvmStatic
        fun standIn() = PlaybackHarness.awaitStandIn()
    }
}
