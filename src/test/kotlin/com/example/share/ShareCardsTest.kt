/*
 * Tests the share-card sheet, dispatcher and renderers under Robolectric, turning exported cards
 * into bitmaps that can be compared pixel by pixel. Each sheet test sets the composable, taps a
 * share target through shareTo, and reads the intent that the shadow application recorded.
 * chosenCard then opens the PNG behind that intent's stream URI in the app cache and checks its
 * size. Status texts from the sheet collect in one list, which serves both as the failure text and
 * as proof of the chooser fallback. The dispatcher tests use the shadow package manager to decide
 * which target apps look installed.
 */
package com.example.share

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasTestTag
import androidx.core.content.FileProvider
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.TrackEntity
import com.example.data.local.UpMusicDatabase
import com.example.ui.components.ShareCardSheet
import com.example.ui.viewmodel.ListenerStatsUiState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes canvas drawing produce real pixels, so every sameAs comparison below
 * depends on it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareCardsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The compose rule is not annotated itself, because the chain below wraps it: the outer
     * resource must run before this rule launches its activity.
     */
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            // ComponentActivity is registered with the shadow package manager so the compose rule
            // can resolve and launch it.
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
            // FileProvider keeps its roots in a static cache, which outlives each test's data folder.
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        }
    }).around(compose)

    /**
     * Collects every text passed to onStatusMessage; JUnit builds a new instance for each test, so
     * each test starts with an empty list.
     */
    private val messages = mutableListOf<String>()

    private fun track(id: String, title: String, artist: String) = TrackEntity(
        id = id, uri = "https://media.test/$id.mp3", title = title, artist = artist, album = "Disco",
        durationMs = 180_000, mimeType = "audio/mpeg", fileSizeBytes = 0, sourceFolderUri = null,
        sourceFolderName = "", sourceType = "PANEL_API", artworkPath = null
    )

    /** Taps a target and returns the intent the app started, once the card is exported. */
    private fun shareTo(label: String): Intent {
        // The target is scrolled into view first, because it may lie below the visible part of the
        // sheet.
        compose.onNodeWithText(label).performScrollTo().performClick()
        // The wait ends when an activity has been started or the sheet has reported a status,
        // whichever comes first, with a 30 s limit. peek does not consume the recorded intent.
        compose.waitUntil(30_000) { shadowOf(app).peekNextStartedActivity() != null || messages.isNotEmpty() }
        // nextStartedActivity consumes the intent it returns, so each share is read once. If
        // nothing was started, the collected messages become the assertion text.
        return shadowOf(app).nextStartedActivity ?: throw AssertionError(messages.toString())
    }

    /**
     * Unwraps the chooser, checks that the card URI sits under the share_cards root of the file
     * provider, and decodes the file that this root maps to in the cache folder. It returns the
     * inner send intent and the decoded bitmap.
     */
    private fun chosenCard(chooser: Intent): Pair<Intent, Bitmap> {
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION") val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://com.example.fileprovider/share_cards", uri.toString().substringBeforeLast('/'))
        // The bitmap is read straight from cacheDir/share_cards under the URI's file name, so the
        // test also pins the provider path to that folder.
        val png = File(app.cacheDir, "share_cards/${uri.lastPathSegment}").inputStream().use { BitmapFactory.decodeStream(it) }
        assertEquals(listOf(1080, 1920), listOf(png.width, png.height))
        return send to png
    }

    @Test
    fun thePlayingTrackIsSharedAsAStoryCardInThePickedStyle() {
        compose.setContent {
            ShareCardSheet(track("t1", "Noite de Verão", "Luna"), null, onDismiss = {}, onStatusMessage = { messages += it })
        }
        // The preview nodes are fetched without asserting, so a missing preview only keeps the
        // loop waiting, until the 30 s limit.
        compose.waitUntil(30_000) { compose.onAllNodes(hasTestTag("share_preview")).fetchSemanticsNodes().isNotEmpty() }
        // The "Mais apps" target opens the chooser directly. The first card is drawn in the
        // sheet's starting style and kept for comparison with the second style.
        val (send, sapphire) = chosenCard(shareTo("Mais apps"))
        assertEquals("Estou ouvindo \"Noite de Verão\" – Luna no Up Music!", send.getStringExtra(Intent.EXTRA_TEXT))
        // Opening the chooser for this target counts as expected, so it must add no status text.
        assertTrue(messages.isEmpty())

        // Instagram is not installed: the chooser opens instead, and the status line says so.
        compose.onNodeWithTag("share_style_neon").performClick()
        val (_, neon) = chosenCard(shareTo("Stories do Instagram"))
        // The same track drawn in another style must differ in at least one pixel.
        assertFalse(neon.sameAs(sapphire))
        // The list holds exactly one text: the fallback notice from the second share. This
        // confirms the first share added none.
        assertEquals(listOf("App não encontrado. Escolha onde compartilhar o card."), messages)
    }

    @Test
    fun theRecapAfterSomePlaysCarriesTheTopArtistAndTracks() {
        val db = UpMusicDatabase.create(app)
        val dao = db.upMusicDao()
        val stats = runBlocking {
            // Three tracks are stored, two of them sharing one artist, so that artist ranks first.
            dao.upsertPreservingUserState(listOf(track("a", "Sol", "Bia"), track("b", "Mar", "Bia"), track("c", "Rio", "Caio")))
            // Plays at times 100 to 103 give the counts a=2, b=1, c=1. The shared artist therefore
            // has 3 plays against 1.
            listOf("a", "a", "b", "c").forEachIndexed { i, id -> dao.recordPlay(id, 100L + i) }
            // Each DAO flow is read for its first emission only, so the stats are fixed before the
            // database is closed.
            ListenerStatsUiState(
                totalListeningSeconds = 720, totalPlays = dao.observeTotalTrackPlays().first(), activeDaysStreak = 2,
                topArtists = dao.observeTopArtists(10).first(), topGenres = dao.observeTopGenres(5).first(),
                mostPlayedTracks = dao.observeMostPlayedTracks(15).first()
            )
        }
        db.close()
        // A full display name is passed here, but the text below names only the top artist.
        compose.setContent { ShareCardSheet(stats, "Ana Maria", onDismiss = {}, onStatusMessage = { messages += it }) }
        val (send, card) = chosenCard(shareTo("Mais apps"))
        assertEquals("Confira meu resumo musical no Up Music! Meu artista #1 é Bia!", send.getStringExtra(Intent.EXTRA_TEXT))

        // The payload is rebuilt by hand from the first word of the display name, 720 s, 4 plays
        // and a 2-day streak. The equality check below shows the sheet builds the same payload.
        val payload = RecapCardRenderer.buildPayload("Ana", 720, 4, 2, stats.topArtists.first(), null, stats.mostPlayedTracks)
        // Play counts carry through to the payload: "Sol" played twice and the others once each.
        // The comparison uses a set, so order does not matter.
        assertEquals(setOf("Sol" to 2, "Mar" to 1, "Rio" to 1), payload.topTracks.map { it.title to it.playCount }.toSet())
        val drawn = runBlocking { RecapCardRenderer.renderBitmap(app, payload, ShareCardStyle.SAPPHIRE, null) }
        // The sheet's card matches this render pixel for pixel, which also shows that the sheet
        // starts in the SAPPHIRE style.
        assertTrue(card.sameAs(drawn))
        val withoutTracks = runBlocking { RecapCardRenderer.renderBitmap(app, payload.copy(topTracks = emptyList()), ShareCardStyle.SAPPHIRE, null) }
        // Emptying topTracks changes the picture, which shows the tracks list is really drawn on
        // the card.
        assertFalse(card.sameAs(withoutTracks))
    }

    @Test
    fun aTargetAppOpensOnlyWhenInstalledElseTheChooser() {
        // No card file is written here; the dispatcher only receives the URI and builds intents
        // from it.
        val uri = Uri.parse("content://com.example.fileprovider/share_cards/card.png")
        val payload = ShareCardRenderer.buildPayload(track("t", "Faixa", "Luna"))
        // With no activity able to take the send, share reports FallbackToChooser and starts a
        // chooser instead.
        assertEquals(ShareDispatchResult.FallbackToChooser, ShareCardDispatcher.share(app, uri, payload, ShareTarget.WHATSAPP))
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)

        // WhatsApp Business alone is installed: the card goes to it directly.
        val business = ComponentName("com.whatsapp.w4b", "com.whatsapp.w4b.Share")
        shadowOf(app.packageManager).addActivityIfNotPresent(business)
        // The filter carries CATEGORY_DEFAULT because implicit intents passed to startActivity
        // only resolve to activities that declare it.
        shadowOf(app.packageManager).addIntentFilterForActivity(
            business, IntentFilter(Intent.ACTION_SEND, "image/png").apply { addCategory(Intent.CATEGORY_DEFAULT) }
        )
        assertEquals(ShareDispatchResult.Launched, ShareCardDispatcher.share(app, uri, payload, ShareTarget.WHATSAPP))
        // The started intent is a plain ACTION_SEND bound to the one package that was registered,
        // not a chooser.
        shadowOf(app).nextStartedActivity.let {
            assertEquals(listOf(Intent.ACTION_SEND, "com.whatsapp.w4b"), listOf(it.action, it.`package`))
        }
    }

    @Test
    fun aLongTitleIsHeldToTwoLinesAboveTheArtist() {
        val long = "Uma canção de título muito comprido que não cabe em duas linhas do card de jeito nenhum mesmo"
        // Renders synchronously in the STUDIO_GOLD style, with only the title varying between
        // calls.
        fun card(title: String) = ShareCardRenderer.renderBitmapInternal(
            ShareCardRenderer.buildPayload(track("t", title, "Luna")), ShareCardStyle.STUDIO_GOLD, null
        )
        // Adding words past the cut leaves the card unchanged, which shows the title is held to
        // the same two lines.
        assertTrue(card(long).sameAs(card("$long, nem com mais palavras no fim")))
        // A short title must still change the pixels, so the equality above does not just mean
        // titles are ignored.
        assertFalse(card(long).sameAs(card("Curta")))
    }
}
