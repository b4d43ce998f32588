/*
 * Turns horizontal swipes on a car-mode surface into skip-next or skip-previous once the drag
 * ends. totalDragX adds up the drag deltas and is reset at start, end and cancel, so each gesture
 * is measured from zero.
 */
package com.example.ui.components

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectCarModeSwipes(
    totalDragX: MutableFloatState,
    swipeThresholdPx: Float,
    onSkipNext: () -> Unit,
    haptic: HapticFeedback,
    onSkipPrevious: () -> Unit,
    carHudCounter: MutableLongState,
    carHudFeedback: MutableState<GestureHudFeedback?>,
) {
    // Each drag change is consumed so that enclosing scrollables do not also react. Only the net
    // total at release counts, not changes of direction partway through.
    detectHorizontalDragGestures(
        onDragStart = { totalDragX.floatValue = 0f },
        onDragEnd = {
            // Swiping left skips forward, swiping right goes back
            if (totalDragX.floatValue <= -swipeThresholdPx) {
                // With a threshold of 100, a net drag of -150 skips to the next track and +120
                // goes back, while -80 only resets the total.
                onSkipNext()
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                emitCarHud(carHudCounter, carHudFeedback, GestureHudKind.NEXT_TRACK)
            } else if (totalDragX.floatValue >= swipeThresholdPx) {
                onSkipPrevious()
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                emitCarHud(carHudCounter, carHudFeedback, GestureHudKind.PREVIOUS_TRACK)
            }
            totalDragX.floatValue = 0f
        },
        onDragCancel = { totalDragX.floatValue = 0f },
        onHorizontalDrag = { change, dragAmount ->
            change.consume()
            totalDragX.floatValue = totalDragX.floatValue + dragAmount
        },
    )
}
