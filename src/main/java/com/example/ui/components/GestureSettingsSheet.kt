/*
 * The gesture settings sheet, opened from the account sheet: one switch per gesture of the player,
 * the lists, the mini player and car mode, then the motion gestures (shake to skip with its
 * sensitivity, flip to pause), which a device without an accelerometer cannot use: it gets a note
 * instead and their switches are off limits. Every change goes straight to its setter.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.playback.GestureSettingsUiState
import com.example.playback.ShakeSensitivity
import com.example.ui.theme.CoralAlert
import com.example.ui.theme.coolMist
import com.example.ui.theme.elevatedCobaltSurface
import com.example.ui.theme.iceWhite
import com.example.ui.theme.luminousCyan
import com.example.ui.theme.midnightAbyss
import com.example.ui.theme.skyGlow

/**
 * Stateless sheet: each switch shows one field of settings and passes the new value to its own
 * callback. What it shows therefore changes only when the caller passes back an updated
 * GestureSettingsUiState. It lays out a header with the reset button, then three sections, each
 * made of a GestureSection title and GestureSwitch rows. hasAccelerometer does two things: it
 * shows the warning note and it disables the shake and flip switches. The sensitivity chips appear
 * only while shake is on and the sensor exists.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GestureSettingsSheet(
    settings: GestureSettingsUiState,
    hasAccelerometer: Boolean,
    onSetPlayerCoverSwipe: (Boolean) -> Unit,
    onSetPlayerDoubleTapSeek: (Boolean) -> Unit,
    onSetPlayerDoubleTapCenterFavorite: (Boolean) -> Unit,
    onSetPlayerVerticalVolumeSwipe: (Boolean) -> Unit,
    onSetMiniPlayerGestures: (Boolean) -> Unit,
    onSetListSwipeActions: (Boolean) -> Unit,
    onSetCarModeEyesFreeGestures: (Boolean) -> Unit,
    onSetShakeToSkip: (Boolean) -> Unit,
    onSetShakeSensitivity: (ShakeSensitivity) -> Unit,
    onSetFlipToPause: (Boolean) -> Unit,
    onReset: () -> Unit,
    onDismiss: () -> Unit
) {
    // skipPartiallyExpanded makes the sheet open at full height rather than stopping halfway.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = elevatedCobaltSurface,
        contentColor = iceWhite
    ) {
        // The list can be taller than the screen, so it scrolls. The navigation bar padding and
        // the 24 dp bottom padding sit inside the scroll, so the last switch can be scrolled clear
        // of the system bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .navigationBarsPadding()
                .padding(bottom = 24.dp)
                .testTag("gesture_settings_sheet"),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The weighted title column takes the remaining width, so the reset button keeps its
            // natural size at the end of the row.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.gestures_title), style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold), color = iceWhite)
                    Text(stringResource(R.string.gestures_subtitle), style = MaterialTheme.typography.bodySmall, color = coolMist)
                }
                // Reset only calls onReset. The switches move back only once the caller supplies
                // the new settings.
                TextButton(onClick = onReset, modifier = Modifier.testTag("gestures_reset")) {
                    Text(stringResource(R.string.gestures_reset), color = skyGlow)
                }
            }

            // Player gestures: each switch reads one field of settings and calls its matching
            // setter.
            GestureSection(R.string.gestures_section_player)
            GestureSwitch(R.string.gestures_cover_swipe_title, R.string.gestures_cover_swipe_desc, settings.playerCoverSwipeEnabled, "gesture_cover_swipe", onSetPlayerCoverSwipe)
            GestureSwitch(R.string.gestures_double_tap_seek_title, R.string.gestures_double_tap_seek_desc, settings.playerDoubleTapSeekEnabled, "gesture_double_tap_seek", onSetPlayerDoubleTapSeek)
            GestureSwitch(R.string.gestures_double_tap_fav_title, R.string.gestures_double_tap_fav_desc, settings.playerDoubleTapCenterFavorite, "gesture_double_tap_favorite", onSetPlayerDoubleTapCenterFavorite)
            GestureSwitch(R.string.gestures_volume_swipe_title, R.string.gestures_volume_swipe_desc, settings.playerVerticalVolumeSwipeEnabled, "gesture_volume_swipe", onSetPlayerVerticalVolumeSwipe)

            // The lists heading also holds the mini player and car mode switches.
            GestureSection(R.string.gestures_section_lists)
            GestureSwitch(R.string.gestures_mini_player_title, R.string.gestures_mini_player_desc, settings.miniPlayerGesturesEnabled, "gesture_mini_player", onSetMiniPlayerGestures)
            GestureSwitch(R.string.gestures_list_swipe_title, R.string.gestures_list_swipe_desc, settings.listSwipeActionsEnabled, "gesture_list_swipe", onSetListSwipeActions)
            GestureSwitch(R.string.gestures_car_mode_title, R.string.gestures_car_mode_desc, settings.carModeEyesFreeGesturesEnabled, "gesture_car_mode", onSetCarModeEyesFreeGestures)

            // Motion sensor gestures. The section heading is shown even on devices without an
            // accelerometer.
            GestureSection(R.string.gestures_section_sensors)
            // The unavailability note is shown only when no accelerometer is present. The switches
            // below still render, just disabled.
            if (!hasAccelerometer) {
                Text(
                    stringResource(R.string.gestures_sensors_unavailable),
                    style = MaterialTheme.typography.bodySmall,
                    color = CoralAlert,
                    modifier = Modifier.testTag("gestures_sensors_unavailable")
                )
            }
            // hasAccelerometer is passed as enabled. A disabled switch still shows the stored
            // value, so a saved true stays visible but cannot be changed.
            GestureSwitch(R.string.gestures_shake_title, R.string.gestures_shake_desc, settings.shakeToSkipEnabled, "gesture_shake", onSetShakeToSkip, hasAccelerometer)
            // The sensitivity controls need both the shake setting on and an accelerometer. With
            // either one missing, the chips and their description are hidden.
            if (settings.shakeToSkipEnabled && hasAccelerometer) {
                Text(stringResource(R.string.gestures_shake_sensitivity_label), style = MaterialTheme.typography.labelMedium, color = coolMist)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One chip per ShakeSensitivity entry, in declaration order. The test tag is
                    // built from the entry's name in lower case.
                    ShakeSensitivity.entries.forEach { sensitivity ->
                        FilterChip(
                            selected = settings.shakeSensitivity == sensitivity,
                            onClick = { onSetShakeSensitivity(sensitivity) },
                            label = { Text(sensitivity.label) },
                            modifier = Modifier.testTag("gesture_shake_${sensitivity.name.lowercase()}")
                        )
                    }
                }
                // Explains the currently selected level, not the chip being hovered or pressed.
                Text(settings.shakeSensitivity.description, style = MaterialTheme.typography.bodySmall, color = coolMist)
            }
            // Same sensor gating as the shake switch, but with no extra controls underneath.
            GestureSwitch(R.string.gestures_flip_title, R.string.gestures_flip_desc, settings.flipToPauseEnabled, "gesture_flip", onSetFlipToPause, hasAccelerometer)
        }
    }
}

/**
 * Section heading. Its 8 dp top padding is added on top of the column's 10 dp spacing, which sets
 * the groups apart.
 */
@Composable
private fun GestureSection(title: Int) {
    Text(
        stringResource(title),
        style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold),
        color = luminousCyan,
        modifier = Modifier.padding(top = 8.dp)
    )
}

/**
 * enabled defaults to true; only the two motion gestures pass false, when there is no
 * accelerometer.
 */
@Composable
private fun GestureSwitch(title: Int, description: Int, checked: Boolean, tag: String, onChange: (Boolean) -> Unit, enabled: Boolean = true) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The weighted text column lets long descriptions wrap, while the switch keeps its size
        // and its 12 dp gap.
        Column(Modifier.weight(1f).padding(end = 12.dp)) {
            Text(stringResource(title), style = MaterialTheme.typography.titleSmall, color = iceWhite)
            Text(stringResource(description), style = MaterialTheme.typography.bodySmall, color = coolMist)
        }
        // No local state: onCheckedChange goes straight to the caller, so the switch moves only
        // once checked changes.
        Switch(
            checked = checked,
            onCheckedChange = onChange,
            enabled = enabled,
            modifier = Modifier.testTag(tag),
            colors = SwitchDefaults.colors(
                checkedThumbColor = midnightAbyss,
                checkedTrackColor = luminousCyan,
                uncheckedThumbColor = coolMist,
                uncheckedTrackColor = elevatedCobaltSurface
            )
        )
    }
}
