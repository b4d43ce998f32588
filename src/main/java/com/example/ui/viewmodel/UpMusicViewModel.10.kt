/*
 * Exposes playback-related UI actions as a ViewModel that mostly forwards each call straight to
 * the cast coordinator or the gesture control engine. The cast coordinator's device-selection
 * callback writes its messages into a private status flow. Volume adjustment reads the
 * coordinator's current state to decide whether a change goes to the remote session or to local
 * playback. A nested factory receives the same dependencies and hands them to every instance it
 * creates.
 */
package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.example.data.panel.PanelClientSessionManager
import com.example.data.panel.SubscriptionExpiryReminderManager
import com.example.data.repository.MusicRepository
import com.example.data.search.SearchHistoryStore
import com.example.data.stats.ListeningStatsStore
import com.example.playback.AudioEffectsEngine
import com.example.playback.GestureControlEngine
import com.example.playback.GestureMath
import com.example.playback.PlaybackController
import com.example.playback.ShakeSensitivity
import com.example.playback.cast.CastAndRouteCoordinator
import com.example.playback.cast.CastPlaybackUiState
import com.example.playback.cast.OutputDeviceItem
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Each setter below passes its argument unchanged to one collaborator, so any validation or
 * persistence of these settings happens in the coordinator or the engine.
 */
class UpMusicViewModel(
    private val repository: MusicRepository,
    private val playbackController: PlaybackController,
    private val panelClientSessionManager: com.example.data.panel.PanelClientSessionManager,
    private val subscriptionExpiryReminderManager: com.example.data.panel.SubscriptionExpiryReminderManager,
    private val audioEffectsEngine: AudioEffectsEngine,
    private val listeningStatsStore: ListeningStatsStore,
    private val castCoordinator: CastAndRouteCoordinator,
    private val gestureControlEngine: GestureControlEngine,
    private val searchHistoryStore: SearchHistoryStore
) : ViewModel() {

    /**
     * Holds the most recent message that the cast coordinator reports through the device-selection
     * callback, replacing the previous one on each report.
     */
    private val _statusMessage = MutableStateFlow<String>("")

    fun selectOutputDevice(device: OutputDeviceItem) {
        // The lambda may be invoked zero or more times, and each message overwrites the flow's
        // value, so collectors only see the latest text.
        castCoordinator.selectDevice(device) { msg -> _statusMessage.value = msg }
    }

    fun disconnectRemoteOutput() = castCoordinator.disconnectRemoteToPhone()

    fun setCastVolume(fraction: Float) = castCoordinator.setVolume(fraction)

    fun setReceiverModeEnabled(enabled: Boolean) = castCoordinator.setReceiverModeEnabled(enabled)

    fun setAppForeground(inForeground: Boolean) = gestureControlEngine.setForeground(inForeground)

    fun hasAccelerometerHardware(): Boolean = gestureControlEngine.hasAccelerometerHardware()

    /**
     * Clears the engine's pending drag state, so the next local volume adjustment starts without
     * leftovers from an earlier drag.
     */
    fun beginPlaybackVolumeDrag() = gestureControlEngine.resetPendingVolumeDrag()

    /** Adjusts the cast or local playback volume by a fraction and returns the resulting level. */
    fun adjustPlaybackVolume(deltaFraction: Float): Int {
        // Takes a snapshot of the cast state at call time, so a session that starts or ends
        // afterwards only affects later calls.
        val cast: CastPlaybackUiState = castCoordinator.state.value
        return if (cast.isRemoteSession) {
            // The new fraction comes from the remote session's current volume combined with the
            // delta, not from the device's local volume.
            val next = GestureMath.computeAdjustedVolumeFraction(cast.volume, deltaFraction)
            // The coordinator receives the unclamped fraction, and only the returned percentage is
            // clamped, for example a next of 0.456 gives 45.6, rounds to 46 and stays 46 after
            // clamping to 0..100.
            castCoordinator.setVolume(next)
            (next * 100f).roundToInt().coerceIn(0, 100)
        } else {
            // Without a remote session, the engine adjusts local volume and returns its own level
            // directly, with no rounding or clamping here.
            gestureControlEngine.adjustLocalVolumeFraction(deltaFraction)
        }
    }

    fun setPlayerCoverSwipeEnabled(enabled: Boolean) = gestureControlEngine.setPlayerCoverSwipeEnabled(enabled)

    fun setPlayerDoubleTapSeekEnabled(enabled: Boolean) = gestureControlEngine.setPlayerDoubleTapSeekEnabled(enabled)

    fun setPlayerDoubleTapCenterFavorite(enabled: Boolean) = gestureControlEngine.setPlayerDoubleTapCenterFavorite(enabled)

    fun setPlayerVerticalVolumeSwipeEnabled(enabled: Boolean) = gestureControlEngine.setPlayerVerticalVolumeSwipeEnabled(enabled)

    fun setMiniPlayerGesturesEnabled(enabled: Boolean) = gestureControlEngine.setMiniPlayerGesturesEnabled(enabled)

    fun setListSwipeActionsEnabled(enabled: Boolean) = gestureControlEngine.setListSwipeActionsEnabled(enabled)

    fun setCarModeEyesFreeGesturesEnabled(enabled: Boolean) = gestureControlEngine.setCarModeEyesFreeGesturesEnabled(enabled)

    fun setShakeToSkipEnabled(enabled: Boolean) = gestureControlEngine.setShakeToSkipEnabled(enabled)

    fun setShakeSensitivity(sensitivity: ShakeSensitivity) = gestureControlEngine.setShakeSensitivity(sensitivity)

    fun setFlipToPauseEnabled(enabled: Boolean) = gestureControlEngine.setFlipToPauseEnabled(enabled)

    /**
     * Delegates the restore of every gesture setting to the engine in one call, instead of calling
     * each setter above.
     */
    fun resetGestureSettings() {
        gestureControlEngine.resetDefaults()
    }

    companion object

    /**
     * Holds the nine dependencies passed in at construction, so all instances it creates share the
     * same collaborators.
     */
    class Factory(
        private val repository: MusicRepository,
        private val playbackController: PlaybackController,
        private val panelClientSessionManager: com.example.data.panel.PanelClientSessionManager,
        private val subscriptionExpiryReminderManager: com.example.data.panel.SubscriptionExpiryReminderManager,
        private val audioEffectsEngine: AudioEffectsEngine,
        private val listeningStatsStore: ListeningStatsStore,
        private val castCoordinator: CastAndRouteCoordinator,
        private val gestureControlEngine: GestureControlEngine,
        private val searchHistoryStore: SearchHistoryStore
    ) : ViewModelProvider.Factory {
        /**
         * The cast to T cannot be checked at runtime because of type erasure, and create ignores
         * modelClass, so a request for any other ViewModel class fails when the caller uses the
         * result.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Builds a new instance on every call, and ViewModelProvider decides whether an
            // existing instance is reused.
            return UpMusicViewModel(
                repository = repository,
                playbackController = playbackController,
                panelClientSessionManager = panelClientSessionManager,
                subscriptionExpiryReminderManager = subscriptionExpiryReminderManager,
                audioEffectsEngine = audioEffectsEngine,
                listeningStatsStore = listeningStatsStore,
                castCoordinator = castCoordinator,
                gestureControlEngine = gestureControlEngine,
                searchHistoryStore = searchHistoryStore
            ) as T
        }
    }
}
