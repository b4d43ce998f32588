/*
 * Runs the output jobs end to end in Robolectric: the phone's own outputs from the shadowed
 * AudioManager, a Connect peer reached over loopback from a second AppContainer, and a Cast route
 * added to MediaRouter. Each test takes a PlaybackHarness for the bound service, the container's
 * coordinator and the session player. It polls with until while the looper clock moves, then
 * checks the coordinator's published state against what the player actually holds.
 * ClockedAudioTrack makes playback use looper time, so positions can be compared across devices.
 * Harnesses are collected so that @After releases every coordinator and destroys every service,
 * and awaitStandIn runs once for the class.
 */
package com.example.playback.cast

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.media.AudioDeviceInfo
import android.media.AudioManager
import androidx.media3.cast.CastPlayer
import androidx.mediarouter.media.MediaRouter
import com.example.AppContainer
import com.example.playback.ClockedAudioTrack
import com.example.playback.PlaybackHarness
import com.example.playback.UpMusicPlaybackService
import com.google.android.gms.cast.CastMediaControlIntent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers

/**
 * The output jobs through CastAndRouteCoordinator as AppContainer builds it (container.castCoordinator,
 * bridged to and attached to the container's PlaybackController), with the playback service bound.
 * DLNA renderers run through the device sheet (DeviceConnectSheetTest).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ClockedAudioTrack::class])
class OutputDevicesTest {
    private val harnesses = mutableListOf<PlaybackHarness>()
    private fun harness() = PlaybackHarness().also { harnesses += it }
    /**
     * The session player's queue as media ids, in order, for comparing queues after they move
     * between devices.
     */
    private fun PlaybackHarness.ids() = (0 until player.mediaItemCount).map { player.getMediaItemAt(it).mediaId }

    @Test
    fun listsThePhonesOutputsAndSwitchesBetweenThem() {
        val h = harness()
        val manager = h.app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val audio = shadowOf(manager)
        val speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()
        val wired = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build()
        // The shadow gives every built device the same id; the wired one gets its own.
        val handle = ReflectionHelpers.callConstructor(Class.forName("android.media.AudioHandle"), ReflectionHelpers.ClassParameter.from(Int::class.java, 7))
        // The handle is written into the port's field, so it changes the id the wired device
        // reports.
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(wired, "mPort"), "mHandle", handle)
        val bluetooth = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build()
        // The speaker and wired headphones are present from the start, and the wired device is
        // listed first among the communication devices.
        audio.setOutputDevices(listOf(speaker, wired))
        audio.setAvailableCommunicationDevices(listOf(wired, speaker))
        val coordinator = h.container.castCoordinator
        // With speaker and wired both present, the coordinator settles on the wired output as
        // active.
        h.until(advanceMs = 100) { coordinator.state.value.activeOutputKind == OutputTransportKind.WIRED_AUDIO }

        // The added Bluetooth device shows up only after the coordinator refreshes, so the test
        // waits until three outputs are listed.
        audio.addOutputDevice(bluetooth, true)
        h.until(advanceMs = 100) { coordinator.state.value.localOutputs.size == 3 }
        val state = coordinator.state.value
        // Bluetooth is listed first and marked active, then wired, then the phone speaker; the
        // indexes 1 and 2 used below rely on this order.
        assertEquals(
            listOf(OutputTransportKind.BLUETOOTH_SPEAKER to true, OutputTransportKind.WIRED_AUDIO to false, OutputTransportKind.PHONE_SPEAKER to false),
            state.localOutputs.map { it.kind to it.isActive }
        )
        assertEquals(OutputTransportKind.BLUETOOTH_SPEAKER, state.activeOutputKind)
        assertTrue(state.isBluetoothOrExternalLocal && !state.isRemoteSession)

        // The system's output switcher opens when the chosen output is not the one media plays on.
        val switcher = Intent("com.android.settings.panel.action.MEDIA_OUTPUT")
        // Registers an activity for the panel intent so that the intent resolves on the shadowed
        // package manager.
        shadowOf(h.app.packageManager).addResolveInfoForIntent(switcher, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "MediaOutputPanel" } })
        // Index 2 is the phone speaker: the communication device switches to it, and the switcher
        // opens because Bluetooth is still the media output.
        coordinator.selectDevice(state.localOutputs[2]) {}
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, manager.communicationDevice?.type)
        assertEquals(switcher.action, shadowOf(h.app).nextStartedActivity?.action)
        coordinator.selectDevice(state.localOutputs[1]) {}
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, manager.communicationDevice?.type)
        assertEquals(switcher.action, shadowOf(h.app).nextStartedActivity?.action)

        // setVolume returns a Result, and getOrThrow makes a failure fail the test; the reported
        // volume is accepted anywhere from 0.33 up to 0.4, not only exactly 0.4.
        coordinator.setVolume(0.4f).getOrThrow()
        h.until(advanceMs = 100) { coordinator.state.value.volume in 0.33f..0.4f }
    }

    @Test
    fun aConnectPeerPlaysTheQueueItIsSentAndObeysTheControllingPhone() {
        val h = harness()
        // Read first, so the harness waits until the receiver's controller is connected to the
        // session.
        val receiverController = h.controller
        val receiver = h.container.castCoordinator
        val tracks = h.catalogue(1, 2, 3)
        // The controlling phone: a second app instance. One process holds one media session, so its
        // controller gets no playback service of its own; it only keeps the queue it is given.
        shadowOf(h.app).declareComponentUnbindable(ComponentName(h.app, UpMusicPlaybackService::class.java))
        val phone = AppContainer(h.app)
        val sender = phone.castCoordinator
        // The sender's queue starts at index 1, and the peer is expected to keep that index once
        // the queue is sent.
        phone.playbackController.playQueue(tracks, 1, false)

        // Turning on receiver mode opens a server, and the port stays 0 until it is listening.
        receiver.setReceiverModeEnabled(true)
        h.until { receiver.state.value.receiverPort > 0 }
        val port = receiver.state.value.receiverPort
        // A hand-built Connect device pointing at the receiver's loopback port stands for a peer
        // found on the network.
        val peer = OutputDeviceItem("connect:127.0.0.1:$port", "Outro", "", OutputTransportKind.UPMUSIC_CONNECT, connectHost = "127.0.0.1", connectPort = port)
        // Selecting the peer sends it the queue, and the receiver's session player then loads it
        // and starts.
        sender.selectDevice(peer) {}
        h.playing()
        assertEquals(listOf("panel:1", "panel:2", "panel:3"), h.ids())
        assertEquals(1, h.player.currentMediaItemIndex)
        assertEquals(sender.connectManager.localDeviceLabel, receiver.state.value.connectedControllerLabel)
        // The sender only reports a remote session and playback after polling the peer, so the
        // clock has to move.
        h.until(advanceMs = 10) { sender.state.value.isRemoteSession && phone.playbackController.state.value.isPlaying }
        assertEquals(OutputTransportKind.UPMUSIC_CONNECT to "Outro", sender.state.value.let { it.activeOutputKind to it.activeOutputName })

        // Each command runs on the peer at once (the clock stands still); the controlling side shows
        // it after its next poll, which waits on the looper clock. A track lasts 2 s.
        val remote = phone.playbackController
        remote.skipToNext()
        h.until { h.player.currentMediaItemIndex == 2 }
        // Steps of 50 ms let the sender's next poll run and bring the new track into its state.
        h.until(advanceMs = 50) { remote.state.value.currentTrack?.id == "panel:3" }
        remote.skipToPrevious()
        h.until { h.player.currentMediaItemIndex == 1 }
        h.until(advanceMs = 50) { remote.state.value.currentTrack?.id == "panel:2" }
        // 1,500 ms lies inside a 2 s track, so the seek holds without the track ending.
        remote.seekTo(1_500)
        h.until { h.player.currentPosition == 1_500L }
        h.playing()
        remote.togglePlayPause()
        h.until { !h.player.playWhenReady }
        h.until(advanceMs = 50) { !remote.state.value.isPlaying }
        // Once both sides show the pause, the sender's polled position equals the receiver's own.
        assertEquals(receiverController.progressState.value.positionMs, remote.progressState.value.positionMs)

        sender.disconnectRemoteToPhone()
        h.until { receiver.state.value.connectedControllerLabel == null }
        // The phone's container is not part of any harness, so stopServices would not release its
        // coordinator.
        sender.release()
    }

    @Test
    fun aCastRouteTakesTheQueueFromThePhoneAndEndingItBringsPlaybackBack() {
        val h = harness()
        val c = h.controller
        // Three tracks start at index 1 on the phone player before any route exists.
        c.playQueue(h.catalogue(1, 2, 3), 1, false)
        h.playing()
        // Kept so the test can check that the very same phone player instance comes back after the
        // Cast session ends.
        val phone = h.player
        val coordinator = h.container.castCoordinator
        // A route in the Cast category for the default receiver application, which the coordinator
        // should list among its Wi-Fi Cast devices.
        MediaRouter.getInstance(h.app).addRoute(
            "tv1", "TV da sala", "Chromecast",
            CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
        )
        h.until { coordinator.state.value.wifiCastDevices.any { it.castRouteId == "tv1" } }

        coordinator.selectDevice(coordinator.state.value.wifiCastDevices.first { it.castRouteId == "tv1" }) {}
        // Connecting swaps the session's player for a CastPlayer; the state is only checked once
        // connecting is over.
        h.until { h.player is CastPlayer && coordinator.state.value.isRemoteSession && !coordinator.state.value.isConnecting }
        val cast = h.player
        assertEquals(listOf("panel:1", "panel:2", "panel:3"), h.ids())
        assertEquals(1 to true, cast.currentMediaItemIndex to cast.playWhenReady)
        // The queue has moved, not been copied: the phone player is left empty and paused.
        assertEquals(0 to false, phone.mediaItemCount to phone.playWhenReady)
        assertTrue(coordinator.isGoogleCastActive && !coordinator.isExternalControlSession)
        assertEquals("TV da sala" to OutputTransportKind.GOOGLE_CAST, coordinator.state.value.let { it.activeOutputName to it.activeOutputKind })
        coordinator.setVolume(0.6f).getOrThrow()
        // Unlike the local volume, the Cast volume reads back exactly as it was set.
        h.until { coordinator.state.value.volume == 0.6f }
        // Playback on the route must reach 1 s of track 2 before ending, so the position carried
        // back to the phone is not 0.
        h.until(advanceMs = 100) { cast.currentPosition >= 1_000L && c.state.value.currentTrack?.id == "panel:2" }

        val last = cast.currentPosition
        coordinator.disconnectRemoteToPhone()
        h.until { h.player === phone && phone.mediaItemCount == 3 }
        // The phone resumes the same item at the position the route had reached when it
        // disconnected.
        assertEquals(1 to last, phone.currentMediaItemIndex to phone.currentPosition)
        assertTrue(phone.playWhenReady)
        h.until { !coordinator.state.value.isRemoteSession }
        assertEquals(OutputTransportKind.PHONE_SPEAKER, coordinator.state.value.activeOutputKind)
    }

    /**
     * Each coordinator is released before its service is destroyed.
     */
    @After
    fun stopServices() = harnesses.forEach { it.container.castCoordinator.release(); it.service.destroy() }

    companion object {
        @JvmStatic
        @BeforeClass
        fun standIn() = PlaybackHarness.awaitStandIn()
    }
}
