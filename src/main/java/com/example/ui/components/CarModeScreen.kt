/*
 * Car mode: the playing track in large type over the whole app, with the screen kept on while it
 * shows. With the eyes-free gestures on, the middle of the screen takes a tap to play or pause, a
 * sideways swipe to skip and a long press to like the track, each answered by a large HUD. Below
 * are the transport buttons and chips for shuffle, the like and volume normalization.
 */
package com.example.ui.components

import android.app.Activity
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.local.TrackEntity
import com.example.playback.GestureSettingsUiState
import com.example.playback.PlaybackUiState
import com.example.ui.theme.coolMist
import com.example.ui.theme.elevatedCobaltSurface
import com.example.ui.theme.iceWhite
import com.example.ui.theme.luminousCyan
import com.example.ui.theme.midnightAbyss
import com.example.ui.theme.mintPulse
import com.example.ui.theme.skyGlow

/**
 * Lays out a full-screen car view from PlaybackUiState, GestureSettingsUiState and the
 * normalization flag, and sends every user action out through the callbacks without changing
 * playback itself. It keeps the screen on by adding FLAG_KEEP_SCREEN_ON to the activity window in
 * a DisposableEffect, whose result is a WindowFlagClearer built for that same window. The
 * remembered drag distance, HUD counter and HUD feedback are shared by the swipe and tap detectors
 * on the middle area. The detectors write the feedback and GestureHud reads it, so a gesture
 * redraws the HUD. The detectors are attached only when eyes-free gestures are on and a track is
 * loaded, while the buttons and chips below work in either case.
 */
@Composable
fun CarModeScreen(
    playbackState: PlaybackUiState,
    gestureSettings: GestureSettingsUiState,
    normalizationEnabled: Boolean,
    onTogglePlayPause: () -> Unit,
    onSkipNext: () -> Unit,
    onSkipPrevious: () -> Unit,
    onToggleFavorite: (TrackEntity) -> Unit,
    onToggleShuffle: () -> Unit,
    onSetNormalizationEnabled: (Boolean) -> Unit,
    onExit: () -> Unit
) {
    // Null when nothing is loaded; the gesture area, the favorite chip and the fallback title and
    // artist all test it.
    val track = playbackState.currentTrack
    val haptic = LocalHapticFeedback.current
    // A context that is not an Activity gives a null window, and the ?. calls then skip adding the
    // flag.
    val window = (LocalContext.current as? Activity)?.window
    // remember keeps this across recompositions; only the swipe detector receives it.
    val totalDragX = remember { mutableFloatStateOf(0f) }
    // Held in state and handed to both detectors, together with the feedback below.
    val carHudCounter = remember { mutableLongStateOf(0L) }
    // Null means no HUD. Whatever the detectors store here is passed to GestureHud on the next
    // recomposition.
    val carHudFeedback = remember { mutableStateOf<GestureHudFeedback?>(null) }

    // System back is taken here and routed to onExit, the same call as the close button.
    BackHandler(onBack = onExit)
    // Keyed on window: if the window changes, the old effect is disposed and the flag is added to
    // the new window.
    DisposableEffect(window) {
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // DisposableEffect must end with a disposal result. WindowFlagClearer gets the same
        // window, possibly null, that the flag was added to.
        WindowFlagClearer(window)
    }

    // The empty detectTapGestures gives the whole screen a tap handler, so taps on its blank parts
    // end here with no action.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(midnightAbyss)
            .pointerInput(Unit) { detectTapGestures { } }
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(20.dp)
            .testTag("car_mode_screen")
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = stringResource(R.string.car_mode_badge),
                color = midnightAbyss,
                style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold),
                modifier = Modifier.background(luminousCyan, RoundedCornerShape(50)).padding(horizontal = 12.dp, vertical = 4.dp)
            )
            // Takes all spare width, which pushes the close button to the end of the row.
            Spacer(Modifier.weight(1f))
            IconButton(onClick = onExit, modifier = Modifier.testTag("car_mode_exit")) {
                Icon(Icons.Rounded.Close, contentDescription = stringResource(R.string.car_mode_exit), tint = iceWhite, modifier = Modifier.size(32.dp))
            }
        }

        // The eyes-free surface: the whole middle of the screen.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .then(
                    if (gestureSettings.carModeEyesFreeGesturesEnabled && track != null) {
                        // Keyed on Unit, the swipe block starts once and is not restarted by
                        // recomposition.
                        Modifier
                            .pointerInput(Unit) {
                                // 96.dp.toPx() converts with the current density, e.g. 192 px at
                                // density 2.0 or 288 px at 3.0.
                                detectCarModeSwipes(totalDragX, 96.dp.toPx(), onSkipNext, haptic, onSkipPrevious, carHudCounter, carHudFeedback)
                            }
                            .pointerInput(playbackState, track) {
                                // Keyed on playbackState and track, this block restarts whenever
                                // either changes, so a tap sees the current play state and the
                                // like goes to the current track.
                                detectCarModeTaps(playbackState, track, onToggleFavorite, haptic, carHudCounter, carHudFeedback, onTogglePlayPause)
                            }
                    } else {
                        // With gestures off or no track, this area adds no pointer handlers of its
                        // own.
                        Modifier
                    }
                )
                .testTag("car_mode_surface"),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // A live radio's name wins over the track title. With neither, the text is empty.
                Text(
                    text = playbackState.activeLiveRadio?.name ?: track?.title?.let { formatDisplayTitle(it) }.orEmpty(),
                    color = iceWhite,
                    style = MaterialTheme.typography.headlineLarge.copy(fontWeight = FontWeight.Bold),
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // If a live radio is active but has no nowPlayingDisplay, the track's artist shows
                // instead, or nothing if there is no track.
                Text(
                    text = playbackState.activeLiveRadio?.nowPlayingDisplay ?: track?.artist.orEmpty(),
                    color = skyGlow,
                    style = MaterialTheme.typography.titleLarge,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The hint depends only on the setting, so it also shows when no track is loaded
                // and the detectors are not attached.
                if (gestureSettings.carModeEyesFreeGesturesEnabled) {
                    Text(
                        text = stringResource(R.string.car_mode_gestures_hint),
                        color = coolMist,
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center
                    )
                }
            }
            // Sits at the bottom of the middle area, over the centered titles; large = true asks
            // for the car-sized HUD.
            GestureHud(carHudFeedback.value, Modifier.align(Alignment.BottomCenter), large = true)
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            CarButton(Icons.Rounded.SkipPrevious, R.string.cd_previous, "car_mode_previous", onSkipPrevious)
            // The icon and description follow isPlaying, Pause while playing and Play otherwise;
            // both cases call onTogglePlayPause.
            CarButton(
                if (playbackState.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                if (playbackState.isPlaying) R.string.cd_pause else R.string.cd_play,
                "car_mode_play_pause",
                onTogglePlayPause
            )
            CarButton(Icons.Rounded.SkipNext, R.string.cd_next, "car_mode_next", onSkipNext)
        }
        Spacer(Modifier.height(12.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)) {
            CarChip(playbackState.shuffleEnabled, Icons.Rounded.Shuffle, stringResource(R.string.car_mode_shuffle), "car_mode_shuffle", onToggleShuffle)
            // There is no like chip for a live stream or when no track is loaded. The click passes
            // the track captured in this composition.
            if (track != null && !playbackState.isLiveStream) {
                CarChip(
                    track.isFavorite,
                    if (track.isFavorite) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                    stringResource(if (track.isFavorite) R.string.car_mode_favorited else R.string.car_mode_favorite),
                    "car_mode_favorite"
                ) { onToggleFavorite(track) }
            }
            // The chip sends the opposite of the current value, e.g. false while active. Its label
            // changes only once normalizationEnabled comes back changed.
            CarChip(
                normalizationEnabled,
                Icons.Rounded.GraphicEq,
                stringResource(if (normalizationEnabled) R.string.car_mode_norm_active else R.string.car_mode_audio),
                "car_mode_norm"
            ) { onSetNormalizationEnabled(!normalizationEnabled) }
        }
    }
}

@Composable
private fun CarButton(icon: ImageVector, description: Int, tag: String, onClick: () -> Unit) {
    // An 88 dp round button with a 52 dp icon; tag names it for UI tests.
    IconButton(
        onClick = onClick,
        modifier = Modifier.size(88.dp).background(elevatedCobaltSurface, RoundedCornerShape(50)).testTag(tag)
    ) {
        Icon(icon, contentDescription = stringResource(description), tint = iceWhite, modifier = Modifier.size(52.dp))
    }
}

@Composable
private fun CarChip(selected: Boolean, icon: ImageVector, label: String, tag: String, onClick: () -> Unit) {
    // selected only changes the colors, to mint text and icon on a 22% mint container; a click
    // goes to onClick either way. The icon has no description because the label text carries it.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
        leadingIcon = { Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp)) },
        modifier = Modifier.testTag(tag),
        colors = FilterChipDefaults.filterChipColors(
            containerColor = elevatedCobaltSurface,
            labelColor = iceWhite,
            iconColor = iceWhite,
            selectedContainerColor = mintPulse.copy(alpha = 0.22f),
            selectedLabelColor = mintPulse,
            selectedLeadingIconColor = mintPulse
        )
    )
}
