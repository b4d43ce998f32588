/*
 * The share-card sheet, for a track (the player's share button and a track row's share action) and
 * for the listening recap (the two share buttons of the listener stats). It previews the card in
 * the picked ShareCardStyle; a target button loads the artwork, renders the full card, exports it
 * through the app's FileProvider and hands it to Instagram stories, WhatsApp or the system chooser.
 * How that ended goes out as a status message; the sheet closes unless it failed.
 */
package com.example.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.local.TrackEntity
import com.example.share.RecapCardRenderer
import com.example.share.ShareCardDispatcher
import com.example.share.ShareCardRenderer
import com.example.share.ShareCardStyle
import com.example.share.ShareDispatchResult
import com.example.share.ShareTarget
import com.example.ui.theme.coolMist
import com.example.ui.theme.electricAzure
import com.example.ui.theme.elevatedCobaltSurface
import com.example.ui.theme.iceWhite
import com.example.ui.viewmodel.ListenerStatsUiState
import kotlinx.coroutines.launch

/** The story card of one track; [activeRadioName] turns its badge into the live-radio one. */
@Composable
fun ShareCardSheet(
    track: TrackEntity,
    activeRadioName: String?,
    onDismiss: () -> Unit,
    onStatusMessage: (String) -> Unit,
) {
    // The payload is rebuilt only when the track or the radio name changes. Other recompositions
    // reuse it in the render, export and dispatch lambdas.
    val payload = remember(track, activeRadioName) { ShareCardRenderer.buildPayload(track, activeRadioName) }
    // The preview renders at the renderer's PREVIEW_WIDTH and PREVIEW_HEIGHT. The size of the
    // exported image is left to exportToShareUri.
    ShareCardSheetFrame(
        title = stringResource(R.string.share_sheet_title),
        artworkPath = payload.artworkPath,
        render = { context, style, artwork ->
            ShareCardRenderer.renderBitmap(context, payload, style, artwork, ShareCardRenderer.PREVIEW_WIDTH, ShareCardRenderer.PREVIEW_HEIGHT)
        },
        export = { context, style, artwork -> ShareCardRenderer.exportToShareUri(context, payload, style, artwork) },
        dispatch = { context, uri, target -> ShareCardDispatcher.share(context, uri, payload, target) },
        onDismiss = onDismiss,
        onStatusMessage = onStatusMessage
    )
}

/** The listening recap of [stats]: its top artist, genre and most played tracks. */
@Composable
fun ShareCardSheet(
    stats: ListenerStatsUiState,
    listenerName: String,
    onDismiss: () -> Unit,
    onStatusMessage: (String) -> Unit,
) {
    // Only the first top artist and the first top genre go into the recap, and each is null when
    // its list is empty. The most played tracks are passed as a whole list.
    val payload = remember(stats, listenerName) {
        RecapCardRenderer.buildPayload(
            listenerName = listenerName,
            totalListeningSeconds = stats.totalListeningSeconds,
            totalPlays = stats.totalPlays,
            activeDaysStreak = stats.activeDaysStreak,
            topArtist = stats.topArtists.firstOrNull(),
            topGenre = stats.topGenres.firstOrNull()?.genre,
            mostPlayedTracks = stats.mostPlayedTracks
        )
    }
    // The recap's artwork is the top artist's artwork path. The frame loads it through
    // ShareCardRenderer's loader, just as it does for a track.
    ShareCardSheetFrame(
        title = stringResource(R.string.stats_share_sheet_title),
        artworkPath = payload.topArtistArtworkPath,
        render = { context, style, artwork ->
            RecapCardRenderer.renderBitmap(context, payload, style, artwork, RecapCardRenderer.PREVIEW_WIDTH, RecapCardRenderer.PREVIEW_HEIGHT)
        },
        export = { context, style, artwork -> RecapCardRenderer.exportToShareUri(context, payload, style, artwork) },
        dispatch = { context, uri, target -> ShareCardDispatcher.shareRecap(context, uri, payload, target) },
        onDismiss = onDismiss,
        onStatusMessage = onStatusMessage
    )
}

/** The status line for a share: none when the chosen app opened. */
internal fun shareResultMessage(result: ShareDispatchResult): String? = when (result) {
    // Launched yields no message, and the sheet closes.
    ShareDispatchResult.Launched -> null
    // A missing target app still counts as done: this message is shown and the sheet closes,
    // because it is not an Error.
    ShareDispatchResult.FallbackToChooser -> "App não encontrado. Escolha onde compartilhar o card."
    is ShareDispatchResult.Error -> result.message
}

/**
 * Both overloads use this frame. It owns the chosen style, the preview bitmap and the busy flag.
 * The caller supplies the payload-specific render, export and dispatch functions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ShareCardSheetFrame(
    title: String,
    artworkPath: String?,
    render: suspend (Context, ShareCardStyle, Bitmap?) -> Bitmap,
    export: suspend (Context, ShareCardStyle, Bitmap?) -> Uri,
    dispatch: (Context, Uri, ShareTarget) -> ShareDispatchResult,
    onDismiss: () -> Unit,
    onStatusMessage: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The style survives recreation and starts at SAPPHIRE. The preview and the busy flag use
    // plain remember, so after recreation the effect below draws the preview again.
    var style by rememberSaveable { mutableStateOf(ShareCardStyle.SAPPHIRE) }
    var preview by remember { mutableStateOf<Bitmap?>(null) }
    var isGenerating by remember { mutableStateOf(false) }

    // The effect restarts, cancelling any render in progress, whenever the style, the artwork path
    // or the render function changes. The artwork is loaded again on every restart.
    LaunchedEffect(style, artworkPath, render) {
        preview = render(context, style, ShareCardRenderer.loadArtworkBitmap(context, artworkPath))
    }

    // isGenerating is set before the coroutine starts, so every target button turns disabled at
    // once and a second tap cannot start another export. The coroutine belongs to this
    // composition, and it is cancelled if the sheet leaves it.
    val share: (ShareTarget) -> Unit = { target ->
        isGenerating = true
        scope.launch {
            // Artwork loading, export and dispatch all run inside runCatching. Any throwable from
            // them becomes an Error with a fixed message.
            val result = runCatching {
                val uri = export(context, style, ShareCardRenderer.loadArtworkBitmap(context, artworkPath))
                dispatch(context, uri, target)
            }.getOrElse { ShareDispatchResult.Error("Não foi possível gerar o card.") }
            // The busy flag is cleared before the message goes out and before the sheet may close.
            isGenerating = false
            shareResultMessage(result)?.let(onStatusMessage)
            // The sheet closes after Launched or FallbackToChooser. After an Error it stays open,
            // so another target can be tried with the same style.
            if (result !is ShareDispatchResult.Error) onDismiss()
        }
    }

    // skipPartiallyExpanded opens the sheet fully, so the preview and the buttons show without an
    // extra drag.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = elevatedCobaltSurface
    ) {
        // Vertical scrolling keeps the buttons reachable on screens shorter than the preview plus
        // the controls.
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(title, color = iceWhite, style = MaterialTheme.typography.titleLarge)
            Text(stringResource(R.string.share_sheet_subtitle), color = coolMist, style = MaterialTheme.typography.bodyMedium)
            // Until the first render finishes, nothing is drawn in the preview's place.
            preview?.let {
                // The preview is 280dp tall at a 9:16 ratio, which makes it 280 × 9 / 16 = 157.5dp
                // wide.
                Image(
                    bitmap = it.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.height(280.dp).aspectRatio(9f / 16f).testTag("share_preview")
                )
            }
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // There is one chip for each ShareCardStyle entry, in declaration order. A tap
                // only changes the style, and the effect above then draws a new preview.
                ShareCardStyle.entries.forEach { option ->
                    FilterChip(
                        selected = option == style,
                        onClick = { style = option },
                        label = { Text(option.label) },
                        modifier = Modifier.testTag("share_style_${option.id}")
                    )
                }
            }
            // This line stays visible from the tap until the result comes back.
            if (isGenerating) {
                Text(stringResource(R.string.share_generating), color = coolMist, style = MaterialTheme.typography.bodySmall)
            }
            // The three targets always appear in this fixed order, each with its label resource.
            // All of them share the same busy flag.
            listOf(
                ShareTarget.INSTAGRAM_STORIES to R.string.share_instagram_stories,
                ShareTarget.WHATSAPP to R.string.share_whatsapp_status,
                ShareTarget.SYSTEM_CHOOSER to R.string.share_more_apps
            ).forEach { (target, label) ->
                Button(
                    onClick = { share(target) },
                    enabled = !isGenerating,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = electricAzure, contentColor = iceWhite)
                ) { Text(stringResource(label)) }
            }
        }
    }
}
