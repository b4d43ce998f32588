/*
 * Builds UpMusicViewModel by hand from the harness's container and shows UpMusicRoot in a plain
 * ComponentActivity. It then drives the mini player, the now-playing controls, sleep timer, queue,
 * equalizer, car mode and shake gesture. Each action is checked through the controller's state,
 * the player, the effects engine or the repository. playing() prepares the tests: the view model's
 * start check signs out, the client is then put Active, and three tracks are queued, played, then
 * paused with repeat-one. A fixed phone-sized screen keeps layouts and swipe distances the same
 * each run.
 */
package com.example

import android.app.Application
import android.content.ComponentName
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.swipeUp
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.TrackEntity
import com.example.data.panel.ClientAuthState
import com.example.data.panel.PanelClientProfile
import com.example.playback.EqPreset
import com.example.playback.PlaybackHarness
import com.example.ui.viewmodel.UpMusicViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/**
 * UpMusicRoot with the view model built from the app's AppContainer (playback service bound,
 * PlaybackHarness) against the stand-in panel. With no saved session the client starts signed
 * out; the test then puts the session manager's state to Active, as a login leaves it, and plays
 * three panel tracks.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PlayerSurfacesTest {
    /**
     * Not a rule by itself: it is wrapped in the chain below so the activity registration happens
     * before it starts its activity.
     */
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    /**
     * Set only in playing(), so each test must call it first, since stopService reads h.
     */
    private lateinit var h: PlaybackHarness
    private lateinit var viewModel: UpMusicViewModel
    /**
     * A getter, so each polled condition reads the controller's latest state rather than a copy.
     */
    private val state get() = h.controller.state.value

    private fun playing(): List<TrackEntity> {
        h = PlaybackHarness()
        val c = h.container
        // The factory takes the container's own collaborators, so the view model shares the
        // harness's controller, session manager and engines that the tests inspect.
        viewModel = UpMusicViewModel.Factory(
            c.musicRepository, c.playbackController, c.panelClientSessionManager, c.subscriptionExpiryReminderManager,
            c.audioEffectsEngine, c.listeningStatsStore, c.castCoordinator, c.gestureControlEngine, c.searchHistoryStore
        ).create(UpMusicViewModel::class.java)
        val auth = h.authState
        // The view model's start-up check waits for the main looper, so it is what signs the client out here.
        auth.value = ClientAuthState.Checking
        compose.setContent { UpMusicRoot(viewModel, false, null) {} }
        h.until { viewModel.clientAuthState.value is ClientAuthState.Unauthenticated }
        // Only after the sign-out is the client put Active, so the start check cannot overwrite
        // it.
        auth.value = ClientAuthState.Active(PanelClientProfile())
        val tracks = h.catalogue(1, 2, 3)
        h.controller
        viewModel.playTrack(tracks[0], tracks)
        // Waits up to 30 seconds for the player to actually start on the first track.
        h.until(advanceMs = 10, timeoutMs = 30_000) { h.player.isPlaying }
        // The stand-in's tracks last two seconds: repeating the one track keeps the queue where the test puts it.
        h.player.repeatMode = Player.REPEAT_MODE_ONE
        // Pausing leaves each test starting paused at index 0; the wait covers both the pause and
        // repeat-one reaching the controller's state.
        h.controller.togglePlayPause()
        h.until { !state.isPlaying && state.repeatMode == Player.REPEAT_MODE_ONE }
        return tracks
    }

    private fun tap(tag: String) = compose.onNodeWithTag(tag).performClick()

    @Test
    fun theMiniPlayerAndNowPlayingControlsDriveTheController() {
        playing()
        val mini = compose.onNodeWithTag("mini_player")
        // A left swipe on the mini player skips to the next track.
        mini.performTouchInput { swipeLeft() }
        h.until { state.currentIndex == 1 }
        // Paused, the position stays short of the mark past which previous restarts the track.
        h.player.pause()
        // A right swipe goes back to the previous track.
        mini.performTouchInput { swipeRight() }
        h.until { state.currentIndex == 0 }
        // Swiping up to 300 px above the mini player's top opens the now-playing screen, where the
        // np_ tags live.
        mini.performTouchInput { swipeUp(endY = top - 300f) }
        tap("np_next")
        h.until { state.currentIndex == 1 }
        h.player.pause()
        tap("np_previous")
        h.until { state.currentIndex == 0 }
        // Shuffle, repeat and speed are set one after another and then checked together; repeat
        // only has to leave REPEAT_MODE_ONE.
        tap("np_shuffle")
        tap("np_repeat")
        tap("np_speed")
        tap("np_speed_1.5")
        h.until { state.shuffleEnabled && state.repeatMode != Player.REPEAT_MODE_ONE && state.playbackSpeed == 1.5f }
        h.player.pause()
        h.until { !state.isPlaying }
        // Play/pause is pressed only after the pause is seen, so the wait proves it resumed
        // playback.
        tap("np_play_pause")
        h.until(advanceMs = 10) { state.isPlaying }
        // Collapsing returns to the mini player, whose own toggle pauses again.
        tap("np_collapse")
        tap("mini_player_toggle")
        h.until { !state.isPlaying }
        // A click on the mini player reopens now-playing, where the seek bar is.
        mini.performTouchInput { click() }
        val seek = compose.onNodeWithTag("np_seek")
        // Half the seek bar's range end, compared below with the player's position: a range ending
        // at 2000 gives 1000, and the wait then needs a position of at least 950.
        val half = seek.fetchSemanticsNode().config[SemanticsProperties.ProgressBarRangeInfo].range.endInclusive / 2
        seek.performSemanticsAction(SemanticsActions.SetProgress) { it(half) }
        h.until { h.player.currentPosition >= half - 50 }
    }

    @Test
    fun theSleepTimerSetInNowPlayingCountsDownAndAQueueRowJumpsToItsTrack() {
        playing()
        tap("mini_player")
        tap("np_sleep")
        tap("np_sleep_15")
        // The 15-minute option starts the countdown at 900 seconds.
        h.until { state.sleepTimerRemainingSec == 900 }
        // Advancing in 1-second steps until below 898 shows at least three seconds counted down; a
        // null value counts as 900 and keeps waiting.
        h.until(advanceMs = 1_000) { (state.sleepTimerRemainingSec ?: 900) < 898 }
        tap("np_queue")
        // Picks the third clickable node inside the queue list, which the wait below expects to be
        // the track at index 2.
        compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasTestTag("np_queue_list")))[2].performClick()
        // Both the controller's state and the player must reach index 2, so the jump is seen on
        // both sides.
        h.until { state.currentIndex == 2 && h.player.currentMediaItemIndex == 2 }
    }

    @Test
    fun anEqualizerPresetAndABandMoveReachTheEffectsEngine() {
        playing()
        tap("mini_player")
        tap("np_equalizer")
        compose.onNodeWithTag("eq_preset_rock").performScrollTo().performClick()
        val effects = h.container.audioEffectsEngine.state
        // Choosing a preset also switches the equalizer on, so both are awaited together.
        h.until { effects.value.selectedPreset == EqPreset.ROCK && effects.value.equalizerEnabled }
        // A click at the top centre of band 0 is expected to set its level to 1_200 in
        // bandLevelsMb.
        compose.onNodeWithTag("eq_band_0").performScrollTo().performTouchInput { click(topCenter) }
        h.until { effects.value.bandLevelsMb[0] == 1_200 }
    }

    @Test
    fun carModeSwipeSkipsLongPressFavoursAndTapTogglesPlay() {
        playing()
        tap("mini_player")
        tap("np_car_mode")
        val surface = compose.onNodeWithTag("car_mode_surface")
        surface.performTouchInput { swipeLeft() }
        h.until { state.currentIndex == 1 }
        val id = state.currentTrack!!.id
        surface.performTouchInput { longClick() }
        // The repository read is suspending, so it runs blocking inside the polled condition until
        // the current track is stored as a favourite.
        h.until { runBlocking { h.container.musicRepository.getTracksByIds(listOf(id)) }.getValue(id).isFavorite }
        h.player.pause()
        h.until { !state.isPlaying }
        // With the player paused and that seen in the state, a tap on the car surface must start
        // playback again.
        surface.performTouchInput { click() }
        h.until(advanceMs = 10) { state.isPlaying }
    }

    @Test
    fun switchingShakeToSkipOffInTheGestureSettingsStopsAShakeFromSkipping() {
        val sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java))
        // The accelerometer is registered before playing() builds the harness and the view model.
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { sensors.addSensor(it) }
        // At rest face up, then a jolt once the flip detector's hold-off has passed.
        fun shake() = listOf(0f, 30f, 0f).forEach { x ->
            if (x > 0f) Thread.sleep(700)
            // Each reading holds x as given with z at 9.8 and y at zero.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(x, 0f, 9.8f)).build())
            // Idling the main looper delivers the event to its listeners before the next reading.
            shadowOf(Looper.getMainLooper()).idle()
        }
        playing()
        shake()
        // With shake-to-skip still on, the first shake skips to index 1.
        h.until { state.currentIndex == 1 }
        tap("home_avatar")
        compose.onNodeWithText("Gestos").performClick()
        // The switch is reached from the home avatar through the gestures entry, then scrolled
        // into view.
        compose.onNodeWithTag("gesture_shake").performScrollTo().performClick()
        h.until { !viewModel.gestureSettings.value.shakeToSkipEnabled }
        shake()
        compose.waitForIdle()
        // After the second shake both the controller and the player are still on index 1.
        assertEquals(1 to 1, state.currentIndex to h.player.currentMediaItemIndex)
    }

    /**
     * Each test builds its harness in playing(), so this destroys that test's playback service.
     */
    @After
    fun stopService() { h.service.destroy() }

    companion object {
        @BeforeClass @JvmStatic
        fun standIn() = PlaybackHarness.awaitStandIn()
    }
}
