/*
 * Renders an AudioEffectsUiState as a full-height bottom sheet and reports every user action
 * through the on* callbacks; apart from scroll and sheet state it keeps nothing of its own, so a
 * change shows only once the caller passes a new state back in. Data flows one way: the
 * normalization card, the equalizer switch, the preset chips, the band grid and the bass boost
 * slider each read fields of state and call their matching callback. Band levels are millibels,
 * hundredths of a decibel, limited to -1200..1200. EqualizerBandsGrid draws them as a curve plus
 * one thumb per band. It turns touch positions back into millibels and snaps them with snapTo100Mb
 * before it calls onSetBandLevel with the band index.
 */
package com.example.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Equalizer
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.Speaker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.playback.AudioEffectsEngine
import com.example.playback.AudioEffectsUiState
import com.example.playback.EqPreset
import com.example.playback.NormalizationLevel
import com.example.ui.theme.coolMist
import com.example.ui.theme.deepNavySurface
import com.example.ui.theme.electricAzure
import com.example.ui.theme.elevatedCobaltSurface
import com.example.ui.theme.iceWhite
import com.example.ui.theme.luminousCyan
import com.example.ui.theme.midnightAbyss
import com.example.ui.theme.mintPulse
import com.example.ui.theme.skyGlow
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Painel do equalizador: cinco bandas verticais limitadas a ±12 dB,
 * presets, Bass boost e alternância de normalização.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EqualizerSheet(
    state: AudioEffectsUiState,
    onSetEqualizerEnabled: (Boolean) -> Unit,
    onSelectPreset: (EqPreset) -> Unit,
    onSetBandLevel: (Int, Int) -> Unit,
    onSetBassBoost: (Int) -> Unit,
    onResetEqualizer: () -> Unit,
    onSetVolumeNormalizationEnabled: (Boolean) -> Unit,
    onSelectNormalizationLevel: (NormalizationLevel) -> Unit,
    onDismiss: () -> Unit
) {
    // skipPartiallyExpanded = true makes the sheet open straight to its full height with no
    // half-expanded stop, and onDismiss runs on swipe-down or on a tap outside the sheet.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = elevatedCobaltSurface,
        contentColor = iceWhite,
        modifier = Modifier.testTag("equalizer_sheet")
    ) {
        // verticalScroll comes before the paddings, so the padding scrolls with the content.
        // navigationBarsPadding is applied before the extra 24 dp bottom padding, which keeps the
        // last slider above the system bar with room to spare.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .navigationBarsPadding()
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Header do equalizador.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(electricAzure.copy(alpha = 0.22f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.Equalizer,
                            contentDescription = null,
                            tint = skyGlow,
                            modifier = Modifier.size(22.dp)
                        )
                    }
                    Text(
                        text = stringResource(R.string.eq_sheet_title),
                        style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                        color = iceWhite
                    )
                }
                // Reset só aparece com a equalização ativa e fora do estado neutro.
                if (state.equalizerEnabled && (state.selectedPreset != EqPreset.FLAT || state.bassBoostStrength > 0)) {
                    // The button only calls onResetEqualizer. Whatever preset, bands and bass
                    // boost follow comes from the caller's next state, and the visibility test
                    // above is evaluated again against it.
                    TextButton(
                        onClick = onResetEqualizer,
                        modifier = Modifier.testTag("eq_reset_button")
                    ) {
                        EqualizerResetLabel()
                    }
                }
            }

            // Normalização independente da equalização.
            Surface(
                color = deepNavySurface,
                shape = RoundedCornerShape(18.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .border(
                        width = 1.dp,
                        color = if (state.volumeNormalizationEnabled) mintPulse.copy(alpha = 0.35f) else Color.White.copy(alpha = 0.08f),
                        shape = RoundedCornerShape(18.dp)
                    )
            ) {
                // The normalization card's border, icon tint and chip highlights all depend on
                // volumeNormalizationEnabled alone, so this card reacts to its own switch whether
                // or not the equalizer is on.
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        // weight(1f) gives the title and description whatever width the Switch
                        // leaves over, so a long description wraps instead of pushing the switch
                        // off the row.
                        Row(
                            modifier = Modifier.weight(1f).padding(end = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            Icon(
                                imageVector = Icons.Rounded.GraphicEq,
                                contentDescription = null,
                                tint = if (state.volumeNormalizationEnabled) mintPulse else coolMist,
                                modifier = Modifier.size(22.dp)
                            )
                            Column(verticalArrangement = Arrangement.Top) {
                                Text(
                                    text = stringResource(R.string.eq_normalization_title),
                                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
                                    color = iceWhite
                                )
                                Text(
                                    text = stringResource(R.string.eq_normalization_desc),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = coolMist
                                )
                            }
                        }
                        Switch(
                            checked = state.volumeNormalizationEnabled,
                            onCheckedChange = onSetVolumeNormalizationEnabled,
                            modifier = Modifier.testTag("normalization_toggle"),
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = midnightAbyss,
                                checkedTrackColor = mintPulse,
                                uncheckedThumbColor = coolMist,
                                uncheckedTrackColor = elevatedCobaltSurface
                            )
                        )
                    }
                    // Seletor compacto de nível.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .alpha(if (state.volumeNormalizationEnabled) 1f else 0.45f),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // One chip is built per NormalizationLevel entry, each with equal weight.
                        // The chips stay clickable while normalization is off, because the row's
                        // alpha only dims them. The highlight needs both a matching level and the
                        // switch on, so a stored level is not shown as selected while
                        // normalization is disabled.
                        NormalizationLevel.entries.forEach { level ->
                            val selected = state.normalizationLevel == level
                            Surface(
                                onClick = { onSelectNormalizationLevel(level) },
                                modifier = Modifier
                                    .weight(1f)
                                    .height(42.dp)
                                    .border(
                                        1.dp,
                                        if (selected && state.volumeNormalizationEnabled) mintPulse.copy(alpha = 0.65f) else Color.White.copy(alpha = 0.08f),
                                        RoundedCornerShape(12.dp)
                                    )
                                    .testTag("norm_level_${level.id}"),
                                shape = RoundedCornerShape(12.dp),
                                color = if (selected && state.volumeNormalizationEnabled) mintPulse.copy(alpha = 0.22f) else elevatedCobaltSurface
                            ) {
                                Box(contentAlignment = Alignment.Center) {
                                    // The bold weight follows selection alone, but the mint colour
                                    // also needs normalization on. So while the switch is off, the
                                    // stored level still stands out by weight against the dimmed
                                    // row.
                                    Text(
                                        text = level.label,
                                        style = MaterialTheme.typography.labelMedium.copy(fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium),
                                        color = if (selected && state.volumeNormalizationEnabled) mintPulse else iceWhite
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // Card principal da equalização.
            Surface(
                color = deepNavySurface,
                shape = RoundedCornerShape(18.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .border(
                        width = 1.dp,
                        color = if (state.equalizerEnabled) electricAzure.copy(alpha = 0.4f) else Color.White.copy(alpha = 0.08f),
                        shape = RoundedCornerShape(18.dp)
                    )
            ) {
                // The equalizer card follows the same pattern as the normalization card: a header
                // with a switch, then controls whose look, but not their clickability, depends on
                // equalizerEnabled.
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Column(verticalArrangement = Arrangement.Top) {
                            Text(
                                text = stringResource(R.string.eq_bands_title),
                                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
                                color = iceWhite
                            )
                            Text(
                                text = if (state.equalizerEnabled) "Perfil ativo: ${state.selectedPreset.label}" else "Ative para ajustar graves, médios e agudos",
                                style = MaterialTheme.typography.bodySmall,
                                color = if (state.equalizerEnabled) skyGlow else coolMist
                            )
                        }
                        Switch(
                            checked = state.equalizerEnabled,
                            onCheckedChange = onSetEqualizerEnabled,
                            modifier = Modifier.testTag("equalizer_toggle"),
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = Color.White,
                                checkedTrackColor = electricAzure,
                                uncheckedThumbColor = coolMist,
                                uncheckedTrackColor = elevatedCobaltSurface
                            )
                        )
                    }

                    // Linha de presets rápidos.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // A chip counts as selected only when it matches selectedPreset and the
                        // equalizer is on, so turning the switch off clears the highlight without
                        // changing the stored preset. The row scrolls sideways, so any number of
                        // presets fits.
                        EqPreset.entries.forEach { preset ->
                            val selected = state.selectedPreset == preset && state.equalizerEnabled
                            // RoundedCornerShape(50) means 50 percent corners, which gives a pill.
                            // clip comes before clickable so the ripple stays inside the pill, and
                            // the border is drawn before the clip so its stroke is not trimmed.
                            Surface(
                                modifier = Modifier
                                    .height(38.dp)
                                    .border(
                                        1.dp,
                                        if (selected) skyGlow else Color.White.copy(alpha = 0.10f),
                                        RoundedCornerShape(50)
                                    )
                                    .clip(RoundedCornerShape(50))
                                    .clickable { onSelectPreset(preset) }
                                    .testTag("eq_preset_${preset.id}"),
                                shape = RoundedCornerShape(50),
                                color = if (selected) electricAzure else elevatedCobaltSurface
                            ) {
                                Box(modifier = Modifier.padding(horizontal = 14.dp), contentAlignment = Alignment.Center) {
                                    Text(
                                        text = preset.label,
                                        style = MaterialTheme.typography.labelMedium.copy(fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium),
                                        color = if (selected) Color.White else iceWhite.copy(alpha = 0.88f)
                                    )
                                }
                            }
                        }
                    }

                    // Only the alpha reflects the disabled state here. The grid below still takes
                    // taps and drags, and its enabled flag only changes the colour of the dB
                    // labels.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .alpha(if (state.equalizerEnabled) 1f else 0.42f),
                        contentAlignment = Alignment.TopStart
                    ) {
                        EqualizerBandsGrid(
                            bandLevelsMb = state.bandLevelsMb,
                            enabled = state.equalizerEnabled,
                            onBandChanged = onSetBandLevel
                        )
                    }

                    // Bass boost embutido.
                    val bassPercent = (state.bassBoostStrength / 10f).roundToInt().coerceIn(0, 100)
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .alpha(if (state.equalizerEnabled) 1f else 0.45f),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                Icon(imageVector = Icons.Rounded.Speaker, contentDescription = null, tint = skyGlow, modifier = Modifier.size(18.dp))
                                Text(text = stringResource(R.string.eq_bass_boost), style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold), color = iceWhite)
                            }
                            // The percentage turns cyan only when the boost is above zero and the
                            // equalizer is on; otherwise it uses the muted colour.
                            Text(text = "$bassPercent%", style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold), color = if (bassPercent > 0 && state.equalizerEnabled) luminousCyan else coolMist)
                        }
                        // The slider works on the raw 0..1000 float, while each change is rounded
                        // to an Int before it goes to onSetBassBoost. The thumb therefore moves
                        // only as far as the caller's next bassBoostStrength allows.
                        Slider(
                            value = state.bassBoostStrength.toFloat(),
                            onValueChange = { onSetBassBoost(it.roundToInt()) },
                            valueRange = 0f..1000f,
                            modifier = Modifier.fillMaxWidth().testTag("eq_bass_slider"),
                            colors = SliderDefaults.colors(thumbColor = iceWhite, activeTrackColor = electricAzure, inactiveTrackColor = Color.White.copy(alpha = 0.14f))
                        )
                    }
                }
            }
        }
    }
}

/**
 * Grade de cinco bandas verticais ajustáveis por toque ou arraste.
 * Listas com outro número de bandas caem para os níveis do preset FLAT.
 */
@Composable
private fun EqualizerBandsGrid(
    bandLevelsMb: List<Int>,
    enabled: Boolean,
    onBandChanged: (Int, Int) -> Unit
) {
    // The drawing, the labels and the touch columns all assume five bands. Any list of another
    // size, including an empty one, is replaced by the FLAT preset's levels, so the layout never
    // sees a different count.
    val gridLevels = if (bandLevelsMb.size == 5) bandLevelsMb else EqPreset.FLAT.bandLevelsMb

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(midnightAbyss.copy(alpha = 0.65f))
            .padding(horizontal = 10.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Each value is in millibels, so dividing by 100 gives decibels. For example 600
            // becomes 6.0 and reads "+6dB", -300 reads "-3dB", and 0 reads "0dB".
            gridLevels.forEach { db ->
                val value = db / 100f
                // The plus sign is added only above 0.05 dB. A tiny positive value such as 4 mB,
                // which is 0.04 dB, prints as "0dB" rather than "+0dB". Locale.US keeps the digits
                // in ASCII whatever the device language is.
                val label = if (value > 0.05f) "+${String.format(Locale.US, "%.0f", value)}dB" else "${String.format(Locale.US, "%.0f", value)}dB"
                Text(
                    text = label,
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp, fontWeight = FontWeight.SemiBold),
                    color = if (db != 0 && enabled) luminousCyan else coolMist
                )
            }
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(148.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // This canvas draws the zero line and the curve that joins the bands. The Row that
            // follows is laid over it in the same Box, so each band's track and thumb are painted
            // on top of the curve.
            Canvas(modifier = Modifier.fillMaxSize()) {
                // The vertical midpoint stands for 0 dB, because the range -1200..1200 is
                // symmetric.
                val zeroY = size.height / 2f
                drawLine(
                    color = Color.White.copy(alpha = 0.12f),
                    start = Offset(0f, zeroY),
                    end = Offset(size.width, zeroY),
                    strokeWidth = 1.dp.toPx()
                )

                // Dividing the width evenly gives each band the same share as the weight(1f) boxes
                // in the overlay, so each curve point sits at the horizontal centre of its band's
                // touch column.
                val columnWidth = size.width / gridLevels.size
                // A level is mapped to 0..1 by (mb + 1200) / 2400 and flipped so that higher
                // levels are drawn higher. For example 600 mB gives 0.75, so y is 0.25 of the
                // height; out-of-range values are clamped to the edges.
                val points = gridLevels.mapIndexed { index, mb ->
                    val normalized = ((mb + 1_200f) / 2_400f).coerceIn(0f, 1f)
                    Offset(
                        x = index * columnWidth + columnWidth / 2f,
                        y = size.height * (1f - normalized)
                    )
                }
                // A curve needs at least two points, so this guard draws nothing for a list with a
                // single level.
                if (points.size >= 2) {
                    val linePath = Path().apply {
                        moveTo(points.first().x, points.first().y)
                        for (index in 0 until points.lastIndex) {
                            val current = points[index]
                            val next = points[index + 1]
                            // Both control points share the horizontal midpoint and keep the y of
                            // their own end. Each segment therefore leaves and enters a point
                            // horizontally, which makes the joins smooth S-shapes with the peak
                            // exactly at each band level.
                            val controlX = (current.x + next.x) / 2f
                            cubicTo(controlX, current.y, controlX, next.y, next.x, next.y)
                        }
                    }
                    drawPath(
                        path = linePath,
                        brush = Brush.horizontalGradient(listOf(electricAzure, luminousCyan)),
                        style = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round)
                    )
                }
            }

            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Each band gets an equal-width, full-height column that draws its own thumb and
                // turns touches into a new level for that band's index.
                gridLevels.forEachIndexed { index, mb ->
                    val normalized = ((mb + 1_200f) / 2_400f).coerceIn(0f, 1f)
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .pointerInput(index, -1_200f, 1_200f) {
                                detectTapGestures { offset ->
                                    val inset = 10.dp.toPx()
                                    val height = (size.height - inset * 2f).coerceAtLeast(1f)
                                    val y = offset.y - inset
                                    // This inverts the thumb mapping over the inset track: the
                                    // top inset is +1200 and the bottom inset is -1200. For
                                    // example, on a 400 px track a tap 100 px below the top inset
                                    // gives 0.75 × 2400 - 1200 = 600, which stays +6 dB after
                                    // snapping.
                                    val db = (-1_200f + ((1f - (y / height).coerceIn(0f, 1f)) * 2_400f)).roundToInt()
                                    onBandChanged(index, snapTo100Mb(db))
                                }
                            }
                            .pointerInput(index, -1_200f, 1_200f) {
                                // The detector starts only after the finger moves vertically past
                                // the touch slop, so a short tap is left to the tap detector in
                                // the other pointerInput.
                                detectVerticalDragGestures { change, _ ->
                                    change.consume()
                                    val inset = 10.dp.toPx()
                                    val height = (size.height - inset * 2f).coerceAtLeast(1f)
                                    val y = change.position.y - inset
                                    val db = (-1_200f + ((1f - (y / height).coerceIn(0f, 1f)) * 2_400f)).roundToInt()
                                    // onBandChanged fires on every drag event, even when the
                                    // snapped value is unchanged. The thumb follows only through
                                    // the bandLevelsMb that the caller passes back.
                                    onBandChanged(index, snapTo100Mb(db))
                                }
                            }
                            .testTag("eq_band_$index"),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The track is inset 10 dp at the top and bottom so the 12 dp halo around
                        // the thumb is not cut off at the extremes. The touch mapping above uses
                        // the same inset track, so touches in the edge zones clamp to the extremes
                        // of the range.
                        Canvas(modifier = Modifier.fillMaxSize()) {
                            val lineX = size.width / 2f
                            val lineWidth = 4.dp.toPx()
                            val verticalInset = 10.dp.toPx()
                            val trackHeight = (size.height - verticalInset * 2f).coerceAtLeast(1f)
                            val cornerRadius = CornerRadius(lineWidth / 2f, lineWidth / 2f)

                            drawRoundRect(
                                color = Color.White.copy(alpha = 0.14f),
                                topLeft = Offset(lineX - lineWidth / 2f, verticalInset),
                                size = Size(lineWidth, trackHeight),
                                cornerRadius = cornerRadius
                            )

                            // This uses the same 0..1 mapping as the curve, but over the inset
                            // track only. A value of 1 puts the thumb at the top inset and 0 puts
                            // it at the bottom inset.
                            val thumbCenterY = (1f - normalized) * trackHeight + verticalInset
                            val zeroCenterY = verticalInset + trackHeight * 0.5f
                            val activeTop = minOf(thumbCenterY, zeroCenterY)
                            // The active bar always starts at the 0 dB centre and runs towards the
                            // thumb, upward for a boost and downward for a cut. For example, with
                            // a 300 px track and -600 mB, normalized is 0.25, so the bar is 75 px
                            // tall and starts at the centre.
                            val activeHeight = abs(thumbCenterY - zeroCenterY)
                            // At or near 0 dB the bar would be shorter than 1 px, so it is skipped
                            // and only the grey track shows.
                            if (activeHeight > 1f) {
                                drawRoundRect(
                                    brush = Brush.verticalGradient(listOf(luminousCyan, electricAzure)),
                                    topLeft = Offset(lineX - lineWidth / 2f, activeTop),
                                    size = Size(lineWidth, activeHeight),
                                    cornerRadius = cornerRadius
                                )
                            }

                            // Draw order matters: the translucent 12 dp halo goes first, so the
                            // solid 7 dp white dot painted after it stays on top.
                            drawCircle(
                                color = electricAzure.copy(alpha = 0.30f),
                                radius = 12.dp.toPx(),
                                center = Offset(lineX, thumbCenterY)
                            )
                            drawCircle(
                                color = iceWhite,
                                radius = 7.dp.toPx(),
                                center = Offset(lineX, thumbCenterY)
                            )
                        }
                    }
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Each frequency label takes equal weight, like the band columns, so the labels line
            // up under the thumbs when BAND_LABELS has five entries.
            AudioEffectsEngine.BAND_LABELS.forEach { label ->
                Text(
                    text = label,
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelSmall,
                    color = coolMist
                )
            }
        }
    }
}

/**
 * Rounds a raw millibel value to the nearest 100 mB, which is a whole decibel, and clamps the
 * result to -1200..1200.
 */
private fun snapTo100Mb(rawMb: Int): Int {
    val step = 100
    // roundToInt rounds halves upward. So 649 becomes 600 and 650 becomes 700, but -650 becomes
    // -600. The clamp also catches out-of-range inputs, so a raw 1300 becomes 1200.
    val snapped = ((rawMb / step.toFloat()).roundToInt() * step).coerceIn(-1_200, 1_200)
    return snapped
}
