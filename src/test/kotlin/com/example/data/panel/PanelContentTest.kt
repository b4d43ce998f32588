package com.example.data.panel

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Panel content fetched through UpMusicPanelSource from the stand-in panel. */
@RunWith(RobolectricTestRunner::class)
class PanelContentTest {
    private val source get() = PanelGraph(RuntimeEnvironment.getApplication()).source

    @Test
    fun homeFeedHasSectionsTopTracksAndPlayableUrls() = runBlocking {
        val (raw, feed) = source.fetchHomeFeedRaw()
        assertTrue(raw.contains("homeSections"))
        assertEquals(listOf(PanelHomeItemKind.TRACK, PanelHomeItemKind.CATALOG, PanelHomeItemKind.PLAYLIST, PanelHomeItemKind.LIVE_RADIO),
            feed.homeSections.map { it.kind })
        val top = feed.topTracks.first()
        assertEquals("Néon na Chuva" to "Lia Neon", top.title to top.artist)
        assertEquals("https://panel.example/media/tracks/13.wav", top.streamUrl)
        assertEquals("panel:13", source.toTrackEntity(top).id)
        assertEquals(43, feed.liveRadiosTotalCount)
    }

    @Test
    fun radiosAndARadioQueueWithoutTheExcludedTracks() = runBlocking {
        val radios = source.fetchRadiosRaw().second
        val mpb = radios.first { it.name == "Rádio MPB" }
        assertEquals("genre:mpb", mpb.key)
        assertEquals(listOf("Aurora Sul"), mpb.artists)

        val queue = source.fetchRadioStream(mpb.key, limit = 3, excludeRemoteIds = listOf("1", "5")).tracks
        assertEquals(3, queue.size)
        assertTrue(queue.all { it.genre == "MPB" && it.id != "1" && it.id != "5" })
    }

    @Test
    fun liveRadioPageFiltersAndNowPlaying() = runBlocking {
        val (_, page) = source.fetchLiveRadiosPage(limit = 1, state = "BA", sort = LiveRadioSortOption.POPULAR)
        assertEquals(listOf("Baía Pop"), page.liveRadios.map { it.name })
        assertEquals(2 to true, page.total to page.hasMore)
        assertTrue(page.states.any { it.value == "SP" && it.count == 2 })

        val offline = source.fetchLiveRadiosPage(query = "noite", onlyOnline = false).second.liveRadios.single()
        assertFalse(offline.isOnline)
        assertTrue(source.fetchLiveRadiosPage(query = "noite").second.liveRadios.isEmpty())
        val featured = source.fetchLiveRadiosPage(genre = "pop", featuredOnly = true).second.liveRadios
        assertEquals(listOf("Paulista Pop", "Baía Pop"), featured.map { it.name })

        val nowPlaying = source.fetchLiveRadioNowPlaying(page.liveRadios.single().id)
        assertEquals("Lia Neon — Metrô das Nove", nowPlaying?.displayLine)
    }

    @Test
    fun artistProfileWithCatalogsAndTracks() = runBlocking {
        val profile = source.fetchArtistProfile(" aurora sul ")!!
        assertEquals("Aurora Sul" to "Recife", profile.artist.name to profile.artist.origin)
        assertEquals(listOf("Maré Alta", "Casa de Taipa"), profile.catalogs.map { it.name })
        assertEquals(8, profile.tracks.size)
    }

    @Test
    fun plansCatalogAndCheckoutOrderThatStaysUnpaid() = runBlocking {
        val catalog = source.fetchPlansCatalog("1234-5678", "tok").second
        assertEquals(listOf("mensal", "trimestral", "anual"), catalog.plans.map { it.id })
        assertEquals(PlansRoutingScenario.MERCADO_PAGO_PIX, catalog.getScenario())

        val order = source.createPlanCheckout("trimestral", PlanPaymentMethod.PIX, "12345678", "tok").getOrThrow()
        assertEquals("trimestral" to "R$ 54,90", order.planId to order.amountFormatted)
        assertFalse(order.isApproved)
        val status = source.fetchPaymentOrderStatus(order.orderId, "tok").getOrThrow()
        assertFalse(status.isApproved || status.isTerminalFailure)
        assertTrue(source.createPlanCheckout("gratis", PlanPaymentMethod.PIX, null).isFailure)
    }

    @Test
    fun appUpdateInfoOffersTheNewerVersion() = runBlocking {
        val info = source.fetchAppUpdate("2.4.3", 243)!!
        assertEquals("2.5.0", info.currentVersion)
        assertTrue(info.updateAvailable)
        assertFalse(info.forceUpdate)
        assertEquals("https://panel.example/api/apk/v1/download", info.updateUrl)
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun standIn() = PanelGraph.awaitStandIn()
    }
}
