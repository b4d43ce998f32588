/*
 * The gesture HUD: a short-lived badge naming what a gesture on the player or in car mode did.
 * emitHud and emitCarHud give each gesture a new id, so the same kind twice in a row shows again.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FastForward
import androidx.compose.material.icons.rounded.FastRewind
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.ui.theme.iceWhite
import com.example.ui.theme.midnightAbyss
import kotlinx.coroutines.delay

/**
 * Callers keep a counter and a nullable feedback state. emitHud increments the counter first and
 * then writes a new GestureHudFeedback carrying the new count as its id, so a counter at 4 yields
 * id 5. GestureHud receives that feedback, copies it into its own shown state, waits 900 ms and
 * then clears it. While something is shown, the badge maps the kind to an icon and a string
 * resource, and customLabel replaces the resource text when it is set.
 */
internal fun emitHud(counter: MutableLongState, feedback: MutableState<GestureHudFeedback?>, kind: GestureHudKind) {
    counter.longValue = counter.longValue + 1L
    feedback.value = GestureHudFeedback(id = counter.longValue, kind = kind)
}

/**
 * Car mode uses exactly the same counter-and-id step. It passes its arguments through unchanged,
 * so both screens number their feedback the same way.
 */
internal fun emitCarHud(counter: MutableLongState, feedback: MutableState<GestureHudFeedback?>, kind: GestureHudKind) =
    emitHud(counter, feedback, kind)

/** Shows [feedback] for a moment each time its id changes; [large] is the car-mode size. */
@Composable
fun GestureHud(feedback: GestureHudFeedback?, modifier: Modifier = Modifier, large: Boolean = false) {
    // Local copy of what is on screen. It is separate from the feedback parameter so the badge can
    // disappear after its delay even though the caller's feedback value stays set.
    var shown by remember { mutableStateOf<GestureHudFeedback?>(null) }
    // Keyed on the feedback: a new value cancels the running coroutine, including its pending
    // delay, and starts again. A badge replaced mid-way therefore gets a full 900 ms from the
    // moment it is replaced.
    LaunchedEffect(feedback) {
        // A null feedback ends the effect without touching shown.
        shown = feedback ?: return@LaunchedEffect
        delay(900)
        shown = null
    }
    // Draw nothing at all while no feedback is shown.
    val current = shown ?: return
    // The when is used as an expression and destructured, so it must cover every GestureHudKind. A
    // new kind needs its own icon and label here.
    val (icon, label) = when (current.kind) {
        GestureHudKind.SEEK_BACK -> Icons.Rounded.FastRewind to R.string.gesture_hud_seek_back
        GestureHudKind.SEEK_FORWARD -> Icons.Rounded.FastForward to R.string.gesture_hud_seek_forward
        GestureHudKind.NEXT_TRACK -> Icons.Rounded.SkipNext to R.string.gesture_hud_next
        GestureHudKind.PREVIOUS_TRACK -> Icons.Rounded.SkipPrevious to R.string.gesture_hud_previous
        GestureHudKind.FAVORITED -> Icons.Rounded.Favorite to R.string.gesture_hud_favorited
        GestureHudKind.UNFAVORITED -> Icons.Rounded.FavoriteBorder to R.string.gesture_hud_unfavorited
        GestureHudKind.PLAYING -> Icons.Rounded.PlayArrow to R.string.gesture_hud_playing
        GestureHudKind.PAUSED -> Icons.Rounded.Pause to R.string.gesture_hud_paused
    }
    // A pill shape (50 percent corner radius) on a translucent background. The car-mode size only
    // enlarges the padding, the icon and the text style.
    Row(
        modifier = modifier
            .background(midnightAbyss.copy(alpha = 0.82f), RoundedCornerShape(50))
            .padding(horizontal = if (large) 28.dp else 18.dp, vertical = if (large) 16.dp else 10.dp)
            .testTag("gesture_hud"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // No content description, because the Text beside the icon already names the action.
        Icon(icon, contentDescription = null, tint = iceWhite, modifier = Modifier.size(if (large) 36.dp else 22.dp))
        // customLabel, when present, replaces the kind's default string.
        Text(
            text = current.customLabel ?: stringResource(label),
            color = iceWhite,
            style = (if (large) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleSmall).copy(fontWeight = FontWeight.Bold)
        )
    }
}
