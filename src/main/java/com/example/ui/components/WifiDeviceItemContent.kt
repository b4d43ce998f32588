/*
 * Draws one device-list row: the entry at index is cast to OutputDeviceItem and passed to
 * OutputDeviceRow with a click handler bound to that device.
 */
package com.example.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.playback.cast.OutputDeviceItem

// Lazy list row for the device at the given index.
class WifiDeviceItemContent(
    private val items: List<@JvmWildcard Any?>,
    private val onSelectDevice: (OutputDeviceItem) -> kotlin.Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // A null entry or an entry of any other type makes this cast throw.
        val device = items[index] as OutputDeviceItem
        // The click lambda captures this row's device, so a click reports the device shown.
        OutputDeviceRow(
            device,
            { onSelectDevice(device) }
        )
    }
}
