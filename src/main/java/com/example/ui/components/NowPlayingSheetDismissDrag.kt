/*
 * Tracks a downward drag of a sheet in a shared float offset, and when the finger lifts at or
 * beyond a pixel threshold it resets the offset and calls the dismiss callback. A drag that is
 * cancelled or stops short puts the offset back to zero. Upward movement is clamped, so the offset
 * never goes negative.
 */
package com.example.ui.components

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectSheetDismissDrag(
    dismissThresholdPx: Float,
    onDismiss: () -> Unit,
    sheetDismissOffsetY: MutableFloatState
) {
    detectVerticalDragGestures(
        onDragEnd = {
            if (sheetDismissOffsetY.floatValue >= dismissThresholdPx) {
                // The offset is zeroed before onDismiss runs, so the sheet is not left displaced
                // if it is shown again.
                sheetDismissOffsetY.floatValue = 0f
                onDismiss()
            } else {
                sheetDismissOffsetY.floatValue = 0f
            }
        },
        onDragCancel = {
            sheetDismissOffsetY.floatValue = 0f
        },
        onVerticalDrag = { change, dragAmount ->
            sheetDismissOffsetY.floatValue =
                (sheetDismissOffsetY.floatValue + dragAmount).coerceAtLeast(0f)
        }
    )
}
