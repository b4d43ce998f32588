/*
 * Installs the player cover gestures. It reads the platform touch slop once, then for each gesture
 * runs playerCoverGestureLoop with the given arguments plus that slop. awaitEachGesture starts a
 * fresh loop after every release, so each loop call handles one gesture and its mode and
 * accumulators start over.
 */
package com.example.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.example.playback.GestureSettingsUiState

internal suspend fun PointerInputScope.playerCoverGestureSetup(
    skipThresholdPx: Float,
    onSkipNext: () -> Unit,
    haptic: androidx.compose.ui.hapticfeedback.HapticFeedback,
    onSkipPrevious: () -> Unit,
    dismissThresholdPx: Float,
    onDismissPlayer: () -> Unit,
    gestureSettings: GestureSettingsUiState,
    maxHorizontalFollowPx: Float,
    onBeginVolumeDrag: () -> Unit,
    onAdjustVolumeDelta: (Float) -> Int,
    coverDragOffsetX: MutableFloatState,
    hudCounter: MutableLongState,
    hudFeedback: MutableState<GestureHudFeedback?>,
    volumeHudHideToken: MutableLongState,
    coverDismissDragY: MutableFloatState,
    volumeHudPercent: MutableIntState,
    volumeHudVisible: MutableState<Boolean>
) {
    // This value is read once from the pointer-input scope and shared by every gesture.
    val touchSlop = viewConfiguration.touchSlop
    awaitEachGesture {
        // The arguments are positional and must follow the loop's parameter order, with touchSlop
        // placed between onDismissPlayer and gestureSettings.
        playerCoverGestureLoop(
            skipThresholdPx,
            onSkipNext,
            haptic,
            onSkipPrevious,
            dismissThresholdPx,
            onDismissPlayer,
            touchSlop,
            gestureSettings,
            maxHorizontalFollowPx,
            onBeginVolumeDrag,
            onAdjustVolumeDelta,
            coverDragOffsetX,
            hudCounter,
            hudFeedback,
            volumeHudHideToken,
            coverDismissDragY,
            volumeHudPercent,
            volumeHudVisible,
        )
    }
}
