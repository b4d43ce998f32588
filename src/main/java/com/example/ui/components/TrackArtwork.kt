/*
 * Square artwork for tracks, albums and artists. Under the image sits a gradient tile with the
 * title's initials; its accent colour comes from seed (or the title), so the same item keeps the
 * same colour. Coil loads artworkPath, a local file path or a URL, over the tile; while it loads,
 * and when it is missing or fails, the tile shows through. Everything is clipped to shape. When
 * isPlaying is true, three animated equalizer bars are drawn over a dimmed artwork.
 */
package com.example.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.ui.theme.deepNavySurface
import com.example.ui.theme.electricAzure
import com.example.ui.theme.frostBlueContainer
import com.example.ui.theme.iceWhite
import com.example.ui.theme.luminousCyan
import com.example.ui.theme.midnightAbyss
import com.example.ui.theme.mintPulse
import com.example.ui.theme.skyGlow

private val TileAccents = listOf(electricAzure, luminousCyan, skyGlow, mintPulse, frostBlueContainer)

@Composable
fun TrackArtwork(
    artworkPath: String?,
    title: String,
    size: Dp,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(size / 6),
    isPlaying: Boolean = false,
    contentDescription: String? = null,
    seed: String? = null
) {
    val accent = TileAccents[(seed ?: title).hashCode().mod(TileAccents.size)]
    val initials = remember(title) {
        title.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1) }.uppercase()
    }
    Box(
        modifier = modifier
            .size(size)
            .clip(shape)
            .background(Brush.linearGradient(listOf(accent, deepNavySurface))),
        contentAlignment = Alignment.Center
    ) {
        Text(initials, color = iceWhite, fontSize = (size.value * 0.32f).sp, fontWeight = FontWeight.Bold)
        if (!artworkPath.isNullOrBlank()) {
            AsyncImage(
                model = artworkPath,
                contentDescription = contentDescription,
                contentScale = ContentScale.Crop,
                modifier = Modifier.matchParentSize()
            )
        }
        if (isPlaying) {
            Box(Modifier.matchParentSize().background(midnightAbyss.copy(alpha = 0.45f)))
            EqBars(size)
        }
    }
}

/** Three bars rising and falling out of step, 40% of the artwork high at most. */
@Composable
private fun EqBars(size: Dp) {
    val transition = rememberInfiniteTransition(label = "eq")
    Row(
        modifier = Modifier.size(size * 0.4f),
        horizontalArrangement = Arrangement.spacedBy(size * 0.05f),
        verticalAlignment = Alignment.Bottom
    ) {
        listOf(420, 560, 360).forEach { durationMs ->
            val level by transition.animateFloat(
                initialValue = 0.25f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(tween(durationMs), RepeatMode.Reverse),
                label = "eqBar"
            )
            Box(
                Modifier
                    .width(size * 0.07f)
                    .fillMaxHeight(level)
                    .clip(RoundedCornerShape(size * 0.035f))
                    .background(luminousCyan)
            )
        }
    }
}
