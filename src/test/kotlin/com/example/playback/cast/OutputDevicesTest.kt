package com.example.playback.cast

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.CastMediaControlIntent
import java.io.File
import java.io.InputStream
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

/**
 * The output jobs through CastAndRouteCoordinator. Until the merged PlaybackController is at hand,
 * a recording bridge stands where AppContainer passes playbackController.createTransportBridge().
 */
@RunWith(RobolectricTestRunner::class)
class OutputDevicesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val http = OkHttpClient()

    private class RecordingBridge(
        @Volatile var track: ConnectMediaItemPayload? = null,
        @Volatile var queue: ConnectLoadPayload? = null
    ) : PlaybackTransportBridge {
        val calls = CopyOnWriteArrayList<String>()
        @Volatile var synced: ConnectRemoteStateSnapshot? = null
        @Volatile var syncs = 0
        override fun executeLocalTransportCommand(action: String, positionMs: Long?) {
            calls += action + (positionMs?.let { "@$it" } ?: "")
        }
        override fun currentLocalTrackSnapshot() = track
        override fun currentPlaybackFlags() = Triple(true, 5_000L, 180_000L)
        override fun currentQueuePayload(controllerName: String?) = queue?.copy(controllerName = controllerName.orEmpty())
        override fun currentRadioAndLiveNames() = Triple<String?, String?, String?>(null, null, null)
        override fun resumeLocalAtPosition(positionMs: Long?) { calls += "resume@$positionMs" }
        override fun pauseLocalPlayback() { calls += "pauseLocal" }
        override fun loadRemotePlaybackIntoLocal(payload: ConnectLoadPayload) {
            queue = payload
            track = payload.queue[payload.startIndex]
            calls += "load"
        }
        override fun openOfflineOrLocalAudioStream(trackId: String): Pair<Long, InputStream>? = null
        override fun onExternalRemoteStateSynced(snapshot: ConnectRemoteStateSnapshot) {
            synced = snapshot
            syncs++
        }
        override fun onRemoteSessionEnded(lastPositionMs: Long?) { calls += "ended@$lastPositionMs" }
    }

    private fun item(i: Int) =
        ConnectMediaItemPayload("t$i", "Song $i", "Artist", "Album", "http://media.test/t$i.mp3", null, 180_000, false)

    /**
     * Runs the main looper until the condition holds. With advance its clock moves too, which wakes
     * the coordinator's polling loop; without, no poll starts while a command is under way.
     */
    private fun until(what: String, advance: Boolean = true, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            if (advance) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) else shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun listsThePhonesOutputsAndSwitchesBetweenThem() {
        val manager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val audio = shadowOf(manager)
        val speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()
        val wired = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build()
        val bluetooth = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build()
        audio.setOutputDevices(listOf(speaker, wired))
        // The shadow gives every built device the same id, so the wired one is listed first.
        audio.setAvailableCommunicationDevices(listOf(wired, speaker))
        val coordinator = CastAndRouteCoordinator(app, http, RecordingBridge())
        until("wired output") { coordinator.state.value.activeOutputKind == OutputTransportKind.WIRED_AUDIO }

        audio.addOutputDevice(bluetooth, true)
        until("bluetooth output") { coordinator.state.value.localOutputs.size == 3 }
        val state = coordinator.state.value
        assertEquals(
            listOf(OutputTransportKind.BLUETOOTH_SPEAKER to true, OutputTransportKind.WIRED_AUDIO to false, OutputTransportKind.PHONE_SPEAKER to false),
            state.localOutputs.map { it.kind to it.isActive }
        )
        assertEquals(OutputTransportKind.BLUETOOTH_SPEAKER, state.activeOutputKind)
        assertTrue(state.isBluetoothOrExternalLocal && !state.isRemoteSession)

        coordinator.selectDevice(state.localOutputs[2]) {}
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, manager.communicationDevice?.type)
        coordinator.selectDevice(state.localOutputs[1]) {}
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, manager.communicationDevice?.type)

        coordinator.setVolume(0.4f).getOrThrow()
        until("local volume") { coordinator.state.value.volume in 0.33f..0.4f }
        coordinator.release()
    }

    private fun soap(controlUrl: String, service: String, action: String): String {
        val request = Request.Builder().url(controlUrl)
            .header("SOAPACTION", "\"urn:schemas-upnp-org:service:$service:1#$action\"")
            .post("<InstanceID>0</InstanceID>".toRequestBody("text/xml".toMediaType())).build()
        return http.newCall(request).execute().use { it.body!!.string() }
    }

    private fun tag(xml: String, name: String) = Regex("<$name>(.*?)</$name>").find(xml)!!.groupValues[1]

    @Test
    fun dlnaRendererIsFoundGetsTheTrackAndFollowsTheTransport() {
        val name = "Sala ${System.nanoTime()}"
        val renderer = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/dlna/DlnaRenderer.java", "0", name)
            .redirectErrorStream(true).start()
        try {
            val output = renderer.inputStream.bufferedReader()
            val ready = output.readLine().orEmpty()
            assertTrue(ready, ready.startsWith("DLNA renderer ready: "))
            thread(isDaemon = true) { output.forEachLine { } }
            val base = ready.substringAfter(": ").substringBefore("/description.xml")
            val av = "$base/AVTransport/control"
            fun transport() = tag(soap(av, "AVTransport", "GetTransportInfo"), "CurrentTransportState")

            val bridge = RecordingBridge(track = item(1))
            val coordinator = CastAndRouteCoordinator(app, http, bridge)
            coordinator.startSheetDiscovery()
            until("renderer found") { coordinator.state.value.wifiCastDevices.any { it.name == name } }
            val device = coordinator.state.value.wifiCastDevices.first { it.name == name }
            assertEquals(OutputTransportKind.DLNA_RENDERER, device.kind)

            val feedback = mutableListOf<String>()
            coordinator.selectDevice(device) { feedback += it }
            // The state pushed on connecting, then the first poll's.
            until("session", advance = false) { coordinator.state.value.isRemoteSession && bridge.syncs >= 2 }
            assertEquals(listOf("Transmitindo para $name"), feedback)
            assertEquals(name, coordinator.state.value.activeOutputName)
            assertTrue(coordinator.isExternalControlSession && "pauseLocal" in bridge.calls)
            assertEquals("http://media.test/t1.mp3", tag(soap(av, "AVTransport", "GetPositionInfo"), "TrackURI"))
            assertEquals("PLAYING", transport())

            assertTrue(coordinator.handleRemotePlayPauseToggle())
            until("paused", advance = false) { bridge.synced?.isPlaying == false }
            assertEquals("PAUSED_PLAYBACK", transport())
            assertTrue(coordinator.handleRemoteSeek(65_000))
            until("seek", advance = false) { bridge.synced?.positionMs == 65_000L }
            assertEquals("0:01:05", tag(soap(av, "AVTransport", "GetPositionInfo"), "RelTime"))
            coordinator.setVolume(0.3f).getOrThrow()
            until("volume", advance = false) { coordinator.state.value.volume == 0.3f }
            assertTrue(coordinator.state.value.canAdjustVolume)
            until("renderer volume", advance = false) { tag(soap("$base/RenderingControl/control", "RenderingControl", "GetVolume"), "CurrentVolume") == "30" }

            coordinator.handleRemotePlayPauseToggle()
            until("playing again", advance = false) { bridge.synced?.isPlaying == true }
            assertEquals("PLAYING", transport())
            until("polled position") { (bridge.synced?.positionMs ?: 0L) >= 66_000L }
            assertEquals(name, bridge.synced?.deviceLabel)

            coordinator.disconnectRemoteToPhone()
            until("stopped") { transport() == "STOPPED" }
            assertFalse(coordinator.state.value.isRemoteSession)
            assertTrue(bridge.calls.last().startsWith("ended@"))
            coordinator.release()
        } finally {
            renderer.destroy()
        }
    }

    @Test
    fun connectPeerReceivesTheQueueAndObeysTheControllingPhone() {
        val controllerBridge = RecordingBridge(track = item(1), queue = ConnectLoadPayload("", 1, 7_000, null, null, null, (0..2).map(::item)))
        val controller = CastAndRouteCoordinator(app, http, controllerBridge)
        val receiverBridge = RecordingBridge()
        val receiver = CastAndRouteCoordinator(app, http, receiverBridge)
        receiver.setReceiverModeEnabled(true)
        until("receiver port") { receiver.state.value.receiverPort > 0 }
        val port = receiver.state.value.receiverPort
        val peer = OutputDeviceItem("connect:127.0.0.1:$port", "Outro", "", OutputTransportKind.UPMUSIC_CONNECT, connectHost = "127.0.0.1", connectPort = port)

        controller.selectDevice(peer) {}
        until("queue loaded") { "load" in receiverBridge.calls && controller.state.value.isRemoteSession }
        assertEquals(listOf("t0", "t1", "t2"), receiverBridge.queue!!.queue.map { it.id })
        assertEquals(1 to 7_000L, receiverBridge.queue!!.startIndex to receiverBridge.queue!!.positionMs)
        assertEquals(controller.connectManager.localDeviceLabel, receiver.state.value.connectedControllerLabel)
        assertEquals(OutputTransportKind.UPMUSIC_CONNECT, controller.state.value.activeOutputKind)
        until("peer state") { controllerBridge.synced?.title == "Song 1" }

        assertTrue(controller.handleRemotePlayPauseToggle())
        until("toggle") { receiverBridge.calls.size == 2 }
        assertTrue(controller.handleRemoteNext())
        until("next") { receiverBridge.calls.size == 3 }
        assertTrue(controller.handleRemotePrevious())
        until("prev") { receiverBridge.calls.size == 4 }
        assertTrue(controller.handleRemoteSeek(42_000))
        until("seek") { receiverBridge.calls.size == 5 }
        assertEquals(listOf("load", "toggle", "next", "prev", "seek@42000"), receiverBridge.calls)

        controller.setVolume(0.5f).getOrThrow()
        until("peer volume") { controller.state.value.volume in 0.45f..0.5f }

        controller.disconnectRemoteToPhone()
        until("controller gone") { receiver.state.value.connectedControllerLabel == null }
        assertEquals("ended@5000", controllerBridge.calls.last())
        controller.release()
        receiver.release()
    }

    @Test
    fun castRouteStartsASessionAndEndsBackOnThePhone() {
        MediaRouter.getInstance(app).addRoute(
            "tv1", "TV da sala", "Chromecast",
            CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
        )
        val coordinator = CastAndRouteCoordinator(app, http, RecordingBridge(track = item(1)))
        until("cast route") { coordinator.state.value.wifiCastDevices.any { it.castRouteId == "tv1" } }

        coordinator.selectDevice(coordinator.state.value.wifiCastDevices.first { it.castRouteId == "tv1" }) {}
        until("cast session") { coordinator.state.value.isRemoteSession && !coordinator.state.value.isConnecting }
        assertTrue(coordinator.isGoogleCastActive && !coordinator.isExternalControlSession)
        assertEquals("TV da sala" to OutputTransportKind.GOOGLE_CAST, coordinator.state.value.let { it.activeOutputName to it.activeOutputKind })
        coordinator.setVolume(0.6f).getOrThrow()
        until("cast volume") { coordinator.state.value.volume == 0.6f }

        coordinator.disconnectRemoteToPhone()
        until("back on the phone") { !coordinator.state.value.isRemoteSession }
        assertEquals(OutputTransportKind.PHONE_SPEAKER, coordinator.state.value.activeOutputKind)
        coordinator.release()
    }
}
