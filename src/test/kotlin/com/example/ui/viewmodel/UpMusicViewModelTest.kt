/*
 * Builds the view model through its Factory from the harness container and checks three flows: the
 * startup sign-in state followed by a catalogue sync, payment polling in the plan checkout, and
 * assembly of the home state. await first moves the main looper clock by a given duration, which
 * fires delayed posts such as polling timers. It then idles the looper every 20 ms until its
 * condition holds or 20 s pass. The home test skips the flows and hands HomeUiStateCombiner a
 * positional array of inputs, capturing the emitted state through a callback.
 */
package com.example.ui.viewmodel

import android.os.Looper
import com.example.data.local.PlaylistSummaryRow
import com.example.data.panel.ClientAuthState
import com.example.data.panel.PanelHomeFeed
import com.example.data.panel.PanelHomeItemKind
import com.example.data.panel.PanelHomeSection
import com.example.data.panel.PanelHomeSectionItem
import com.example.data.panel.PanelRadioItem
import com.example.data.panel.PanelSyncUiState
import com.example.data.panel.UpMusicPanelSource
import com.example.data.panel.PanelGraph
import com.example.playback.PlaybackHarness
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The view model built the way MainActivity builds it, through its Factory from the app's
 * AppContainer (with the playback service bound, PlaybackHarness), against the stand-in panel, with
 * a session token saved the way the app stores one after a login (the stand-in refuses it, so the
 * client stays signed out).
 */
@RunWith(RobolectricTestRunner::class)
class UpMusicViewModelTest {
    private val harness = PlaybackHarness("tok-" + UUID.randomUUID())
    private val container = harness.container
    /**
     * A new view model is built for each test instance, so each test starts from fresh state.
     */
    private val viewModel = UpMusicViewModel.Factory(
        repository = container.musicRepository,
        playbackController = container.playbackController,
        panelClientSessionManager = container.panelClientSessionManager,
        subscriptionExpiryReminderManager = container.subscriptionExpiryReminderManager,
        audioEffectsEngine = container.audioEffectsEngine,
        listeningStatsStore = container.listeningStatsStore,
        castCoordinator = container.castCoordinator,
        gestureControlEngine = container.gestureControlEngine,
        searchHistoryStore = container.searchHistoryStore
    ).create(UpMusicViewModel::class.java)

    /** Moves the main looper's clock on by [advance], then runs it until [done] holds. */
    private fun await(advance: Duration = Duration.ZERO, done: () -> Boolean = { true }) {
        val deadline = System.currentTimeMillis() + 20_000
        // The clock moves once, before polling; with the default of zero, only tasks already due
        // are run.
        shadowOf(Looper.getMainLooper()).idleFor(advance)
        while (!done()) {
            assertTrue("condition not reached in time", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            // idle runs the tasks now due without moving the clock, so waiting here never fires a
            // later timer.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun theStartLeavesTheClientSignedOutAndACatalogueSyncIsRecordedInThePanelState() {
        // The sync starts only after the client has settled as signed out.
        await { viewModel.clientAuthState.value is ClientAuthState.Unauthenticated }
        viewModel.syncPanelCatalog(showToastOnSuccess = true)
        // showToastOnSuccess makes a successful sync set the status message that is awaited here.
        await { viewModel.statusMessage.value != null }
        assertEquals("Catálogo atualizado com sucesso", viewModel.statusMessage.value)
        val panel = viewModel.panelState.value
        assertTrue(panel.hasSyncedOnce && !panel.isSyncing && panel.isUpdateAvailable)
        // The track, catalogue and playlist counts must come out as 32, 8 and 3.
        assertEquals(listOf(32, 8, 3), listOf(panel.panelTrackCount, panel.panelCatalogCount, panel.panelPlaylistCount))
    }

    @Test
    fun paymentPollingGoesOnWhileTheSheetIsOpenAndStopsWhenItCloses() {
        viewModel.openPlansCheckoutSheet()
        await { viewModel.planCheckoutState.value.run { isVisible && !isLoadingPlans && plans.isNotEmpty() } }
        viewModel.startPlanCheckout()
        await { viewModel.planCheckoutState.value.activeOrder != null }
        // Polling rounds against the stand-in, whose order stays unpaid.
        repeat(3) { await(Duration.ofSeconds(4)) }
        assertTrue(viewModel.planCheckoutState.value.isPollingOrder)
        viewModel.closePlansCheckoutSheet()
        // Another 8 s of looper time gives any pending poll the chance to fire, showing that
        // polling stays stopped after the close.
        await(Duration.ofSeconds(8))
        viewModel.planCheckoutState.value.let { assertFalse(it.isVisible || it.isPollingOrder) }
    }

    @Test
    fun homeStateMatchesPlaylistsCleansCataloguesDropsEmptyAndRepeatedShelvesAndFallsBackToTheFeed() = runBlocking {
        fun item(kind: PanelHomeItemKind, id: String, title: String) = PanelHomeSectionItem(kind, id, title, "", null)
        val radio = PanelRadioItem(id = "r1", key = "r1", name = "Rádio")
        val feed = PanelHomeFeed(
            homeSections = listOf(
                PanelHomeSection("p", "Playlists", kind = PanelHomeItemKind.PLAYLIST, items = listOf(
                    item(PanelHomeItemKind.PLAYLIST, "7", "Outra"), item(PanelHomeItemKind.PLAYLIST, "8", " Chill "),
                    item(PanelHomeItemKind.PLAYLIST, "8", "repetida"), item(PanelHomeItemKind.PLAYLIST, "9", "nenhuma"))),
                PanelHomeSection("c", "Catálogos", kind = PanelHomeItemKind.CATALOG, items = listOf(item(PanelHomeItemKind.CATALOG, "c1", "hip__hop_ "))),
                PanelHomeSection("e", "Vazia", kind = PanelHomeItemKind.TRACK, items = emptyList()),
                PanelHomeSection("p", "De novo", kind = PanelHomeItemKind.PLAYLIST, items = listOf(item(PanelHomeItemKind.PLAYLIST, "x", "x")))),
            radios = listOf(radio), liveRadiosTotalCount = 12)
        // The first local playlist is linked to remote playlist 7 by its key. The second has only
        // a name, "chill".
        val playlists = listOf(
            PlaylistSummaryRow(1, "Minha", "", 0, null, null, UpMusicPanelSource.toRemotePlaylistKey("7")),
            PlaylistSummaryRow(2, "chill", "", 0, null, null, null))
        var state = HomeUiState()
        // The inputs are positional: the local playlists, the sync state, the feed and the live
        // radio count of 40 sit in fixed slots.
        HomeUiStateCombiner(viewModel).emitState({ state = it }, arrayOf(0, 0, emptyList<Any>(), emptyList<Any>(), emptyList<Any>(),
            playlists, PanelSyncUiState(), feed, emptyList<Any>(), emptyList<Any>(), 40))
        // The empty section "e" and the second section with id "p" are both dropped.
        assertEquals(listOf("p", "c"), state.homeSections.map { it.id })
        // Four items become three: 7 links to 1 by remote key, " Chill " links to 2 by name once
        // trimmed and compared without case, the repeated 8 is dropped, and 9 has no match.
        assertEquals(listOf(1L, 2L, null), state.homeSections[0].items.map { it.localPlaylistId })
        // "hip__hop_ " becomes "hip hop": underscores turn into spaces, runs of spaces collapse,
        // and the ends are trimmed.
        assertEquals("hip hop", state.homeSections[1].items.single().title)
        assertEquals(listOf(radio), state.radios)
        // The count is 40 from the input array, not the feed's 12.
        assertEquals(40, state.liveRadiosTotalCount)
    }

    @After
    fun stopService() { harness.service.destroy() }

    companion object {
        @BeforeClass @JvmStatic
        fun standIn() = PanelGraph.awaitStandIn()
    }
}
