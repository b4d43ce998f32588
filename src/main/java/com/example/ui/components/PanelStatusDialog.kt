/*
 * The panel's word on this version after a catalog sync: a required update (update or retry,
 * nothing else closes it), maintenance (retry), or an optional update (update or later) until the
 * client puts that version aside. The button bodies are the ones in MainActivity.kt; the version
 * of this build is read from the package.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.DialogProperties
import com.example.R
import com.example.buttonLaterContent
import com.example.buttonOptionalUpdateContent
import com.example.buttonRetryContent
import com.example.buttonUpdateContent
import com.example.data.panel.PanelSyncUiState
import com.example.ui.theme.CoolMist
import com.example.ui.theme.ElevatedCobaltSurface
import com.example.ui.theme.IceWhite

/**
 * Shows at most one panel dialog, checked in this order: a forced update, then maintenance, then
 * an optional update; when none applies, nothing is drawn. Each branch goes through PanelDialog,
 * which gets a test tag, a message with a string-resource fallback, an optional version line and
 * the two button slots. The forced and maintenance dialogs pass no dismiss request, so the back
 * button and taps outside leave them open, while the optional dialog passes onLater. The optional
 * prompt stays hidden while dismissedOptionalUpdateKey equals the key built from currentVersion or
 * updateUrl.
 */
@Composable
fun PanelStatusDialog(
    panelState: PanelSyncUiState,
    dismissedOptionalUpdateKey: String?,
    onUpdate: (String) -> Unit,
    onRetry: () -> Unit,
    onLater: () -> Unit
) {
    val context = LocalContext.current
    // A null versionName becomes an empty string, so the version line still renders, only without
    // the installed version.
    val installedVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
    // Held in a local val so the null checks in the optional branch condition and in the forced
    // confirm slot smart-cast it, letting onUpdate receive a String.
    val updateUrl = panelState.updateUrl
    // The same key the view model records when the optional prompt is put aside.
    val optionalKey = panelState.currentVersion?.takeIf { it.isNotBlank() } ?: updateUrl?.takeIf { it.isNotBlank() } ?: "dismissed"
    // There is no else branch and the first true condition wins, so a state with both forceUpdate
    // and maintenanceMode set shows only the forced dialog.
    when {
        // The update button is drawn only when updateUrl is non-null; without it, retry is the
        // only button.
        panelState.forceUpdate -> PanelDialog(
            tag = "panel_force_update_dialog",
            title = stringResource(R.string.panel_update_title),
            message = panelState.updateMessage ?: stringResource(R.string.panel_update_default),
            versions = panelState.currentVersion?.let { stringResource(R.string.panel_update_version_transition, installedVersion, it) },
            onDismissRequest = null,
            confirm = { if (updateUrl != null) Button(onClick = { onUpdate(updateUrl) }, content = buttonUpdateContent) },
            dismiss = { TextButton(onClick = onRetry, content = buttonRetryContent) }
        )
        panelState.maintenanceMode -> PanelDialog(
            tag = "panel_maintenance_dialog",
            title = stringResource(R.string.panel_maintenance_title),
            message = panelState.maintenanceMessage ?: stringResource(R.string.panel_maintenance_default),
            versions = null,
            onDismissRequest = null,
            confirm = { Button(onClick = onRetry, content = buttonRetryContent) },
            dismiss = {}
        )
        // With currentVersion "2.1" and a recorded key of "2.0", the keys differ and the prompt
        // shows again. The update button calls onLater before onUpdate, so the prompt is put aside
        // as well as the link opened.
        panelState.isUpdateAvailable && updateUrl != null && dismissedOptionalUpdateKey != optionalKey -> PanelDialog(
            tag = "panel_optional_update_dialog",
            title = stringResource(R.string.panel_optional_update_title),
            message = panelState.updateMessage ?: stringResource(R.string.panel_optional_update_default),
            versions = panelState.currentVersion?.let { stringResource(R.string.panel_update_version_transition, installedVersion, it) },
            onDismissRequest = onLater,
            confirm = {
                Button(onClick = { onLater(); onUpdate(updateUrl) }, content = buttonOptionalUpdateContent)
            },
            dismiss = { TextButton(onClick = onLater, content = buttonLaterContent) }
        )
    }
}

@Composable
private fun PanelDialog(
    tag: String,
    title: String,
    message: String,
    versions: String?,
    onDismissRequest: (() -> Unit)?,
    confirm: @Composable () -> Unit,
    dismiss: @Composable () -> Unit
) {
    // A null onDismissRequest makes the request lambda a no-op and turns off back-press dismissal;
    // taps outside never dismiss, whatever the caller passes.
    AlertDialog(
        onDismissRequest = { onDismissRequest?.invoke() },
        confirmButton = confirm,
        dismissButton = dismiss,
        title = { Text(title) },
        text = {
            Column {
                Text(message)
                // The version line appears under the message only when versions is non-null.
                versions?.let { Text(it, color = CoolMist) }
            }
        },
        containerColor = ElevatedCobaltSurface,
        titleContentColor = IceWhite,
        textContentColor = IceWhite,
        properties = DialogProperties(dismissOnBackPress = onDismissRequest != null, dismissOnClickOutside = false),
        modifier = Modifier.testTag(tag)
    )
}
