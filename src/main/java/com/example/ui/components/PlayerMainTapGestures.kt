/*
 * Maps double taps on the player surface to seek or favorite actions based on where the tap lands
 * horizontally. Each action calls the matching callback, plays a haptic and passes a HUD kind to
 * emitHud together with the shared counter and feedback state. Seek targets come from GestureMath,
 * using the latest position and duration from the progress state. Live content ignores every
 * double tap.
 */
package com.example.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope

import com.example.data.local.TrackEntity
import com.example.playback.GestureMath
import com.example.playback.GestureSettingsUiState
import com.example.playback.PlaybackProgressState

internal suspend fun PointerInputScope.detectPlayerMainTapGestures(
    gestureSettings: GestureSettingsUiState,
    isLive: Boolean,
    onSeekTo: (Long) -> Unit,
    haptic: HapticFeedback,
    track: TrackEntity,
    onToggleFavorite: () -> Unit,
    currentProgress: State<PlaybackProgressState>,
    hudCounter: MutableLongState,
    hudFeedback: MutableState<GestureHudFeedback?>
) {
    detectTapGestures(
        onDoubleTap = { offset ->
            val w = size.width.toFloat().coerceAtLeast(1f)
            // Horizontal tap position as a fraction of the width: left third seeks back, right third forward
            val fraction = offset.x / w
            if (fraction < 0.34f && gestureSettings.playerDoubleTapSeekEnabled && !isLive) {
                // Reads the progress state when the tap happens rather than at setup, so the seek
                // is relative to the current position, moving by 10 seconds.
                onSeekTo(GestureMath.computeSeekTargetMs(currentProgress.value.positionMs, currentProgress.value.durationMs, -10_000L))
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                emitHud(hudCounter, hudFeedback, GestureHudKind.SEEK_BACK)
            } else if (fraction > 0.66f && gestureSettings.playerDoubleTapSeekEnabled && !isLive) {
                onSeekTo(GestureMath.computeSeekTargetMs(currentProgress.value.positionMs, currentProgress.value.durationMs, 10_000L))
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                emitHud(hudCounter, hudFeedback, GestureHudKind.SEEK_FORWARD)
            } else if (fraction >= 0.34f && fraction <= 0.66f && gestureSettings.playerDoubleTapCenterFavorite && !isLive) {
                // The flag is read before toggling, so the HUD shows the state the toggle moves
                // to.
                val was = track.isFavorite
                onToggleFavorite()
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                emitHud(hudCounter, hudFeedback, if (!was) GestureHudKind.FAVORITED else GestureHudKind.UNFAVORITED)
            }
        }
    )
}
