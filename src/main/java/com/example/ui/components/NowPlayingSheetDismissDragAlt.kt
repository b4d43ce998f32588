/*
 * Turns vertical drags into a non-negative sheet offset held in shared state, and reads it when
 * the gesture finishes. Releasing at or past the threshold clears the offset and dismisses the
 * sheet. Any other release, or a cancelled gesture, only clears it.
 */
package com.example.ui.components

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.detectSheetDismissDragAlt(
    dismissThresholdPx: Float,
    onDismiss: () -> Unit,
    sheetDismissOffsetY: MutableFloatState
) {
    detectVerticalDragGestures(
        onDragEnd = {
            if (sheetDismissOffsetY.floatValue >= dismissThresholdPx) {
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
