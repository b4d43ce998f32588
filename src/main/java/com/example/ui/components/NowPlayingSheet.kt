/*
 * The now-playing sheet, drawn over the whole app while it is open: the cover with its gestures
 * (swipe to skip, double taps to seek or like, a vertical drag on the right half for the volume,
 * a drag down to close) and their HUD, the title and artist, the seek bar, the transport, shuffle,
 * repeat, speed and the sleep timer, the track's favourite, download, playlist and share actions,
 * and the buttons for the equalizer, the output devices, car mode and the queue. A live radio
 * shows its station, what is on air and whether it is reconnecting instead of the seek bar and the
 * track actions. The sheet keeps only its own view state; every action goes to a callback, whose
 * order follows the root's 6_x lambda files.
 */
package com.example.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.PlaylistAdd
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.DownloadDone
import androidx.compose.material.icons.rounded.Equalizer
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.RepeatOne
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import com.example.R
import com.example.data.local.TrackEntity
import com.example.playback.GestureSettingsUiState
import com.example.playback.PlaybackProgressState
import com.example.playback.PlaybackUiState
import com.example.ui.theme.coolMist
import com.example.ui.theme.CoralAlert
import com.example.ui.theme.deepNavySurface
import com.example.ui.theme.elevatedCobaltSurface
import com.example.ui.theme.iceWhite
import com.example.ui.theme.luminousCyan
import com.example.ui.theme.midnightAbyss
import com.example.ui.theme.skyGlow
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * Draws nothing unless there is a current track. Three pieces of view state are its own: showQueue
 * switches the middle area between the queue list and the cover, two drag offsets added together
 * move the whole sheet, and the HUD and volume-badge states are shared with the cover gesture
 * helpers. Every branch between radio and track layout is decided by whether activeLiveRadio is
 * non-null. Progress reaches the long-lived tap-gesture block through rememberUpdatedState, so
 * seeks use the latest position without restarting gesture detection. PlaybackSpeeds lists the
 * speed menu's choices in menu order.
 */
private val PlaybackSpeeds = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
/**
 * Each entry becomes one sleep-menu item and is passed as minutes to onSetSleepTimer; the separate
 * off item passes null.
 */
private val SleepTimerMinutes = listOf(15, 30, 45, 60)

@Composable
fun NowPlayingSheet(
    playbackState: PlaybackUiState,
    progress: PlaybackProgressState,
    gestureSettings: GestureSettingsUiState,
    isDownloaded: Boolean,
    downloadProgress: Float?,
    onDismiss: () -> Unit,
    onTogglePlayPause: () -> Unit,
    onSkipNext: () -> Unit,
    onSkipPrevious: () -> Unit,
    onSeekTo: (Long) -> Unit,
    onToggleShuffle: () -> Unit,
    onCycleRepeatMode: () -> Unit,
    onSetPlaybackSpeed: (Float) -> Unit,
    onSetSleepTimer: (Int?) -> Unit,
    onToggleFavorite: (TrackEntity) -> Unit,
    liveRadioLiked: Boolean,
    onToggleLiveRadioLike: (String) -> Unit,
    onAddToPlaylist: (TrackEntity) -> Unit,
    onDownload: (TrackEntity) -> Unit,
    onCancelDownload: (TrackEntity) -> Unit,
    onRemoveDownload: (TrackEntity) -> Unit,
    onShare: (TrackEntity) -> Unit,
    onOpenArtist: (String) -> Unit,
    onOpenEqualizer: () -> Unit,
    onOpenDevices: () -> Unit,
    onOpenCarMode: () -> Unit,
    onSkipToQueueIndex: (Int) -> Unit,
    onBeginVolumeDrag: () -> Unit,
    onAdjustVolume: (Float) -> Int
) {
    // With no current track the composable returns before drawing anything, so the sheet vanishes
    // rather than showing empty fields.
    val track = playbackState.currentTrack ?: return
    // live, the radio object, drives the layout and labels. isLive is a separate flag that is
    // passed only to the tap-gesture detector.
    val live = playbackState.activeLiveRadio
    val isLive = playbackState.isLiveStream
    val haptic = LocalHapticFeedback.current
    // Remembered per composition: closing and reopening the sheet starts again on the cover, not
    // the queue.
    var showQueue by remember { mutableStateOf(false) }
    // Pixel offsets written by the drag helpers: the header drag sets sheetDismissOffsetY and the
    // cover drag sets coverDismissDragY and coverDragOffsetX.
    val sheetDismissOffsetY = remember { mutableFloatStateOf(0f) }
    val coverDismissDragY = remember { mutableFloatStateOf(0f) }
    val coverDragOffsetX = remember { mutableFloatStateOf(0f) }
    // The counter and feedback are shared by both cover gesture blocks, so every HUD message on
    // the cover gets an id from the same sequence.
    val hudCounter = remember { mutableLongStateOf(0L) }
    val hudFeedback = remember { mutableStateOf<GestureHudFeedback?>(null) }
    // Written by the cover gesture helper. Each new token value restarts the hide timer below, and
    // the percent is what the badge shows.
    val volumeHudHideToken = remember { mutableLongStateOf(0L) }
    val volumeHudPercent = remember { mutableIntStateOf(0) }
    val volumeHudVisible = remember { mutableStateOf(false) }
    // The pointerInput block for taps is not keyed on progress, so it reads the position through
    // this State instead of the value it captured when it started.
    val currentProgress = rememberUpdatedState(progress)

    // Back closes the queue first and only closes the sheet when the queue is not showing.
    BackHandler { if (showQueue) showQueue = false else onDismiss() }
    // The volume badge stays up while the drag goes on and leaves a moment after it ends.
    LaunchedEffect(volumeHudHideToken.longValue) {
        // Token 0 is the starting value, so the first composition does not run a hide timer. After
        // that, each new token gives a fresh 700 ms before the badge hides.
        if (volumeHudHideToken.longValue == 0L) return@LaunchedEffect
        delay(700)
        volumeHudVisible.value = false
    }

    // The lambda form of offset reads the drag values during layout, so the sheet follows the
    // finger without recomposing its contents. The two vertical drags are added together.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .offset { IntOffset(0, (sheetDismissOffsetY.floatValue + coverDismissDragY.floatValue).roundToInt()) }
            .background(midnightAbyss)
            // Touches that no control takes stop here instead of reaching the app below.
            .pointerInput(Unit) { detectTapGestures { } }
            .testTag("now_playing_sheet")
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = 8.dp)
        ) {
            // The header: dragging it down closes the sheet.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .pointerInput(Unit) { detectSheetDismissDrag(120.dp.toPx(), onDismiss, sheetDismissOffsetY) },
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Collapsing by button has the same effect as a completed drag: it calls
                // onDismiss.
                IconButton(onClick = onDismiss, modifier = Modifier.testTag("np_collapse")) {
                    Icon(Icons.Rounded.KeyboardArrowDown, contentDescription = stringResource(R.string.cd_collapse_player), tint = iceWhite)
                }
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = stringResource(if (live != null) R.string.live_now_playing else R.string.player_now_playing),
                        color = coolMist,
                        style = MaterialTheme.typography.labelMedium
                    )
                    (live?.name ?: playbackState.activeRadio?.name)?.let {
                        // The second header line shows the live station's name, or else the
                        // radio's name. It is omitted when neither exists.
                        Text(it, color = iceWhite, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                // The queue button is disabled during a live radio, where there is no queue to
                // show.
                IconButton(onClick = { showQueue = !showQueue }, enabled = live == null, modifier = Modifier.testTag("np_queue")) {
                    Icon(Icons.AutoMirrored.Rounded.QueueMusic, contentDescription = stringResource(R.string.cd_queue), tint = if (showQueue) luminousCyan else iceWhite)
                }
            }

            // The queue takes the cover's place with the same weight, so the text and controls
            // below do not move.
            if (showQueue) {
                Text(
                    text = stringResource(if (playbackState.activeRadio != null) R.string.radio_queue_title else R.string.player_queue_title),
                    color = iceWhite,
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                    modifier = Modifier.padding(vertical = 8.dp)
                )
                val queue = playbackState.queue
                LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth().testTag("np_queue_list")) {
                    // The key lambda prefixes the index, so a track queued twice still gets
                    // distinct keys, as lazy lists require. Item id 7 at positions 2 and 5 gives
                    // "2:7" and "5:7".
                    items(
                        count = queue.size,
                        key = QueueItemKeyLambda({ index, item -> "$index:${item.id}" }, queue),
                        contentType = QueueItemTypeLambda(queue)
                    ) { index ->
                        NowPlayingQueueItem(index, queue[index], playbackState.currentIndex, playbackState.isPlaying, onSkipToQueueIndex)
                    }
                }
            } else {
                // BoxWithConstraints provides maxWidth and maxHeight, which size the square
                // artwork to the space left over.
                BoxWithConstraints(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .pointerInput(gestureSettings) {
                            // Keyed on gestureSettings, so toggling a gesture in settings restarts
                            // this block with the new values. The thresholds are converted from dp
                            // to pixels here.
                            playerCoverGestureSetup(
                                skipThresholdPx = 96.dp.toPx(),
                                onSkipNext = onSkipNext,
                                haptic = haptic,
                                onSkipPrevious = onSkipPrevious,
                                dismissThresholdPx = 140.dp.toPx(),
                                onDismissPlayer = onDismiss,
                                gestureSettings = gestureSettings,
                                maxHorizontalFollowPx = 160.dp.toPx(),
                                onBeginVolumeDrag = onBeginVolumeDrag,
                                onAdjustVolumeDelta = onAdjustVolume,
                                coverDragOffsetX = coverDragOffsetX,
                                hudCounter = hudCounter,
                                hudFeedback = hudFeedback,
                                volumeHudHideToken = volumeHudHideToken,
                                coverDismissDragY = coverDismissDragY,
                                volumeHudPercent = volumeHudPercent,
                                volumeHudVisible = volumeHudVisible
                            )
                        }
                        .pointerInput(gestureSettings, isLive, track) {
                            // Also keyed on track and isLive: the favourite lambda captures track,
                            // so a new track restarts the block and a double tap always likes the
                            // track being shown.
                            detectPlayerMainTapGestures(
                                gestureSettings, isLive, onSeekTo, haptic, track,
                                { onToggleFavorite(track) }, currentProgress, hudCounter, hudFeedback
                            )
                        }
                        .testTag("np_cover"),
                    contentAlignment = Alignment.Center
                ) {
                    // Artwork falls back from the radio's now-playing cover, to the station cover,
                    // to the track's own artwork. Its size is the smaller side minus 16 dp,
                    // floored at 0, so a 360 × 300 dp area gives a 284 dp cover. The horizontal
                    // offset makes it follow a skip drag.
                    TrackArtwork(
                        artworkPath = live?.nowPlayingCoverUrl ?: live?.coverUrl ?: track.artworkPath,
                        title = live?.name ?: track.title,
                        size = (minOf(maxWidth, maxHeight) - 16.dp).coerceAtLeast(0.dp),
                        modifier = Modifier.offset { IntOffset(coverDragOffsetX.floatValue.roundToInt(), 0) },
                        shape = RoundedCornerShape(24.dp),
                        isPlaying = playbackState.isPlaying,
                        contentDescription = stringResource(R.string.cd_album_art)
                    )
                    // Centred over the cover by the box's contentAlignment.
                    GestureHud(hudFeedback.value)
                    // The volume badge sits at the right edge, where the volume drag happens, and
                    // shows the percentage last reported through volumeHudPercent.
                    if (volumeHudVisible.value) {
                        Row(
                            modifier = Modifier
                                .align(Alignment.CenterEnd)
                                .background(midnightAbyss.copy(alpha = 0.82f), RoundedCornerShape(50))
                                .padding(horizontal = 14.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(Icons.AutoMirrored.Rounded.VolumeUp, contentDescription = stringResource(R.string.gesture_hud_volume), tint = iceWhite)
                            Text("${volumeHudPercent.intValue}%", color = iceWhite, style = MaterialTheme.typography.labelLarge)
                        }
                    }
                }
            }

            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // The live badge sits above the title only during a live radio.
                    if (live != null) {
                        Text(
                            text = stringResource(R.string.live_badge),
                            color = midnightAbyss,
                            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                            modifier = Modifier.background(CoralAlert, RoundedCornerShape(50)).padding(horizontal = 8.dp, vertical = 2.dp)
                        )
                    }
                    // Track titles are cleaned before display: "my_song.mp3" becomes "my song".
                    // Station names are shown as they are.
                    Text(
                        text = live?.name ?: formatDisplayTitle(track.title),
                        color = iceWhite,
                        style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.testTag("np_title")
                    )
                    if (live != null) {
                        Text(live.metadataSubtitle, color = coolMist, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The on-air line is shown only when there is non-blank now-playing text.
                        if (live.nowPlayingDisplay.isNotBlank()) {
                            Text(
                                text = stringResource(R.string.live_now_playing_song_prefix) + " " + live.nowPlayingDisplay,
                                color = skyGlow,
                                style = MaterialTheme.typography.bodyMedium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    } else {
                        // Tapping the artist passes the artist's name string to onOpenArtist.
                        Text(
                            text = track.artist,
                            color = skyGlow,
                            style = MaterialTheme.typography.bodyMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.clickable { onOpenArtist(track.artist) }.testTag("np_artist")
                        )
                    }
                }
                // A live radio is liked in the cloud library; a track is a local favourite.
                val liked = if (live != null) liveRadioLiked else track.isFavorite
                // The same button sends the station id for a live radio and the whole track
                // otherwise.
                IconButton(
                    onClick = { if (live != null) onToggleLiveRadioLike(live.id) else onToggleFavorite(track) },
                    modifier = Modifier.testTag("np_favorite")
                ) {
                    Icon(
                        if (liked) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                        contentDescription = stringResource(R.string.cd_favorite),
                        tint = if (liked) CoralAlert else iceWhite
                    )
                }
            }

            // For a live radio this caption replaces the seek bar and time labels; it turns coral
            // while reconnecting.
            if (live != null) {
                Text(
                    text = stringResource(if (live.isReconnecting) R.string.live_reconnecting else R.string.live_stream_caption),
                    color = if (live.isReconnecting) CoralAlert else coolMist,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(vertical = 14.dp)
                )
            } else {
                // The thumb follows the finger while it moves; the seek is sent once it lets go.
                var seekDraft by remember { mutableStateOf<Float?>(null) }
                // Floored at 1 ms, so an unknown or zero duration still gives a non-empty 0..1
                // slider range; the position is clamped into it.
                val durationMs = progress.durationMs.coerceAtLeast(1L)
                // While seekDraft is set, the slider ignores playback position updates. Releasing
                // sends one seek and then returns the slider to the live position.
                Slider(
                    value = seekDraft ?: progress.positionMs.coerceIn(0L, durationMs).toFloat(),
                    onValueChange = { seekDraft = it },
                    onValueChangeFinished = {
                        seekDraft?.let { onSeekTo(it.toLong()) }
                        seekDraft = null
                    },
                    valueRange = 0f..durationMs.toFloat(),
                    modifier = Modifier.fillMaxWidth().testTag("np_seek"),
                    colors = SliderDefaults.colors(thumbColor = iceWhite, activeTrackColor = luminousCyan, inactiveTrackColor = elevatedCobaltSurface)
                )
                Row(Modifier.fillMaxWidth()) {
                    // While dragging, the elapsed label follows the draft, so it shows the time
                    // about to be sought. The right label shows "0:00" when the duration is
                    // negative.
                    Text(formatDurationMs(seekDraft?.toLong() ?: progress.positionMs), color = coolMist, style = MaterialTheme.typography.labelSmall, modifier = Modifier.weight(1f))
                    Text(formatDurationMs(progress.durationMs.coerceAtLeast(0L)), color = coolMist, style = MaterialTheme.typography.labelSmall)
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Shuffle and repeat are disabled for a live radio, but previous and next stay
                // active. Shuffle's tint shows whether it is on.
                IconButton(onClick = onToggleShuffle, enabled = live == null, modifier = Modifier.testTag("np_shuffle")) {
                    Icon(Icons.Rounded.Shuffle, contentDescription = stringResource(R.string.cd_shuffle), tint = if (playbackState.shuffleEnabled) luminousCyan else coolMist)
                }
                IconButton(onClick = onSkipPrevious, modifier = Modifier.testTag("np_previous")) {
                    Icon(Icons.Rounded.SkipPrevious, contentDescription = stringResource(R.string.cd_previous), tint = iceWhite, modifier = Modifier.size(36.dp))
                }
                // Play and pause share one button; the icon and its content description follow
                // isPlaying.
                FilledIconButton(
                    onClick = onTogglePlayPause,
                    modifier = Modifier.size(72.dp).testTag("np_play_pause"),
                    colors = IconButtonDefaults.filledIconButtonColors(containerColor = luminousCyan, contentColor = midnightAbyss)
                ) {
                    Icon(
                        if (playbackState.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                        contentDescription = stringResource(if (playbackState.isPlaying) R.string.cd_pause else R.string.cd_play),
                        modifier = Modifier.size(40.dp)
                    )
                }
                IconButton(onClick = onSkipNext, modifier = Modifier.testTag("np_next")) {
                    Icon(Icons.Rounded.SkipNext, contentDescription = stringResource(R.string.cd_next), tint = iceWhite, modifier = Modifier.size(36.dp))
                }
                // The icon changes only for repeat-one. Any mode other than off turns it cyan, so
                // repeat-all shows the plain repeat icon in cyan.
                IconButton(onClick = onCycleRepeatMode, enabled = live == null, modifier = Modifier.testTag("np_repeat")) {
                    Icon(
                        if (playbackState.repeatMode == Player.REPEAT_MODE_ONE) Icons.Rounded.RepeatOne else Icons.Rounded.Repeat,
                        contentDescription = stringResource(R.string.cd_repeat),
                        tint = if (playbackState.repeatMode != Player.REPEAT_MODE_OFF) luminousCyan else coolMist
                    )
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The speed menu is shown only for tracks. The label prints the float as it is, so
                // speed 1 reads " 1.0x".
                if (live == null) {
                    Box {
                        var open by remember { mutableStateOf(false) }
                        TextButton(onClick = { open = true }, modifier = Modifier.testTag("np_speed")) {
                            Icon(Icons.Rounded.Speed, contentDescription = stringResource(R.string.player_speed_label), tint = skyGlow, modifier = Modifier.size(18.dp))
                            Text(" ${playbackState.playbackSpeed}x", color = iceWhite)
                        }
                        DropdownMenu(expanded = open, onDismissRequest = { open = false }, containerColor = deepNavySurface) {
                            // Each choice closes the menu and then sets the speed. The current one
                            // is found by exact float equality with playbackState.playbackSpeed.
                            PlaybackSpeeds.forEach { speed ->
                                DropdownMenuItem(
                                    text = { Text("${speed}x", color = if (speed == playbackState.playbackSpeed) luminousCyan else iceWhite) },
                                    onClick = {
                                        open = false
                                        onSetPlaybackSpeed(speed)
                                    },
                                    modifier = Modifier.testTag("np_speed_$speed")
                                )
                            }
                        }
                    }
                }
                // Remaining seconds are shown through formatDurationMs after multiplying by 1000:
                // 1800 gives "30:00" and 3725 gives "1:02:05". Null shows the off label and the
                // default tint.
                Box {
                    var open by remember { mutableStateOf(false) }
                    val remaining = playbackState.sleepTimerRemainingSec
                    TextButton(onClick = { open = true }, modifier = Modifier.testTag("np_sleep")) {
                        Icon(Icons.Rounded.Bedtime, contentDescription = stringResource(R.string.player_sleep_timer), tint = if (remaining != null) luminousCyan else skyGlow, modifier = Modifier.size(18.dp))
                        Text(" " + (remaining?.let { formatDurationMs(it * 1_000L) } ?: stringResource(R.string.player_sleep_off)), color = iceWhite)
                    }
                    DropdownMenu(expanded = open, onDismissRequest = { open = false }, containerColor = deepNavySurface) {
                        // Choosing off passes null to onSetSleepTimer.
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.player_sleep_off), color = iceWhite) },
                            onClick = {
                                open = false
                                onSetSleepTimer(null)
                            },
                            modifier = Modifier.testTag("np_sleep_off")
                        )
                        SleepTimerMinutes.forEach { minutes ->
                            DropdownMenuItem(
                                text = { Text("$minutes min", color = iceWhite) },
                                onClick = {
                                    open = false
                                    onSetSleepTimer(minutes)
                                },
                                modifier = Modifier.testTag("np_sleep_$minutes")
                            )
                        }
                    }
                }
                if (live == null) {
                    // While the download runs the button shows its progress and cancels it.
                    IconButton(
                        onClick = {
                            when {
                                // The check order matters: a download in progress is cancelled
                                // even if the track also counts as downloaded, and removing is
                                // offered only when no download is running.
                                downloadProgress != null -> onCancelDownload(track)
                                isDownloaded -> onRemoveDownload(track)
                                else -> onDownload(track)
                            }
                        },
                        modifier = Modifier.testTag("np_download")
                    ) {
                        when {
                            // Same order as the click handler, so the icon always matches what a
                            // tap will do; the progress is read through a lambda.
                            downloadProgress != null -> CircularProgressIndicator(
                                progress = { downloadProgress },
                                modifier = Modifier.size(22.dp),
                                color = luminousCyan,
                                strokeWidth = 2.dp
                            )
                            isDownloaded -> Icon(Icons.Rounded.DownloadDone, contentDescription = stringResource(R.string.cd_downloaded_offline), tint = luminousCyan)
                            else -> Icon(Icons.Rounded.Download, contentDescription = stringResource(R.string.cd_download_offline), tint = iceWhite)
                        }
                    }
                    // Adding to a playlist and sharing both pass the whole track, and like the
                    // download button they exist only for tracks.
                    IconButton(onClick = { onAddToPlaylist(track) }, modifier = Modifier.testTag("np_add_to_playlist")) {
                        Icon(Icons.AutoMirrored.Rounded.PlaylistAdd, contentDescription = stringResource(R.string.action_add_to_playlist), tint = iceWhite)
                    }
                    IconButton(onClick = { onShare(track) }, modifier = Modifier.testTag("np_share")) {
                        Icon(Icons.Rounded.Share, contentDescription = stringResource(R.string.cd_share_card), tint = iceWhite)
                    }
                }
            }

            // Shortcuts that open other screens, shown in every mode, live radio included.
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                PlayerShortcut(Icons.Rounded.Equalizer, R.string.player_eq_short, R.string.cd_equalizer, "np_equalizer", onOpenEqualizer)
                // The devices shortcut passes no label, so it shows only its icon, with the
                // content description still set.
                PlayerShortcut(Icons.Rounded.Devices, null, R.string.cd_connect_device, "np_devices", onOpenDevices)
                PlayerShortcut(Icons.Rounded.DirectionsCar, R.string.player_car_mode, R.string.cd_car_mode, "np_car_mode", onOpenCarMode)
            }
        }
    }
}

/**
 * The content description is always set, so the button is announced even when there is no label.
 */
@Composable
private fun PlayerShortcut(icon: ImageVector, label: Int?, description: Int, tag: String, onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.testTag(tag)) {
        Icon(icon, contentDescription = stringResource(description), tint = skyGlow, modifier = Modifier.size(20.dp))
        // The leading space separates the label from the icon inside the button.
        if (label != null) Text(" " + stringResource(label), color = iceWhite, style = MaterialTheme.typography.labelLarge)
    }
}
