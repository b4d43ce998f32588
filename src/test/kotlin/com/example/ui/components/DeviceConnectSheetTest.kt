/*
 * Runs a DLNA renderer as a separate JVM process from a Java source file, and reads its
 * description URL from the first line of its output. The device sheet is composed over a view
 * model from the harness container while a track plays. After the renderer is picked by its unique
 * name, the test queries it over SOAP to check that pause, seek, volume, resume and disconnect
 * sent through the view model and controller reach it. until polls by moving the main looper
 * clock, so work posted there runs between checks. The process is destroyed in finally, and the
 * playback service after each test.
 */
package com.example.ui.components

import android.app.Application
import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.data.panel.ClientAuthState
import com.example.data.panel.PanelClientProfile
import com.example.playback.PlaybackHarness
import com.example.playback.cast.OutputTransportKind
import com.example.ui.viewmodel.UpMusicViewModel
import java.io.File
import java.time.Duration
import java.util.UUID
import kotlin.concurrent.thread
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The device sheet over the view model built from AppContainer (playback service bound,
 * PlaybackHarness), signed in, with a track playing and the stand-in DLNA renderer on the network:
 * the renderer found, chosen from the sheet, then driven by the player's controls.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3200dp")
class DeviceConnectSheetTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            // The activity is registered before the compose rule launches it; the chain guarantees
            // this order.
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    /**
     * A random token per instance gives each test its own session token.
     */
    private val harness = PlaybackHarness("tok-" + UUID.randomUUID())

    /**
     * Each round advances the main looper by 100 ms and sleeps 20 ms of real time, so main-thread
     * work and background threads (HTTP, the renderer process) both move on. It fails after 20 s
     * of wall time.
     */
    private fun until(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("condition not reached in time", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    @Test
    fun theSheetListsThePhoneAndARendererAndChoosingTheRendererMovesPlaybackThere() {
        // The nanoTime suffix makes the name unique, so the sheet is matched against this run's
        // renderer only.
        val name = "Sala ${System.nanoTime()}"
        // The file is launched as a single-file source program, using the java binary of the JVM
        // running the tests.
        val renderer = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/dlna/DlnaRenderer.java", "0", name)
            .redirectErrorStream(true).start()
        try {
            val output = renderer.inputStream.bufferedReader()
            val base = output.readLine().orEmpty().substringAfter(": ").substringBefore("/description.xml")
            // A daemon thread drains the rest of the output, so the child process never blocks on
            // a full pipe.
            thread(isDaemon = true) { output.forEachLine { } }
            val container = harness.container
            val tracks = harness.catalogue(1, 2)
            // The auth state is set to Active directly, which marks the client as signed in for
            // the view model.
            harness.authState.value = ClientAuthState.Active(PanelClientProfile())
            val viewModel = UpMusicViewModel.Factory(
                container.musicRepository, container.playbackController, container.panelClientSessionManager,
                container.subscriptionExpiryReminderManager, container.audioEffectsEngine, container.listeningStatsStore,
                container.castCoordinator, container.gestureControlEngine, container.searchHistoryStore
            ).create(UpMusicViewModel::class.java)
            harness.controller
            viewModel.playTrack(tracks[0], tracks)
            harness.playing()

            compose.setContent {
                val state by viewModel.castState.collectAsState()
                DeviceConnectSheet(
                    state, viewModel::startCastDiscovery, viewModel::rescanCastDevices, viewModel::selectOutputDevice,
                    viewModel::disconnectRemoteOutput, { viewModel.setCastVolume(it) }, viewModel::setReceiverModeEnabled,
                    viewModel::openBluetoothPairingSettings, viewModel::openBluetoothOutputSwitcher, {}
                )
            }
            // The renderer's name appearing on screen shows that discovery found it.
            until { compose.onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty() }
            // single() requires exactly one phone-speaker output among the local outputs.
            val phone = viewModel.castState.value.localOutputs.single { it.kind == OutputTransportKind.PHONE_SPEAKER }
            compose.onNodeWithTag("output_device_${phone.id}").assertExists()

            // The current track is captured before switching, so its URI can be compared with what
            // the renderer reports.
            val current = viewModel.playbackState.value.currentTrack!!
            compose.onNodeWithText(name).performClick()
            until { viewModel.castState.value.run { isRemoteSession && activeOutputName == name } }
            assertFalse(harness.player.isPlaying)
            // Posts a SOAP action to the service's control URL, with the quoted SOAPACTION header
            // and a minimal body, then returns the response text.
            fun soap(service: String, action: String): String {
                val request = Request.Builder().url("$base/$service/control")
                    .header("SOAPACTION", "\"urn:schemas-upnp-org:service:$service:1#$action\"")
                    .post("<InstanceID>0</InstanceID>".toRequestBody("text/xml".toMediaType())).build()
                return OkHttpClient().newCall(request).execute().use { it.body!!.string() }
            }
            // Takes the text between the first matching pair of tags, matching lazily; the !!
            // fails the test if the tag is missing.
            fun tag(xml: String, name: String) = Regex("<$name>(.*?)</$name>").find(xml)!!.groupValues[1]
            fun transport() = tag(soap("AVTransport", "GetTransportInfo"), "CurrentTransportState")
            assertEquals(current.uri, tag(soap("AVTransport", "GetPositionInfo"), "TrackURI"))
            assertEquals("PLAYING", transport())
            val playback = harness.controller
            // The phone's player is paused once the renderer has taken over.
            until { !harness.player.playWhenReady }
            // The controller still reports playing while the phone's player is paused, because its
            // state now follows the remote session.
            assertTrue(harness.container.castCoordinator.isExternalControlSession && playback.state.value.isPlaying)

            // The player's controls now drive the renderer; the phone's own player stays paused.
            viewModel.togglePlayPause()
            until { transport() == "PAUSED_PLAYBACK" && !playback.state.value.isPlaying }
            playback.seekTo(65_000)
            // RelTime is H:MM:SS, so 65,000 ms is 65 s and reads as 0:01:05.
            until { tag(soap("AVTransport", "GetPositionInfo"), "RelTime") == "0:01:05" }
            assertEquals(65_000L, playback.progressState.value.positionMs)
            viewModel.setCastVolume(0.3f)
            // A volume of 0.3f reaches the renderer as 30.
            until { tag(soap("RenderingControl", "GetVolume"), "CurrentVolume") == "30" }
            viewModel.togglePlayPause()
            // Requiring at least 67,000 ms, two seconds past the seek, shows the position keeps
            // advancing while the renderer plays.
            until { transport() == "PLAYING" && playback.progressState.value.positionMs >= 67_000L }
            assertFalse(harness.player.playWhenReady)

            viewModel.disconnectRemoteOutput()
            until { transport() == "STOPPED" }
            // Both the view model and the coordinator must have left the remote session.
            assertFalse(viewModel.castState.value.isRemoteSession || harness.container.castCoordinator.isExternalControlSession)
        } finally {
            // The process is destroyed in finally, so a failing assertion does not leave the
            // renderer running.
            renderer.destroy()
        }
    }

    @After
    fun stopService() { harness.service.destroy() }

    companion object {
        @BeforeClass @JvmStatic
        fun standIn() = PlaybackHarness.awaitStandIn()
    }
}
