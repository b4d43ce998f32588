/*
 * The sheet that picks where the music plays. Opening it starts the discovery of outputs. On top,
 * the current output with its volume and, in a remote session, the way back to the phone; then
 * three sections: the phone's own outputs (speaker, Bluetooth, wired, car) with the Bluetooth
 * switcher and pairing, the TVs and speakers on the Wi-Fi (Cast and DLNA) and the other phones
 * with Up Music Connect in receiver mode; last the receiver mode switch of this phone. A row
 * chooses its device. Section headers, button bodies and the no-peers card are the
 * ComposableSingletonsDeviceConnectSheetKt ones; each section's rows go through its Items…Lambda
 * files (key, content type, row).
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Cast
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.Headphones
import androidx.compose.material.icons.rounded.Headset
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.Speaker
import androidx.compose.material.icons.rounded.Tv
import androidx.compose.material.icons.rounded.Usb
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.playback.cast.CastPlaybackUiState
import com.example.playback.cast.OutputDeviceItem
import com.example.playback.cast.OutputTransportKind
import com.example.ui.components.ComposableSingletonsDeviceConnectSheetKt as Labels
import com.example.ui.theme.CoolMist
import com.example.ui.theme.CoralAlert
import com.example.ui.theme.DeepNavySurface
import com.example.ui.theme.ElevatedCobaltSurface
import com.example.ui.theme.IceWhite
import com.example.ui.theme.LuminousCyan
import com.example.ui.theme.MintPulse
import com.example.ui.theme.SkyGlow

/**
 * Draws a full-height modal bottom sheet from a CastPlaybackUiState and turns each tap, drag and
 * switch into one of the callbacks. The only state it holds of its own is the slider value in
 * CurrentOutputCard. onStartDiscovery runs when the sheet enters composition, and the header's
 * rescan button calls onRescan. A single LazyColumn lays out fixed items with string keys and
 * three device lists: local outputs, Wi-Fi cast devices and peers. Each list is keyed through the
 * shared deviceKey and drawn by its own content class, which receives onSelectDevice. The Wi-Fi
 * and peer sections put an empty-state item in place of their list when it is empty.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceConnectSheet(
    state: CastPlaybackUiState,
    onStartDiscovery: () -> Unit,
    onRescan: () -> Unit,
    onSelectDevice: (OutputDeviceItem) -> Unit,
    onDisconnectRemote: () -> Unit,
    onVolumeChange: (Float) -> Unit,
    onReceiverModeChange: (Boolean) -> Unit,
    onOpenBluetoothPairing: () -> Unit,
    onOpenBluetoothSwitcher: () -> Unit,
    onDismiss: () -> Unit
) {
    // Keyed on Unit, this runs once each time the sheet enters composition. Recompositions from
    // new scan results do not start discovery again.
    LaunchedEffect(Unit) { onStartDiscovery() }
    // Assumes each list element is an OutputDeviceItem and uses its id as the lazy key; any other
    // type fails the cast.
    val deviceKey: (Any?) -> Any = { (it as OutputDeviceItem).id }
    // skipPartiallyExpanded opens the sheet fully expanded, with no half-height stop. A swipe down
    // or a tap outside goes to onDismiss.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = ElevatedCobaltSurface,
        contentColor = IceWhite,
        modifier = Modifier.testTag("device_connect_sheet")
    ) {
        // Keys in one LazyColumn must all differ, fixed string keys and device keys alike. If the
        // device keys are the ids, a device must not appear in two of the lists.
        LazyColumn(
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item(key = "header") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            stringResource(R.string.connect_sheet_title),
                            color = IceWhite,
                            style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)
                        )
                        Text(stringResource(R.string.connect_sheet_subtitle), color = CoolMist, style = MaterialTheme.typography.bodySmall)
                    }
                    // The button's content is a shared Labels lambda; the click asks for a new
                    // scan through onRescan.
                    TextButton(onClick = onRescan, modifier = Modifier.testTag("connect_rescan"), content = Labels.rescanButtonContent)
                }
                // The spinner row lives inside the header item, so it appears and disappears
                // without adding or removing a keyed item.
                if (state.isScanning) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(14.dp), color = LuminousCyan, strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                        Text(stringResource(R.string.connect_scanning_devices), color = CoolMist, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            item(key = "current_output") {
                // Gets the whole state and the two calls it can make: a volume once a drag ends,
                // and disconnect.
                CurrentOutputCard(state, onVolumeChange, onDisconnectRemote)
            }

            // The section label is a keyed item whose content is a ready-made Labels lambda.
            item(key = "section_bluetooth", content = Labels.bluetoothSectionLabel)
            // Read once into a local, so count, key, content type and row all index the same list.
            val localOutputs = state.localOutputs
            // count sets the indexes, and the key and content type objects, built from the same
            // list, are passed as function references through ::invoke.
            items(
                count = localOutputs.size,
                key = LocalOutputKeyLambda(deviceKey, localOutputs)::invoke,
                contentType = LocalOutputContentTypeLambda(LocalOutputNullContentType::invoke, localOutputs)::invoke
            ) { index -> LocalOutputItemContent(localOutputs, onSelectDevice)(this, index) }
            // Shown whatever the number of local outputs. One button opens the Bluetooth switcher
            // and the other opens pairing.
            item(key = "bluetooth_actions") {
                Column {
                    Text(stringResource(R.string.connect_switch_bluetooth_hint), color = CoolMist, style = MaterialTheme.typography.bodySmall)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TextButton(onClick = onOpenBluetoothSwitcher) {
                            Text(stringResource(R.string.connect_switch_bluetooth_cta), color = SkyGlow)
                        }
                        TextButton(onClick = onOpenBluetoothPairing, content = Labels.pairButtonContent)
                    }
                }
            }

            item(key = "section_wifi", content = Labels.wifiSectionLabel)
            val wifiDevices = state.wifiCastDevices
            // With no Wi-Fi devices, a hint item stands in, and the items call below then adds
            // nothing because its count is 0.
            if (wifiDevices.isEmpty()) {
                item(key = "no_wifi_devices") {
                    Column(Modifier.padding(vertical = 4.dp)) {
                        Text(stringResource(R.string.connect_no_wifi_devices), color = IceWhite, style = MaterialTheme.typography.labelLarge)
                        Text(stringResource(R.string.connect_no_wifi_devices_tip), color = CoolMist, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            items(
                count = wifiDevices.size,
                key = WifiDeviceKeyLambda(deviceKey, wifiDevices)::invoke,
                contentType = WifiDeviceContentTypeLambda(WifiDeviceNullContentType::invoke, wifiDevices)::invoke
            ) { index -> WifiDeviceItemContent(wifiDevices, onSelectDevice)(this, index) }

            item(key = "section_upmusic", content = Labels.upMusicSectionLabel)
            val peers = state.upMusicConnectDevices
            // When peers is empty, the Labels card is the only row of this section.
            if (peers.isEmpty()) {
                item(key = "no_peers", content = Labels.noPeersCard)
            }
            items(
                count = peers.size,
                key = PeerKeyLambda(deviceKey, peers)::invoke,
                contentType = PeerContentTypeLambda(PeerNullContentType::invoke, peers)::invoke
            ) { index -> PeerItemContent(peers, onSelectDevice)(this, index) }

            // Placed last, after all three device lists.
            item(key = "receiver_mode") {
                ReceiverModeRow(state, onReceiverModeChange)
            }
        }
    }
}

/** The output playing now: its name, the volume when it can be set, and Disconnect in a remote session. */
@Composable
private fun CurrentOutputCard(
    state: CastPlaybackUiState,
    onVolumeChange: (Float) -> Unit,
    onDisconnectRemote: () -> Unit
) {
    // The slider follows the finger; the output gets the value once the drag ends.
    var volume by remember(state.volume) { mutableFloatStateOf(state.volume) }
    // The card fills the width on the deeper navy surface, with its rows 6 dp apart.
    Column(
        Modifier
            .fillMaxWidth()
            .background(DeepNavySurface, RoundedCornerShape(16.dp))
            .padding(16.dp)
            .testTag("connect_current_output"),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon follows the active output's kind through outputIcon.
            Icon(outputIcon(state.activeOutputKind), contentDescription = null, tint = LuminousCyan)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(state.activeOutputName, color = IceWhite, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // While connecting, the connecting text replaces the output's subtitle.
                Text(
                    if (state.isConnecting) stringResource(R.string.connect_connecting) else state.activeOutputSubtitle,
                    color = CoolMist,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // The label and slider appear only when the output can take a volume. The Slider's default
        // range is 0 to 1, so any value it reports lies in that range.
        if (state.canAdjustVolume) {
            Text(stringResource(R.string.connect_volume_label), color = CoolMist, style = MaterialTheme.typography.labelMedium)
            // Dragging from 0.4 to 0.7 sends nothing until release, then calls
            // onVolumeChange(0.7). A new state.volume replaces the local value, because it keys
            // the remember.
            Slider(
                value = volume,
                onValueChange = { volume = it },
                onValueChangeFinished = { onVolumeChange(volume) },
                colors = SliderDefaults.colors(thumbColor = LuminousCyan, activeTrackColor = LuminousCyan),
                modifier = Modifier.testTag("connect_volume")
            )
        }
        // Shown only in a remote session, full width on a coral container; its label is a Labels
        // lambda.
        if (state.isRemoteSession) {
            Button(
                onClick = onDisconnectRemote,
                colors = ButtonDefaults.buttonColors(containerColor = CoralAlert.copy(alpha = 0.85f)),
                modifier = Modifier.fillMaxWidth().testTag("connect_disconnect"),
                content = Labels.disconnectRemoteButtonContent
            )
        }
    }
}

/** This phone as a receiver: the switch, and who controls it while a controller is connected. */
@Composable
private fun ReceiverModeRow(state: CastPlaybackUiState, onReceiverModeChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(top = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.connect_receiver_toggle_title), color = IceWhite, fontWeight = FontWeight.SemiBold)
                // The active badge follows receiverModeEnabled, the same value the switch shows.
                if (state.receiverModeEnabled) {
                    Spacer(Modifier.width(8.dp))
                    Text(
                        stringResource(R.string.connect_receiver_active_badge),
                        color = MintPulse,
                        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
                    )
                }
            }
            Text(stringResource(R.string.connect_receiver_toggle_desc), color = CoolMist, style = MaterialTheme.typography.bodySmall)
            // Shown only while a controller label is present; the label fills the placeholder of
            // connect_controlled_by.
            state.connectedControllerLabel?.let {
                Text(stringResource(R.string.connect_controlled_by, it), color = SkyGlow, style = MaterialTheme.typography.bodySmall)
            }
        }
        // The switch shows state.receiverModeEnabled and passes the requested value to
        // onReceiverModeChange, so it moves only once the state comes back changed.
        Switch(
            checked = state.receiverModeEnabled,
            onCheckedChange = onReceiverModeChange,
            colors = SwitchDefaults.colors(checkedTrackColor = LuminousCyan),
            modifier = Modifier.testTag("connect_receiver_switch")
        )
    }
}

/** One output: its icon by kind, name and subtitle, and a badge while it plays or connects. */
@Composable
fun OutputDeviceRow(device: OutputDeviceItem, onClick: () -> Unit) {
    // The whole row is the click target. An inactive row gets the navy surface at 40% alpha, and
    // the test tag carries the id, e.g. output_device_abc for id abc.
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (device.isActive) DeepNavySurface else DeepNavySurface.copy(alpha = 0.4f), RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp)
            .testTag("output_device_${device.id}"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Active devices get a cyan icon, others a muted one.
        Icon(outputIcon(device.kind), contentDescription = null, tint = if (device.isActive) LuminousCyan else CoolMist)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(device.name, color = IceWhite, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A blank subtitle, including one of only spaces, hides the second line.
            if (device.subtitle.isNotBlank()) {
                Text(device.subtitle, color = CoolMist, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        when {
            // Connecting is checked first, so a device that is both connecting and active shows
            // only the connecting badge; a device that is neither shows no badge.
            device.isConnecting -> Text(stringResource(R.string.connect_connecting), color = SkyGlow, style = MaterialTheme.typography.labelSmall)
            device.isActive -> Text(
                stringResource(R.string.connect_active_device_badge),
                color = MintPulse,
                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
            )
        }
    }
}

/**
 * A when over OutputTransportKind with no else branch: a new kind will not compile until it gets
 * an icon here.
 */
private fun outputIcon(kind: OutputTransportKind) = when (kind) {
    OutputTransportKind.PHONE_SPEAKER -> Icons.Rounded.PhoneAndroid
    OutputTransportKind.BLUETOOTH_SPEAKER -> Icons.Rounded.Speaker
    OutputTransportKind.BLUETOOTH_HEADPHONES -> Icons.Rounded.Headphones
    OutputTransportKind.CAR_AUDIO -> Icons.Rounded.DirectionsCar
    OutputTransportKind.WIRED_AUDIO -> Icons.Rounded.Headset
    OutputTransportKind.USB_AUDIO -> Icons.Rounded.Usb
    OutputTransportKind.GOOGLE_CAST -> Icons.Rounded.Cast
    OutputTransportKind.DLNA_RENDERER -> Icons.Rounded.Tv
    OutputTransportKind.UPMUSIC_CONNECT -> Icons.Rounded.Devices
}
