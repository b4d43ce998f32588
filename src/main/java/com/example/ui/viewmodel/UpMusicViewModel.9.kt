/*
 * Connects screen actions to the music repository, the audio effects engine and the cast/route
 * coordinator, and reports results as text in one shared status flow. Each playlist action
 * launches a coroutine in the view model scope, calls the repository, then sets a status message.
 * Choosing or resetting an equalizer preset also pushes a preferences snapshot to the cloud. That
 * snapshot is built from the current playback state, the effects state and the cached cloud
 * preferences. Cast and Bluetooth actions go straight to the coordinator, whose callbacks read
 * effects state and pause or resume output through the engine.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.TrackEntity
import com.example.data.panel.CloudLibraryPreferences
import com.example.data.panel.PanelClientSessionManager
import com.example.data.repository.MusicRepository
import com.example.playback.AudioEffectsEngine
import com.example.playback.AudioEffectsUiState
import com.example.playback.EqPreset
import com.example.playback.NormalizationLevel
import com.example.playback.PlaybackRepository
import com.example.playback.PlaybackUiState
import com.example.playback.cast.CastAndRouteCoordinator
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class UpMusicViewModel(
    private val application: Application,
    internal val repository: MusicRepository,
    private val panelClientSessionManager: PanelClientSessionManager
) : ViewModel() {
    /**
     * The engine runs in viewModelScope, so its work ends when the view model is cleared; both
     * failure callbacks only write a user-facing message to the status flow.
     */
    internal val audioEffectsEngine = AudioEffectsEngine(
        context = application.applicationContext,
        scope = viewModelScope,
        onSessionReset = {
            _statusMessage.value =
                "O sistema de áudio reiniciou. Ajustes de EQ refinados serão reaplicados na próxima faixa."
        },
        onEffectsFailure = {
            _statusMessage.value =
                "Não foi possível controlar o efeito de áudio neste aparelho."
        }
    )

    /**
     * Output counts as active when either the native session or native bass boost is active in the
     * engine's current UI state; pausing and resuming go through the engine, so the coordinator
     * never drives playback itself.
     */
    private val castCoordinator = CastAndRouteCoordinator(
        context = application.applicationContext,
        onStatusMessage = { message -> _statusMessage.value = message },
        isOutputActive = {
            val effects = audioEffectsEngine.uiState.value
            effects.isNativeSessionActive || effects.isBassBoostNativeActive
        },
        onPauseOutput = { audioEffectsEngine.pauseActiveOutput() },
        onResumeOutputIfNeeded = { audioEffectsEngine.playIfWasPlaying() },
        acquireMulticastLock = { tag -> acquireUiMulticastLock(tag) },
        releaseMulticastLock = { wl -> releaseUiMulticastLock(wl) }
    )

    /**
     * A single sink for user-facing messages, where each write replaces the previous one and null
     * means no message.
     */
    internal val _statusMessage = MutableStateFlow<String?>(null)

    /**
     * Read synchronously whenever buildLocalCloudPreferences needs a snapshot, so a push reflects
     * state at that moment.
     */
    private val playbackState: StateFlow<PlaybackUiState> = PlaybackRepository.state
    private val audioEffectsState: StateFlow<AudioEffectsUiState> = audioEffectsEngine.uiState

    fun createPlaylist(name: String, description: String) {
        // A blank name is dropped with no message; the repository gets the untrimmed name, while
        // the status text shows the trimmed one.
        if (name.isBlank()) return
        viewModelScope.launch {
            repository.createPlaylist(name, description)
            _statusMessage.value = "Playlist \"${name.trim()}\" criada"
        }
    }

    fun deletePlaylist(playlistId: Long) {
        viewModelScope.launch {
            repository.deletePlaylist(playlistId)
            _statusMessage.value = "Playlist excluída"
        }
    }

    /**
     * playlistName is used only for the message text; the repository receives just the playlist id
     * and track.id.
     */
    fun addTrackToPlaylist(playlistId: Long, playlistName: String, track: TrackEntity) {
        viewModelScope.launch {
            repository.addTrackToPlaylist(playlistId, track.id)
            _statusMessage.value = "Adicionada em \"$playlistName\""
        }
    }

    /**
     * Unlike the other playlist actions, this sets no status message on success.
     */
    fun removeTrackFromPlaylist(playlistId: Long, trackId: String) {
        viewModelScope.launch {
            repository.removeTrackFromPlaylist(playlistId, trackId)
        }
    }

    fun renameOrUpdatePlaylist(
        playlistId: Long,
        name: String,
        description: String = "",
        orderedLocalTrackIds: List<String>? = null
    ) {
        // A null orderedLocalTrackIds is passed through as-is, leaving any meaning of null to the
        // repository.
        if (name.isBlank()) return
        viewModelScope.launch {
            repository.renameOrUpdatePlaylist(
                playlistId = playlistId,
                name = name,
                description = description,
                orderedLocalTrackIds = orderedLocalTrackIds
            )
            _statusMessage.value = "Playlist atualizada"
        }
    }

    fun setEqualizerEnabled(enabled: Boolean) = audioEffectsEngine.setEqualizerEnabled(enabled)

    /**
     * The preset id is sent as an override, so the pushed snapshot carries the new preset even if
     * the engine's UI state has not updated yet.
     */
    fun selectEqPreset(preset: EqPreset) {
        audioEffectsEngine.selectPreset(preset)
        pushCurrentCloudPreferences(eqPresetOverride = preset.id)
    }

    /**
     * Band and bass boost changes are not pushed to the cloud; only preset selection and reset
     * are.
     */
    fun setEqBandLevel(bandIndex: Int, levelMb: Int) =
        audioEffectsEngine.setBandLevel(bandIndex, levelMb)

    fun setBassBoostStrength(strength: Int) = audioEffectsEngine.setBassBoostStrength(strength)

    fun resetEqualizer() {
        audioEffectsEngine.resetEqualizer()
        // A reset is reported to the cloud as the FLAT preset.
        pushCurrentCloudPreferences(eqPresetOverride = EqPreset.FLAT.id)
    }

    /**
     * Fire-and-forget: the caller gets no result, and the repository receives a snapshot taken at
     * launch time.
     */
    private fun syncCloudLibraryInBackground(forceFull: Boolean) {
        viewModelScope.launch {
            try {
                repository.syncCloudLibrary(
                    forceFull = forceFull,
                    localPreferences = buildLocalCloudPreferences()
                )
            } catch (e: Exception) {
                // Rethrowing cancellation keeps scope cancellation working; on the JVM the
                // coroutine CancellationException is this same class.
                if (e is CancellationException) throw e
                // Sync failures are ignored; only cancellation propagates.
            }
        }
    }

    private fun pushCurrentCloudPreferences(
        shuffleOverride: Boolean? = null,
        repeatOverride: Int? = null,
        eqPresetOverride: String? = null
    ) {
        // Access is checked once, before launching; without access nothing is built or pushed.
        if (!panelClientSessionManager.isAccessAllowed()) return
        viewModelScope.launch {
            try {
                repository.pushCloudPreferences(
                    buildLocalCloudPreferences(shuffleOverride, repeatOverride, eqPresetOverride)
                )
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // Push failures are ignored; only cancellation propagates.
            }
        }
    }

    /**
     * A non-null override always wins over live state; the other fields fall back to cached cloud
     * values, then to defaults ("high" quality, autoplay on).
     */
    private fun buildLocalCloudPreferences(
        shuffleOverride: Boolean? = null,
        repeatOverride: Int? = null,
        eqPresetOverride: String? = null
    ): CloudLibraryPreferences {
        val currentPlayback = playbackState.value
        val currentAudio = audioEffectsState.value
        val cached = repository.cloudPreferencesState.value
        // Integers map 1 to "one", 2 to "all", and anything else, including 0 or negatives, to
        // "off"; for example, repeatOverride 2 gives "all" whatever the playback state.
        val repeatMode = repeatOverride ?: currentPlayback.repeatMode
        // favoriteGenres and volume are copied from the cache unchanged, so a push never alters
        // them; volume stays null when there is no cache.
        return CloudLibraryPreferences(
            favoriteGenres = cached?.favoriteGenres ?: emptyList(),
            shuffle = shuffleOverride ?: currentPlayback.shuffleEnabled,
            repeatMode = when (repeatMode) {
                1 -> "one"
                2 -> "all"
                else -> "off"
            },
            volume = cached?.volume,
            audioQuality = cached?.audioQuality ?: "high",
            eqPreset = eqPresetOverride ?: currentAudio.selectedPreset.id,
            updateIndex = 3,
            autoplay = cached?.autoplay ?: true
        )
    }

    /**
     * Normalization changes are applied locally only and are not pushed to the cloud.
     */
    fun setVolumeNormalizationEnabled(enabled: Boolean) =
        audioEffectsEngine.setVolumeNormalizationEnabled(enabled)

    fun setNormalizationLevel(level: NormalizationLevel) =
        audioEffectsEngine.setNormalizationLevel(level)

    /**
     * The cast and output methods return whatever the coordinator returns and add no status
     * message of their own.
     */
    fun startCastDiscovery() = castCoordinator.startSheetDiscovery()

    fun rescanCastDevices() = castCoordinator.rescanAllWifiDevices()

    fun openBluetoothOutputSwitcher() = castCoordinator.openBluetoothOrSystemOutputSwitcher()

    fun openBluetoothPairingSettings() = castCoordinator.openBluetoothPairingSettings()

}
