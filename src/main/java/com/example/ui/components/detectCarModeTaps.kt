/*
 * Turns gestures on a car-mode surface into playback actions: a tap toggles play or pause, and a
 * long press toggles the current track's favorite. Each action is followed by haptic feedback and
 * a HUD message sent through emitCarHud.
 */
package com.example.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import com.example.data.local.TrackEntity
import com.example.playback.PlaybackUiState

internal suspend fun PointerInputScope.detectCarModeTaps(
    state: PlaybackUiState,
    track: TrackEntity,
    onToggleFavorite: (TrackEntity) -> Unit,
    haptic: HapticFeedback,
    carHudCounter: MutableLongState,
    carHudFeedback: MutableState<GestureHudFeedback?>,
    onTogglePlayPause: () -> Unit,
) {
    // A long press does nothing for live streams, so they cannot be favorited here, while a tap
    // works for every stream.
    detectTapGestures(
        onLongPress = {
            if (!state.isLiveStream) {
                // This is read before onToggleFavorite is called, so the HUD shows the state being
                // switched to: a track that was not a favorite gives FAVORITED.
                val wasFavorite = track.isFavorite
                onToggleFavorite(track)
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                emitCarHud(
                    carHudCounter,
                    carHudFeedback,
                    if (!wasFavorite) GestureHudKind.FAVORITED else GestureHudKind.UNFAVORITED,
                )
            }
        },
        onTap = {
            val wasPlaying = state.isPlaying
            onTogglePlayPause()
            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            emitCarHud(
                carHudCounter,
                carHudFeedback,
                if (!wasPlaying) GestureHudKind.PLAYING else GestureHudKind.PAUSED,
            )
        },
    )
}
