/*
 * The playlist overlays the root shows: the dialog that names a new playlist, the sheet that adds
 * one track to a chosen playlist, and a playlist's own actions (rename or delete it, remove a track). Both keep only their own field and open
 * state; the result goes out through the callbacks.
 */
package com.example.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.local.PlaylistWithTracks
import com.example.data.local.TrackEntity
import com.example.ui.theme.coolMist
import com.example.ui.theme.elevatedCobaltSurface
import com.example.ui.theme.iceWhite
import com.example.ui.theme.luminousCyan

/**
 * Asks for a name and an optional description. Create is enabled once the name is not blank and
 * hands both over trimmed; the caller closes the dialog.
 */
@Composable
fun CreatePlaylistDialog(
    onDismiss: () -> Unit,
    onCreate: (String, String) -> Unit,
) {
    // rememberSaveable keeps the typed name across activity recreation while the dialog stays
    // composed. Each time the dialog enters composition again, both fields start empty.
    var name by rememberSaveable { mutableStateOf("") }
    var description by rememberSaveable { mutableStateOf("") }
    // Back and outside taps only call onDismiss. The dialog stays on screen until the caller stops
    // composing it, and the same is true after Create.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.dialog_create_playlist_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The name field is single-line because it feeds the blank check on the Create
                // button. For example, "   " leaves Create disabled, while " Mix " is handed over
                // as "Mix".
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text(stringResource(R.string.dialog_playlist_name_label)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("create_playlist_name")
                )
                // The description has no singleLine flag and no length limit. It may stay empty,
                // in which case onCreate receives "" as the second argument.
                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it },
                    label = { Text(stringResource(R.string.dialog_playlist_desc_label)) },
                    modifier = Modifier.fillMaxWidth().testTag("create_playlist_desc")
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onCreate(name.trim(), description.trim()) },
                enabled = name.isNotBlank()
            ) { Text(stringResource(R.string.action_create), color = luminousCyan) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel), color = coolMist) }
        },
        containerColor = elevatedCobaltSurface,
        titleContentColor = iceWhite,
        textContentColor = coolMist
    )
}

/**
 * A playlist's actions: Save renames it to the typed name (enabled once not blank), Delete deletes
 * it. The caller closes the dialog.
 */
@Composable
fun PlaylistActionsDialog(
    name: String,
    onDismiss: () -> Unit,
    onRename: (String) -> Unit,
    onDelete: () -> Unit,
) {
    // The field is seeded from name only on its first composition. If the caller passes a
    // different name while this dialog stays composed, the field keeps its earlier text.
    var newName by rememberSaveable { mutableStateOf(name) }
    // The title always shows the name passed in, not the edited one. As with the other dialogs,
    // onDismiss only reports back and outside taps.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(name) },
        text = {
            OutlinedTextField(
                value = newName,
                onValueChange = { newName = it },
                label = { Text(stringResource(R.string.dialog_playlist_name_label)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("playlist_rename_name")
            )
        },
        confirmButton = {
            TextButton(onClick = { onRename(newName.trim()) }, enabled = newName.isNotBlank()) {
                Text("Salvar", color = luminousCyan)
            }
        },
        dismissButton = {
            TextButton(onClick = onDelete) { Text(stringResource(R.string.action_delete), color = coolMist) }
        },
        containerColor = elevatedCobaltSurface,
        titleContentColor = iceWhite,
        textContentColor = coolMist
    )
}

/** Asks before one track leaves a playlist; the caller removes it and closes the dialog. */
@Composable
fun RemoveFromPlaylistDialog(
    track: TrackEntity,
    onDismiss: () -> Unit,
    onRemove: () -> Unit,
) {
    // This dialog has no state of its own. The title and the confirm button share the same string
    // resource, and the body shows the track title as formatDisplayTitle renders it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.action_remove_track)) },
        text = { Text(formatDisplayTitle(track.title)) },
        confirmButton = {
            TextButton(onClick = onRemove) { Text(stringResource(R.string.action_remove_track), color = luminousCyan) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel), color = coolMist) }
        },
        containerColor = elevatedCobaltSurface,
        titleContentColor = iceWhite,
        textContentColor = coolMist
    )
}

/**
 * Lists the playlists for one track. A tap hands the playlist's id and name over (the caller adds
 * the track and closes the sheet); the last row asks for a new playlist instead.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddToPlaylistSheet(
    track: TrackEntity,
    playlists: List<PlaylistWithTracks>,
    onDismiss: () -> Unit,
    onSelectPlaylist: (Long, String) -> Unit,
    onCreatePlaylist: () -> Unit,
) {
    // The sheet uses the default sheet state, so it may open half expanded. The share sheet, by
    // contrast, skips that stage. Swiping the sheet away or tapping outside it calls onDismiss.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = elevatedCobaltSurface) {
        // The 24dp bottom padding keeps the last row clear of the sheet's lower edge.
        Column(modifier = Modifier.padding(bottom = 24.dp)) {
            // The header's 20dp horizontal padding lines up with the rows, whose content is inset
            // 12dp + 8dp by SheetRow.
            Text(
                text = stringResource(R.string.action_add_to_playlist),
                modifier = Modifier.padding(horizontal = 20.dp),
                color = iceWhite,
                style = MaterialTheme.typography.titleLarge
            )
            // A long track title is cut to one line with an ellipsis, so the list below keeps its
            // position.
            Text(
                text = formatDisplayTitle(track.title),
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
                color = coolMist,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The list holds the playlist rows followed by exactly one trailing row. With an empty
            // playlists list, only the new-playlist row appears.
            LazyColumn {
                // Rows are keyed by playlist id, so a row's state follows its playlist when the
                // list reorders. Lazy list keys must be unique, so the same id twice in playlists
                // fails at runtime. The subtitle is the track count, for example 12 tracks gives
                // "12 músicas".
                items(count = playlists.size, key = { playlists[it].playlist.id }) { index ->
                    val pwt = playlists[index]
                    SheetRow(
                        icon = { Icon(Icons.AutoMirrored.Rounded.QueueMusic, contentDescription = null, tint = luminousCyan) },
                        title = pwt.playlist.name,
                        subtitle = "${pwt.tracks.size} músicas",
                        onClick = { onSelectPlaylist(pwt.playlist.id, pwt.playlist.name) },
                        modifier = Modifier.testTag("add_to_playlist_${pwt.playlist.id}")
                    )
                }
                // This row has no key and always comes last, after every playlist row.
                item {
                    // This row does not add the track itself; it only calls onCreatePlaylist. What
                    // follows after that is up to the caller.
                    SheetRow(
                        icon = { Icon(Icons.Rounded.Add, contentDescription = null, tint = luminousCyan) },
                        title = stringResource(R.string.library_new_playlist),
                        subtitle = null,
                        onClick = onCreatePlaylist,
                        modifier = Modifier.testTag("add_to_playlist_new")
                    )
                }
            }
        }
    }
}

/**
 * This is one tappable row of the add-to-playlist sheet: an icon, a title and an optional
 * subtitle.
 */
@Composable
private fun SheetRow(
    icon: @Composable () -> Unit,
    title: String,
    subtitle: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Modifier order matters here. The outer 12dp padding insets the row, clip rounds it, and
    // clickable then ripples only inside the rounded shape. The inner padding sits inside the tap
    // area, so the whole padded row reacts to touch. The caller's modifier, carrying the test tag,
    // wraps it all.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        icon()
        // The 14dp gap separates the icon from the text column.
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text column all the width left after the icon and the gap.
        Column(Modifier.weight(1f)) {
            Text(title, color = iceWhite, style = MaterialTheme.typography.titleSmall)
            // A null subtitle, as on the new-playlist row, leaves only the title line, so that row
            // is shorter.
            if (subtitle != null) {
                Text(subtitle, color = coolMist, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
