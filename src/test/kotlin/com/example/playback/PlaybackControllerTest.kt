/*
 * Drives PlaybackController, built by AppContainer through PlaybackHarness, against the playback
 * service and checks its effects on both the player and the controller's state flows. The tests
 * cover queue transport and modes; radio start and refill without repeats; live-radio URL failover
 * and now-playing; the sleep timer; restoring a session after restart and from the cloud; play
 * counting with a revoked session; vault playback; shake and flip gestures; and queue windowing.
 * Most checks wait with the harness's until and then compare ids() of the player's timeline with
 * the controller's queue, so both views must agree. Harnesses are recorded so stopServices
 * destroys them.
 */
package com.example.playback

import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.datasource.DataSpec
import com.example.data.panel.CloudPlaybackResumeState
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** PlaybackController as AppContainer builds it, driving the playback service against the stand-in panel. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ClockedAudioTrack::class])
class PlaybackControllerTest {
    private val harnesses = mutableListOf<PlaybackHarness>()
    private fun harness(sessionToken: String? = null) = PlaybackHarness(sessionToken).also { harnesses += it }
    /**
     * Reads the media ids of the player's timeline, in order, for comparison with the controller's
     * queue.
     */
    private fun PlaybackHarness.ids() = (0 until player.mediaItemCount).map { player.getMediaItemAt(it).mediaId }

    @Test
    fun aQueuePlaysFromTheChosenTrackAndTransportAndModesReachThePlayer() {
        val h = harness()
        val c = h.controller
        val tracks = h.catalogue(1, 2, 3, 4, 5)
        // Only four of the five tracks are queued, leaving panel:5 for playNextInQueue below.
        c.playQueue(tracks.take(4), 1, false)
        h.playing()
        assertEquals(listOf("panel:1", "panel:2", "panel:3", "panel:4"), h.ids())
        assertEquals(1, h.player.currentMediaItemIndex)
        assertEquals("panel:2" to true, c.state.value.currentTrack?.id to c.state.value.isPlaying)

        c.pause()
        h.until { !h.player.playWhenReady && !c.state.value.isPlaying }
        c.togglePlayPause()
        h.playing()
        h.until { c.state.value.isPlaying }
        c.skipToNext()
        h.until { h.player.currentMediaItemIndex == 2 && c.state.value.currentTrack?.id == "panel:3" }
        c.skipToPrevious()
        h.until { h.player.currentMediaItemIndex == 1 && c.state.value.currentIndex == 1 }
        c.pause()
        // Seeks while paused, so the position stays at exactly 1,500 ms and can be compared on
        // both sides.
        c.seekTo(1_500)
        h.until { h.player.currentPosition == 1_500L }
        assertEquals(1_500L, c.progressState.value.positionMs)

        // Four changes are sent at once; the wait below holds until the last of them has reached
        // both the player and the controller.
        c.toggleShuffle()
        c.cycleRepeatMode()
        c.setPlaybackSpeed(1.5f)
        c.playNextInQueue(tracks[4])
        h.until { h.player.mediaItemCount == 5 && c.state.value.playbackSpeed == 1.5f }
        // Inserted right after the current index 1, so panel:5 lands at index 2 and pushes panel:3
        // and panel:4 back.
        assertEquals(listOf("panel:1", "panel:2", "panel:5", "panel:3", "panel:4"), h.ids())
        assertEquals(h.ids(), c.state.value.queue.map { it.id })
        assertTrue(h.player.shuffleModeEnabled && c.state.value.shuffleEnabled)
        // One cycle from the default off mode gives REPEAT_MODE_ALL.
        assertEquals(Player.REPEAT_MODE_ALL to Player.REPEAT_MODE_ALL, h.player.repeatMode to c.state.value.repeatMode)
        assertEquals(1.5f, h.player.playbackParameters.speed)
        // Still paused from before the seek; none of the mode changes restart playback.
        assertFalse(c.state.value.isPlaying)
    }

    @Test
    fun aRadioStartsWithItsFirstTracksAndRefillsFromThePanelWithoutRepeats() {
        val h = harness()
        val c = h.controller
        val radio = runBlocking { h.container.musicRepository.refreshRadios() }.first { it.key == "mix" }
        c.startRadio(radio)
        h.playing()
        val firstIds = radio.initialTracks.map { "panel:" + it.id }
        assertEquals(firstIds.first(), c.state.value.currentTrack?.id)
        // Five tracks leave fewer than nine to go, so the panel's other 27 are fetched at once.
        h.until { h.player.mediaItemCount == 32 }
        // The radio's own initial tracks come first and keep their order; the refill is appended
        // after them.
        assertEquals(firstIds, h.ids().take(5))
        // All 32 ids are distinct, so the refill repeats none of the initial five.
        assertEquals(32, h.ids().toSet().size)
        assertEquals(h.ids(), c.state.value.queue.map { it.id })
        assertEquals("Mistura Brasileira", c.state.value.activeRadio?.name)
        // The loading flag is cleared once the refill has landed.
        assertFalse(c.state.value.activeRadio!!.isLoadingMore)
    }

    @Test
    fun aLiveRadioPlaysItsFirstHttpsUrlFailsOverAndShowsWhatIsPlaying() {
        val h = harness()
        val c = h.controller
        val station = runBlocking { h.container.musicRepository.refreshLiveRadios() }.first { it.id == "lr1" }
        // The primary URL fails, the proxy is plain HTTP and is dropped from the failover list,
        // and the working URL sits in the HLS slot.
        val broken = station.copy(
            streamUrl = "https://panel.example/api/apk/v1/live-radios/lr1/gone",
            proxyStreamUrl = "http://panel.example/api/apk/v1/live-radios/lr1/listen",
            hlsStreamUrl = station.streamUrl,
        )
        val errors = mutableListOf<String>()
        c.startLiveRadio(broken) { errors += it }
        // Waits for the broken first URL to be tried before waiting for playback.
        h.until { h.player.currentMediaItem?.localConfiguration?.uri.toString() == broken.streamUrl }
        h.playing()
        // Playback ends on the HLS entry: the HTTP proxy was skipped, not tried.
        assertEquals(station.streamUrl, h.player.currentMediaItem?.localConfiguration?.uri.toString())
        assertEquals(PlaybackController.LIVE_RADIO_TRACK_PREFIX + "lr1", c.state.value.currentTrack?.id)
        // The controller takes the track title from the station's now-playing display.
        h.until { c.state.value.activeLiveRadio?.nowPlayingDisplay == "Aurora Sul — Onda Clara" }
        assertEquals("Aurora Sul — Onda Clara", c.state.value.currentTrack?.title)
        // The failover succeeded without sending anything to the error callback.
        assertTrue(c.state.value.isLiveStream && errors.isEmpty())
    }

    @Test
    fun theSleepTimerCountsDownPausesAtZeroAndCanBeCancelled() {
        val h = harness()
        val c = h.controller
        c.playQueue(h.catalogue(1, 2), 0, false)
        // Repeat all keeps the two short tones looping, so the queue does not end before the timer
        // runs out.
        c.cycleRepeatMode()
        h.playing()
        c.setSleepTimerMinutes(1)
        // A one-minute timer shows 60 seconds remaining at once.
        assertEquals(60, c.state.value.sleepTimerRemainingSec)
        h.until(advanceMs = 1_000) { c.state.value.sleepTimerRemainingSec == 55 }
        assertTrue(h.player.isPlaying)
        // At zero the remaining time becomes null, and the pause follows.
        h.until(advanceMs = 1_000) { c.state.value.sleepTimerRemainingSec == null }
        h.until { !h.player.playWhenReady && !c.state.value.isPlaying }

        c.togglePlayPause()
        h.playing()
        c.setSleepTimerMinutes(1)
        h.until(advanceMs = 1_000) { c.state.value.sleepTimerRemainingSec == 30 }
        c.setSleepTimerMinutes(null)
        assertEquals(null, c.state.value.sleepTimerRemainingSec)
        // Idling 40 s, past where the cancelled timer would have ended, must leave playback
        // running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40))
        assertTrue(h.player.playWhenReady)
    }

    @Test
    fun aNewControllerRestoresTheLastQueueIndexAndPosition() {
        val h = harness()
        h.controller.playQueue(h.catalogue(1, 2, 3), 2, false)
        h.playing()
        h.controller.pause()
        h.controller.seekTo(1_200)
        h.until { h.player.currentPosition == 1_200L }
        // Saved now instead of waiting for a periodic save, so the restart below finds this exact
        // queue and position.
        h.controller.persistCurrentSessionNow()

        h.restart()
        val c = h.controller
        h.until { h.player.mediaItemCount == 3 }
        assertEquals(listOf("panel:1", "panel:2", "panel:3"), h.ids())
        // The queue, index and position survive the restart on both the player and the controller.
        assertEquals(2 to 1_200L, h.player.currentMediaItemIndex to h.player.currentPosition)
        assertEquals(listOf("panel:1", "panel:2", "panel:3"), c.state.value.queue.map { it.id })
        assertEquals(2 to "panel:3", c.state.value.currentIndex to c.state.value.currentTrack?.id)
        assertEquals(1_200L, c.progressState.value.positionMs)
        assertFalse(h.player.playWhenReady)

        // A newer resume point from another device replaces it, still paused.
        val resume = CloudPlaybackResumeState(trackId = "5", queueTrackIds = listOf("4", "5"), positionSec = 1, deviceId = "other", updatedAtMs = System.currentTimeMillis() + 60_000)
        runBlocking { c.restoreFromCloudIfEligible(resume) }
        h.until { h.ids() == listOf("panel:4", "panel:5") }
        assertEquals(1 to 1_000L, h.player.currentMediaItemIndex to h.player.currentPosition)
        assertEquals("panel:5" to false, c.state.value.currentTrack?.id to h.player.playWhenReady)
    }

    @Test
    fun aPlayedTrackIsCountedOnceReportedToThePanelAndARevokedSessionPausesPlayback() {
        val h = harness(sessionToken = "tok-" + UUID.randomUUID())
        val c = h.controller
        val repository = h.container.musicRepository
        val track = h.catalogue(7).single()
        // Reads track 7's play count from the panel's track list on each call, so the count can be
        // compared before and after.
        val panelPlays = {
            val tracks = JSONObject(runBlocking { h.container.panelApi.getTracks() }.string()).getJSONArray("tracks")
            (0 until tracks.length()).map { tracks.getJSONObject(it) }.first { it.getString("id") == "7" }.getLong("playCount")
        }
        val before = panelPlays()
        c.playQueue(listOf(track), 0, false)
        // The play goes to the panel, then the heartbeat, which the stand-in refuses: access is revoked.
        h.until(advanceMs = 10) { h.container.panelClientSessionManager.currentBearerToken() == null && !h.player.playWhenReady }
        assertFalse(c.state.value.isPlaying)
        assertEquals(before + 1, panelPlays())

        // Played again for five seconds of wall clock (the looper clock, which the 2 s tone follows,
        // runs slower; the credit is checked every 250 ms of it, several wall seconds on a busy
        // machine): five seconds of listening are credited.
        c.togglePlayPause()
        h.playing()
        val stats = h.container.listeningStatsStore.stats
        // Polls one millisecond of looper time at a time, for up to 30 s of wall clock, until any
        // listening is credited.
        h.until(advanceMs = 1, timeoutMs = 30_000) { stats.value.totalListeningSeconds > 0 }
        assertTrue(h.player.isPlaying)
        // Five seconds of listening but only one play event for the two playbacks.
        assertEquals(5L to 1L, stats.value.totalListeningSeconds to stats.value.totalPlayEvents)
        assertEquals(track.playCount + 1, runBlocking { repository.getTracksByIds(listOf(track.id)).getValue(track.id).playCount })
        // The second playback sent no further play to the panel, as the session had been revoked.
        assertEquals(before + 1, panelPlays())
    }

    @Test
    fun aDownloadedTrackPlaysFromTheVault() {
        val h = harness()
        val c = h.controller
        val repository = h.container.musicRepository
        val track = h.catalogue(3).single()
        runBlocking { repository.downloadTrackForOffline(track) }
        // Read back from the repository so the track carries its download state; the track from
        // the catalogue does not.
        val stored = runBlocking { repository.getTracksByIds(listOf(track.id)).getValue(track.id) }
        c.playQueue(listOf(stored), 0, false)
        h.playing()
        val uri = h.player.currentMediaItem!!.localConfiguration!!.uri
        assertEquals("upmusic-vault", uri.scheme)

        // The original bytes are fetched from the panel with the same client the player uses for
        // media.
        val original = h.container.mediaOkHttpClient.newCall(Request.Builder().url(track.uri).build()).execute().use { it.body!!.bytes() }
        // Reads the vault URI through the data source to its end, then compares the bytes with the
        // original to show the vault returns the stored audio unchanged.
        val source = OfflineVaultDataSource(h.container.offlineVaultManager)
        source.open(DataSpec(uri))
        val read = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (true) {
            val n = source.read(buffer, 0, buffer.size)
            if (n == C.RESULT_END_OF_INPUT) break
            read.write(buffer, 0, n)
        }
        source.close()
        assertTrue(original.contentEquals(read.toByteArray()))
    }

    @Test
    fun aShakeSkipsAndAFlipPausesOnlyWhileEnabled() {
        // The accelerometer is added before the harness is built, so the gesture engine finds it
        // when it registers.
        val sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java))
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        sensors.addSensor(accelerometer)
        val h = harness()
        val c = h.controller
        val gestures = h.container.gestureControlEngine
        // Waits afterMs of wall time, sends one accelerometer reading, then runs until and idles
        // the main looper so the engine's handlers act on it.
        fun sample(z: Float, x: Float = 0f, afterMs: Long = 0) {
            Thread.sleep(afterMs)
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(x, 0f, z)).build())
            h.until { true }
            shadowOf(Looper.getMainLooper()).idle()
        }
        // A large sideways spike followed by a resting reading.
        fun shake() { sample(z = 9.8f, x = 30f); sample(z = 9.8f) }
        // Face down twice, 650 ms apart, so the phone counts as held face down.
        fun flip() { sample(z = -9.8f); sample(z = -9.8f, afterMs = 650) }
        c.playQueue(h.catalogue(1, 2, 3), 0, false)
        h.playing()

        gestures.setShakeToSkipEnabled(false)
        gestures.setFlipToPauseEnabled(false)
        shake()
        flip()
        sample(z = 9.8f)
        // With both gestures off, the player is still on the first track and still playing.
        assertEquals(0 to true, h.player.currentMediaItemIndex to h.player.playWhenReady)

        gestures.setShakeToSkipEnabled(true)
        gestures.setFlipToPauseEnabled(true)
        // Lets wall time pass after the earlier samples before the enabled shake.
        Thread.sleep(1_100)
        shake()
        h.until { h.player.currentMediaItemIndex == 1 && c.state.value.currentIndex == 1 }
        // The skip's track change can re-register the sensor, which disarms the flip: once the next
        // track plays, upright arms it again, then face down is held until the pause lands.
        h.until(advanceMs = 10) { h.player.isPlaying && c.state.value.isPlaying }
        sample(z = 9.8f)
        h.until { sample(z = -9.8f, afterMs = 100); !h.player.playWhenReady && !c.state.value.isPlaying }
        // The controller records that the pause came from the flip, which lets the face-up reading
        // resume it.
        assertTrue(c.pausedByFlipGesture)
        // Face up again, held, resumes what the flip paused.
        h.until { sample(z = 9.8f, afterMs = 100); h.player.playWhenReady && c.state.value.isPlaying }
    }

    @Test
    fun aLongQueueIsWindowedAroundTheChosenTrack() {
        val h = harness()
        val c = h.controller
        val base = h.catalogue(1).single()
        // 300 copies of one playable track, with ids x0 to x299.
        val tracks = (0 until 300).map { base.copy(id = "x$it") }
        c.playQueue(tracks, 200, false)
        // 250 at most, a quarter of them before the start unless the end of the list pulls the window back.
        h.until { h.player.mediaItemCount == 250 }
        // Start 200: a window of 62 before would run to 388, past the end at 300, so it is pulled
        // back to x50..x299 and the start sits at index 150.
        assertEquals("x50" to 150, h.ids().first() to h.player.currentMediaItemIndex)
        assertEquals(250 to 150, c.state.value.queue.size to c.state.value.currentIndex)
        c.playQueue(tracks, 100, false)
        h.until { h.ids().first() == "x38" }
        // Start 100: 62 before gives x38..x287, with the start at index 62.
        assertEquals("x287" to 62, h.ids().last() to h.player.currentMediaItemIndex)
        // A start index past the end of a three-track list falls back to the last track.
        c.playQueue(tracks.take(3), 7, false)
        h.until { h.player.mediaItemCount == 3 }
        assertEquals(2 to "x2", c.state.value.currentIndex to c.state.value.currentTrack?.id)
    }

    @Test
    fun liveUrlsFailOverInOrderAndAnExhaustedOrMissingListIsReported() {
        // Trims whitespace, drops the HTTP URL and keeps the rest in the order given.
        assertEquals(
            listOf("https://a/live", "https://b/proxy", "https://d/live.m3u8"),
            PlaybackController.buildFailoverUrls(" https://a/live ", "https://b/proxy", "http://c/backup", "https://d/live.m3u8"),
        )
        // A duplicate URL is kept only once, and null is ignored.
        assertEquals(listOf("https://a/live"), PlaybackController.buildFailoverUrls("https://a/live", "https://a/live", null))
        val h = harness()
        val c = h.controller
        val station = runBlocking { h.container.musicRepository.refreshLiveRadios() }.first { it.id == "lr1" }
        val errors = mutableListOf<String>()
        // The only URL is HTTP, so there is nothing to try: the error is reported at once and no
        // live radio is set.
        c.startLiveRadio(station.copy(streamUrl = "http://panel.example/x", proxyStreamUrl = null, hlsStreamUrl = null, backupStreamUrl = null)) { errors += it }
        assertEquals(listOf("Link da rádio ao vivo indisponível no momento."), errors)
        assertEquals(null, c.state.value.activeLiveRadio)
        c.startLiveRadio(station.copy(streamUrl = station.streamUrl + "/gone", proxyStreamUrl = station.streamUrl + "/gone2")) { errors += it }
        // Both HTTPS URLs fail, so the second error arrives once the list is used up.
        h.until(advanceMs = 10) { errors.size == 2 }
        assertEquals("Não foi possível conectar à rádio ao vivo no momento.", errors.last())
        // The player stays on the last URL it tried.
        assertEquals(station.streamUrl + "/gone2", h.player.currentMediaItem?.localConfiguration?.uri.toString())
        // After the list is used up the controller neither plays nor keeps reconnecting.
        assertFalse(c.state.value.isPlaying || c.state.value.activeLiveRadio!!.isReconnecting)
    }

    @Test
    fun aRadioRefillLeavesOutServedTracksAndWhenThePanelHasNoMoreTheLastTwelve() {
        val h = harness()
        val c = h.controller
        val radio = runBlocking { h.container.musicRepository.refreshRadios() }.first { it.key == "mix" }
        c.startRadio(radio)
        h.until(advanceMs = 10) { h.player.mediaItemCount == 32 }
        val firstRound = h.ids()
        // Near the end the panel has nothing unserved left and sends tracks again; the controller
        // keeps out the twelve it queued last.
        c.skipToQueueIndex(28)
        h.until { h.player.mediaItemCount > 32 }
        val added = h.ids().drop(32)
        // The refill shares no id with the last twelve tracks of the first round.
        assertTrue(added.isNotEmpty() && added.none { it in firstRound.takeLast(12) })
        assertEquals(h.ids(), c.state.value.queue.map { it.id })
    }

    @After
    fun stopServices() = harnesses.forEach { it.service.destroy() }

    companion object {
        @JvmStatic
        @BeforeClass
        fun standIn() = PlaybackHarness.awaitStandIn()
    }
}
