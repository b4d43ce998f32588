/*
 * Starts a radio station on the playback controller. The first queue comes from tracks the radio
 * item already carries, or else from a repository fetch. It is passed to startPreparedRadioQueue
 * and topped up when short. An empty result or any failure clears activeRadio only while it still
 * belongs to this radio, then reports through onError.
 */
package com.example.playback

import com.example.data.local.TrackEntity
import com.example.data.panel.PanelRadioItem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun PlaybackController.startRadioTask(
    radio: PanelRadioItem,
    streamKey: String,
    onError: (String) -> Unit,
    activeRadioState: ActiveRadioUiState,
) {
    try {
        // Embedded tracks are mapped on Dispatchers.Default, off the caller's thread; otherwise 50
        // tracks are fetched with no served ids excluded.
        val initialTracks: List<TrackEntity> = if (radio.initialTracks.isNotEmpty()) {
            withContext(Dispatchers.Default) {
                initialEntities(radio)
            }
        } else {
            repository.fetchRadioStreamTracks(
                idOrGenre = streamKey,
                limit = 50,
                excludeLocalTrackIds = emptyList(),
            )
        }

        if (initialTracks.isEmpty()) {
            // The id check keeps a radio started meanwhile from being cleared.
            _state.update { state ->
                if (state.activeRadio?.radioId == radio.id) {
                    state.copy(activeRadio = null)
                } else {
                    state
                }
            }
            onError("Nenhuma música disponível nesta rádio no momento.")
            return
        }

        startPreparedRadioQueue(
            radioState = activeRadioState.copy(
                isLoadingMore = false,
            ),
            tracks = initialTracks,
        )

        // A short initial queue is topped up right away
        if (initialTracks.size <= 8) {
            maybeRefillRadioQueue()
        }
    } catch (cancellation: CancellationException) {
        // Rethrown so coroutine cancellation is not reported as a connection error.
        throw cancellation
    } catch (_: Throwable) {
        _state.update { state ->
            if (state.activeRadio?.radioId == radio.id) {
                state.copy(activeRadio = null)
            } else {
                state
            }
        }
        onError("Não foi possível sintonizar a rádio. Verifique sua conexão.")
    }
}
