/*
 * Handles one touch gesture on the player cover, from first press to release. Once the movement
 * passes touch slop, it locks one of three modes: a horizontal cover drag for skipping tracks, a
 * vertical drag that started on the right side for volume, or a downward drag for dismissing.
 * While the finger moves, it writes to the caller-owned state holders, so the composables that
 * read them follow the drag. On release, the locked mode decides whether to skip, dismiss or bump
 * the volume HUD hide token, and it resets the drag offsets. After a mode locks, each change is
 * consumed.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import com.example.playback.GestureSettingsUiState
import kotlin.math.abs
import kotlin.math.max
import androidx.compose.foundation.gestures.awaitFirstDown

internal suspend fun AwaitPointerEventScope.playerCoverGestureLoop(
    skipThresholdPx: Float,
    onSkipNext: () -> Unit,
    haptic: androidx.compose.ui.hapticfeedback.HapticFeedback,
    onSkipPrevious: () -> Unit,
    dismissThresholdPx: Float,
    onDismissPlayer: () -> Unit,
    touchSlop: Float,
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
    // requireUnconsumed = false lets the gesture start even when another handler has already
    // consumed the press.
    val down = awaitFirstDown(requireUnconsumed = false)
    val downX = down.position.x
    // With a width of 1000 px, a press at x >= 520 counts as on the right, and only such presses
    // can become volume drags.
    val startedOnRight = downX >= size.width * 0.52f
    // The 240 floor limits the volume fraction on short layouts: on a 100 px tall box, a 60 px
    // upward move gives 0.25 rather than 0.6.
    val vh = max(size.height.toFloat(), 240f)
    var pointerId = down.id
    // mode: 0 = not decided yet, 1 = horizontal cover drag, 2 = volume drag, 3 = dismiss drag
    val axis = object {
        var mode = 0
        var accX = 0f
        var accY = 0f
    }
    while (true) {
        val event = awaitPointerEvent()
        // It follows the first pointer, falls back to the first change in the event if that
        // pointer is gone, and ends the loop when the event has no changes.
        val change = event.changes.firstOrNull { it.id == pointerId } ?: event.changes.firstOrNull() ?: break
        pointerId = change.id
        // Release ends the gesture, and with mode 0 nothing fires, so a tap leaves all state
        // unchanged.
        if (!change.pressed) {
            when (axis.mode) {
                1 -> {
                    // With a threshold of 120, an offset of -150 skips to the next track, 150
                    // skips to the previous one, and -80 snaps back with no skip.
                    if (coverDragOffsetX.floatValue <= -skipThresholdPx) {
                        onSkipNext()
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        emitHud(hudCounter, hudFeedback, GestureHudKind.NEXT_TRACK)
                    } else if (coverDragOffsetX.floatValue >= skipThresholdPx) {
                        onSkipPrevious()
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        emitHud(hudCounter, hudFeedback, GestureHudKind.PREVIOUS_TRACK)
                    }
                    coverDragOffsetX.floatValue = 0f
                }
                2 -> {
                    // Changing the token is the signal for the HUD hide, and the number itself
                    // carries no meaning.
                    volumeHudHideToken.longValue = volumeHudHideToken.longValue + 1L
                }
                3 -> {
                    // The offset is zero before onDismissPlayer runs, so the cover is at rest
                    // whatever the callback does.
                    if (coverDismissDragY.floatValue >= dismissThresholdPx) {
                        coverDismissDragY.floatValue = 0f
                        onDismissPlayer()
                    } else {
                        coverDismissDragY.floatValue = 0f
                    }
                }
            }
            break
        }
        val delta = change.positionChange()
        when (axis.mode) {
            0 -> {
                axis.accX += delta.x
                axis.accY += delta.y
                // With a slop of 8, accX 10 and accY -4 pass the slop, and because 10 >= 4 the
                // drag is horizontal; ties also go horizontal.
                if (abs(axis.accX) > touchSlop || abs(axis.accY) > touchSlop) {
                    if (abs(axis.accX) >= abs(axis.accY)) {
                        // With cover swipe off, the mode stays 0 and later moves keep adding to
                        // accX, so the gesture never locks.
                        if (gestureSettings.playerCoverSwipeEnabled) {
                            coverDragOffsetX.floatValue = axis.accX.coerceIn(
                                -maxHorizontalFollowPx,
                                maxHorizontalFollowPx,
                            )
                            change.consume()
                            axis.mode = 1
                        }
                    } else {
                        if (startedOnRight && gestureSettings.playerVerticalVolumeSwipeEnabled) {
                            onBeginVolumeDrag()
                            // The value is negated because screen y grows downward, so 60 px up on
                            // a 600 px tall box passes 0.1, and the slop travel is applied in this
                            // first step.
                            val v = onAdjustVolumeDelta(-axis.accY / vh)
                            // A negative result leaves the HUD untouched.
                            if (v >= 0) {
                                volumeHudPercent.intValue = v
                                volumeHudVisible.value = true
                            }
                            change.consume()
                            axis.mode = 2
                        } else if (axis.accY > 0f) {
                            coverDismissDragY.floatValue = axis.accY.coerceAtLeast(0f)
                            change.consume()
                            axis.mode = 3
                        }
                    }
                }
            }
            1 -> {
                // Each per-event delta is added to the current offset and clamped, so the cover
                // moves at most maxHorizontalFollowPx in either direction.
                coverDragOffsetX.floatValue = (coverDragOffsetX.floatValue + delta.x).coerceIn(
                    -maxHorizontalFollowPx,
                    maxHorizontalFollowPx,
                )
                change.consume()
            }
            2 -> {
                val v = onAdjustVolumeDelta(-delta.y / vh)
                if (v >= 0) {
                    volumeHudPercent.intValue = v
                    volumeHudVisible.value = true
                }
                change.consume()
            }
            3-> {
                // The offset is clamped at zero, so dragging back above the start point cannot
                // push the cover upward.
                coverDismissDragY.floatValue = (coverDismissDragY.floatValue + delta.y).coerceAtLeast(0f)
                change.consume()
            }
        }
    }
}
