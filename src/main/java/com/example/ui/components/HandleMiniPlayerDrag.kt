package com.example.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import kotlin.math.abs
import kotlin.ranges.coerceIn

/**
 * Follows one press to its release, first deciding between a horizontal skip drag and an upward
 * expand drag, then acting on release; a press released before touch slop, or one that first moves
 * mostly downward, does nothing.
 */
internal suspend fun AwaitPointerEventScope.handleMiniPlayerDrag(
    touchSlop: Float,
    skipThresholdPx: Float,
    expandThresholdPx: Float,
    maxDragPx: Float,
    haptic: HapticFeedback,
    miniDragOffsetX: MutableFloatState,
    onSkipPrevious: () -> Unit,
    onSkipNext: () -> Unit,
    onOpenNowPlaying: () -> Unit
) {
    // With requireUnconsumed = false, a press already consumed elsewhere still starts tracking.
    val down = awaitFirstDown(requireUnconsumed = false)
    var pressId = down.id
    // 0 = direction not decided yet, 1 = horizontal skip drag, 2 = upward expand drag
    var dragKind = 0
    var cumX = 0f
    var cumY = 0f

    while (true) {
        val ev = awaitPointerEvent()
        // If the tracked pointer is missing, this falls back to the event's first change, and
        // pressId follows it; an event with no changes ends the loop.
        val ch = ev.changes.firstOrNull { it.id == pressId } ?: ev.changes.firstOrNull() ?: break
        pressId = ch.id

        if (!ch.pressed) {
            when (dragKind) {
                1 -> {
                    val x = miniDragOffsetX.value
                    when {
                        // A left drag gives a negative offset, so with skipThresholdPx 100, an
                        // offset of -120 skips next, 120 skips previous, and -80 does nothing.
                        x <= -skipThresholdPx -> {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            onSkipNext()
                        }
                        x >= skipThresholdPx -> {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            onSkipPrevious()
                        }
                    }
                    // The offset is reset on every release, whether or not a skip fired.
                    miniDragOffsetX.value = 0f
                }
                2 -> {
                    // Upward motion makes cumY negative, so a net rise of at least
                    // expandThresholdPx opens the now-playing view.
                    if (cumY <= -expandThresholdPx) {
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        onOpenNowPlaying()
                    }
                }
                else -> Unit
            }
            break
        }

        val delta = ch.positionChange()
        when (dragKind) {
            0 -> {
                cumX += delta.x
                cumY += delta.y
                // Movement adds up until either axis passes touchSlop, and ties go horizontal:
                // with slop 8, cumX 10 and cumY -10 choose a skip drag.
                if (abs(cumX) > touchSlop || abs(cumY) > touchSlop) {
                    when {
                        abs(cumX) >= abs(cumY) -> {
                            dragKind = 1
                            // The offset starts from the distance already travelled, clamped to
                            // ±maxDragPx.
                            miniDragOffsetX.value = cumX.coerceIn(-maxDragPx, maxDragPx)
                            ch.consume()
                        }
                        cumY < 0f -> {
                            dragKind = 2
                            ch.consume()
                        }
                        else -> break
                    }
                }
            }
            1 -> {
                miniDragOffsetX.value = (miniDragOffsetX.value + delta.x).coerceIn(-maxDragPx, maxDragPx)
                ch.consume()
            }
            2 -> {
                // Only vertical movement counts while expanding.
                cumY += delta.y
                ch.consume()
            }
        }
    }
}
