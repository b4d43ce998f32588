/*
 * Holds the fixed composable lambdas that the device connect sheet plugs into its lazy list items,
 * button rows and empty-state card, so each one is a single instance created once with the object.
 * None of them takes parameters or reads state of its own; they only read string resources, theme
 * typography and the imported theme colors when composed. The three section headers all go through
 * SectionLabel with an icon, a section title resource and an accent color. The Wi-Fi and app-peer
 * headers add a 4dp spacer above the label, and the Bluetooth header does not. The empty-peers
 * card nests noPeersCardContent as its Surface content, and that reference is read when the card
 * composes rather than when the object is built. Because of this, the declaration order of these
 * two properties does not matter.
 */
package com.example.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bluetooth
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.ui.theme.CoolMist
import com.example.ui.theme.IceWhite
import com.example.ui.theme.LuminousCyan
import com.example.ui.theme.MidnightAbyss
import com.example.ui.theme.MintPulse
import com.example.ui.theme.SkyGlow

/** Stateless composable content shared by the device connect sheet. */
object ComposableSingletonsDeviceConnectSheetKt {

    /** Header of the Bluetooth devices section. */
    internal val bluetoothSectionLabel: @Composable LazyItemScope.() -> Unit = {
        SectionLabel(
            Icons.Rounded.Bluetooth,
            stringResource(R.string.connect_section_bluetooth),
            SkyGlow
        )
    }

    /** Label of the pair button. */
    internal val pairButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "Parear",
            color = LuminousCyan,
            style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold)
        )
    }

    /** Header of the Wi-Fi cast section. */
    internal val wifiSectionLabel: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(4.dp))
        SectionLabel(
            Icons.Rounded.Wifi,
            stringResource(R.string.connect_section_wifi_cast),
            LuminousCyan
        )
    }

    /** Icon and label of the rescan button. */
    internal val rescanButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.Refresh, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text(stringResource(R.string.connect_rescan), color = SkyGlow)
    }

    /** Header of the app's own peers section. */
    internal val upMusicSectionLabel: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(4.dp))
        SectionLabel(
            Icons.Rounded.Devices,
            stringResource(R.string.connect_section_upmusic),
            MintPulse
        )
    }

    /** Title and tip shown inside the card when no peers were found. */
    internal val noPeersCardContent: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The title comes first in the Column and is drawn in IceWhite with labelLarge set to
            // SemiBold, so it reads as the heading of the card. The Column's spacedBy(4dp) puts
            // the gap between the title and the tip, so neither Text needs padding of its own.
            Text(
                stringResource(R.string.connect_no_peers),
                color = IceWhite,
                style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold)
            )
            // The tip uses the smaller bodySmall style in CoolMist, which sets it below the title.
            // It shares the Column's 14dp inner padding, which keeps both lines clear of the
            // card's rounded 14dp border drawn by noPeersCard.
            Text(
                stringResource(R.string.connect_no_peers_tip),
                color = CoolMist,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }

    /** Bordered card shown when no peers were found. */
    internal val noPeersCard: @Composable LazyItemScope.() -> Unit = {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, Color.White.copy(alpha = 0.06f), RoundedCornerShape(14.dp)),
            shape = RoundedCornerShape(14.dp),
            color = MidnightAbyss.copy(alpha = 0.5f),
            content = noPeersCardContent
        )
    }

    /** Icon and label of the disconnect-remote button. */
    internal val disconnectRemoteButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Rounded.Close,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = IceWhite
        )
        Spacer(Modifier.width(6.dp))
        Text(
            stringResource(R.string.connect_disconnect_remote),
            color = IceWhite,
            fontWeight = FontWeight.SemiBold
        )
    }
}
