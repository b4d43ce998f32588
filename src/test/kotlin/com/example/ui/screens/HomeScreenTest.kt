package com.example.ui.screens

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.AlbumSummaryRow
import com.example.data.local.PlaylistSummaryRow
import com.example.data.local.TrackEntity
import com.example.data.panel.ClientAuthState
import com.example.data.panel.PanelClientProfile
import com.example.data.panel.PanelHomeItemKind
import com.example.data.panel.PanelLiveRadioItem
import com.example.data.panel.PanelRadioItem
import com.example.data.panel.SubscriptionExpiryUiState
import com.example.playback.PlaybackUiState
import com.example.ui.theme.UpMusicTheme
import com.example.ui.viewmodel.HomeShelfItemUiModel
import com.example.ui.viewmodel.HomeShelfUiModel
import com.example.ui.viewmodel.HomeUiState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A tall window, so every section of the list is composed.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3200dp")
class HomeScreenTest {
    private val compose = createComposeRule()

    // The manifest is the app's own, so the test host activity is registered before it starts.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    private fun track(id: String, title: String) = TrackEntity(
        id = id, uri = "https://panel.example/$id.mp3", title = title, artist = "Banda", album = "Disco",
        durationMs = 180_000, mimeType = "audio/mpeg", fileSizeBytes = 0, sourceFolderUri = null,
        sourceFolderName = "", sourceType = "panel", artworkPath = null
    )

    @Test
    fun tappingAShelfTrackPlaysItWithTheShelfAsQueue() {
        val first = track("t1", "Primeira Faixa")
        val second = track("t2", "Segunda Faixa")
        val shelf = HomeShelfUiModel(
            id = "s1", title = "Em alta", subtitle = "", kind = PanelHomeItemKind.TRACK,
            items = listOf(first, second).map {
                HomeShelfItemUiModel(PanelHomeItemKind.TRACK, it.id, it.title, it.artist, null, trackEntity = it)
            },
            trackQueue = listOf(first, second)
        )
        val library = (1..8).map { track("l$it", "Faixa $it") }
        val homeState = HomeUiState(
            totalTrackCount = 10, homeSections = listOf(shelf), recentTracks = library, recentlyPlayed = library.take(2),
            topTracks = library.take(3), featuredAlbums = listOf(AlbumSummaryRow("Disco")),
            featuredPlaylists = listOf(PlaylistSummaryRow(1, "Domingo", "", 2, null, null, null)),
            radios = listOf(PanelRadioItem(id = "r1", key = "r1", name = "Rádio Samba")),
            liveRadios = listOf(PanelLiveRadioItem(id = "lr1", name = "Rádio Cidade", streamUrl = "https://radio.example/live")),
            liveRadiosTotalCount = 12
        )
        val played = mutableListOf<Pair<TrackEntity, List<TrackEntity>>>()
        compose.setContent {
            UpMusicTheme(darkTheme = true) {
                HomeScreen(
                    homeState = homeState,
                    clientAuthState = ClientAuthState.Active(PanelClientProfile(name = "Ana Souza")),
                    expiryState = SubscriptionExpiryUiState(),
                    playbackState = PlaybackUiState(),
                    downloadedTrackIds = emptySet(),
                    activeDownloads = emptyMap(),
                    onDismissExpiryBanner = {}, onRenew = {}, onPlayAll = {},
                    onPlayTrack = { t, queue -> played += t to queue },
                    onPlayRadio = {}, onPlayLiveRadio = {}, onToggleFavorite = {}, onAddToPlaylist = {},
                    onPlayNext = {}, onDownloadTrack = {}, onRemoveDownload = {}, onShareTrack = {},
                    onOpenArtist = {}, onOpenCollection = { _, _, _ -> }, onSyncPanelClick = {},
                    onSeeAllLiveRadios = {}, onOpenListenerStats = {}, bottomInset = 0.dp
                )
            }
        }
        compose.onNodeWithText("Em alta").assertExists()
        compose.onNodeWithText("Ver todas (12)").assertExists()
        compose.onNodeWithText("Segunda Faixa").performClick()
        assertEquals(listOf(second to listOf(first, second)), played)
    }
}
