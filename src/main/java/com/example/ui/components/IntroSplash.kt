/*
 * The intro splash shown while the saved session is checked: the logo springs in and fades up
 * inside a ring that fills, a shockwave spreads from it, the brand name slides up and fades in
 * under a light sweep, and equalizer bars rise beneath the tagline. Each value runs its own
 * animation step (LogoScaleAnimation … EqAmplitudeAnimation) in its own coroutine.
 */
package com.example.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.ui.theme.CoolMist
import com.example.ui.theme.IceWhite
import com.example.ui.theme.LuminousCyan
import com.example.ui.theme.MidnightAbyss
import com.example.ui.theme.SapphireCanvas
import com.example.ui.theme.SkyGlow
import kotlinx.coroutines.launch

/**
 * Eight Animatables hold the animated values, each created at its first-frame value. A single
 * LaunchedEffect launches one child coroutine per value, so all the steps run at the same time. A
 * separate infinite transition drives the equalizer bars back and forth. The drawing only reads
 * these values: the Canvas draws the shockwave circle and the progress arc, graphics layers scale,
 * fade and move the logo and the texts, and drawWithContent paints the light band over the brand
 * name. The composable has no completion callback, so it keeps showing until the caller removes
 * it.
 */
@Composable
fun IntroSplash(modifier: Modifier = Modifier) {
    // Starting values for the first frame: the logo at 60 percent scale and invisible, the brand
    // name 24 dp below its place, the ring empty, the shockwave at its start and the sweep band
    // off to the left.
    val logoScale = remember { Animatable(0.6f) }
    val logoAlpha = remember { Animatable(0f) }
    val textSlide = remember { Animatable(24f) }
    val textAlpha = remember { Animatable(0f) }
    val ringProgress = remember { Animatable(0f) }
    val shockwave = remember { Animatable(0f) }
    // The sweep position is a fraction of the text width. At -0.35 the band's centre lies 35
    // percent of the width to the left of the text.
    val sweepX = remember { Animatable(-0.35f) }
    val eqAmplitude = remember { Animatable(0f) }
    // Each step runs in its own launch, so they run in parallel. Calling the suspend steps
    // directly here would run them one after another. Keyed on Unit, the effect starts once, when
    // the splash enters composition.
    LaunchedEffect(Unit) {
        launch { LogoScaleAnimation(logoScale) }
        launch { LogoAlphaAnimation(logoAlpha) }
        launch { TextSlideAnimation(textSlide) }
        launch { TextAlphaAnimation(textAlpha) }
        launch { RingProgressAnimation(ringProgress) }
        launch { ShockwaveAnimation(shockwave) }
        launch { SweepXAnimation(sweepX) }
        launch { EqAmplitudeAnimation(eqAmplitude) }
    }
    // Runs from 0 to 1 and back every 900 ms with no easing. It never stops, independent of
    // eqAmplitude.
    val eqPhase by rememberInfiniteTransition(label = "intro_eq").animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Reverse),
        label = "intro_eq_phase"
    )

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(SapphireCanvas, MidnightAbyss)))
            .testTag("intro_splash"),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Box(modifier = Modifier.size(160.dp), contentAlignment = Alignment.Center) {
                // The shockwave and the ring share a 160 dp canvas centred behind the 96 dp logo.
                Canvas(modifier = Modifier.size(160.dp)) {
                    // As wave goes from 0 to 1, the radius grows from 45 to 100 percent of half
                    // the smaller side while the alpha falls from 0.45 to 0. On a 160 dp canvas
                    // that is a circle of 36 dp radius growing to 80 dp and fading out.
                    val wave = shockwave.value
                    drawCircle(
                        color = LuminousCyan.copy(alpha = (1f - wave) * 0.45f),
                        radius = size.minDimension / 2f * (0.45f + 0.55f * wave),
                        style = Stroke(width = 2.dp.toPx())
                    )
                    // Starts at 12 o'clock (-90 degrees) and sweeps clockwise in proportion to
                    // ringProgress. Insetting by 15 percent and sizing to 70 percent gives a 112
                    // dp ring centred on the 160 dp canvas.
                    drawArc(
                        color = LuminousCyan,
                        startAngle = -90f,
                        sweepAngle = 360f * ringProgress.value,
                        useCenter = false,
                        topLeft = Offset(size.width * 0.15f, size.height * 0.15f),
                        size = size * 0.7f,
                        style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round)
                    )
                }
                // The values are read inside the graphicsLayer block, so each animation frame
                // updates the layer rather than recomposing the badge.
                UpMusicLogoBadge(
                    modifier = Modifier.graphicsLayer {
                        scaleX = logoScale.value
                        scaleY = logoScale.value
                        alpha = logoAlpha.value
                    },
                    size = 96.dp
                )
            }
            Spacer(Modifier.height(20.dp))
            Text(
                text = stringResource(R.string.app_name),
                color = IceWhite,
                style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Bold),
                modifier = Modifier
                    .graphicsLayer {
                        // textSlide is in dp and is converted to pixels here. A positive value
                        // moves the name down from its laid-out place.
                        translationY = textSlide.value.dp.toPx()
                        alpha = textAlpha.value
                    }
                    .drawWithContent {
                        // The content is drawn first, so the band lies on top of the brand name.
                        // The band covers the Text's whole bounds, not just the glyphs.
                        drawContent()
                        // A light band crossing the brand name from left to right.
                        val x = size.width * sweepX.value
                        // The band is 40 percent of the text width, centred at x, and fades to
                        // transparent at both ends. At sweepX -0.35 it spans -0.55 to -0.15 of the
                        // width, entirely off the left edge.
                        drawRect(
                            Brush.horizontalGradient(
                                listOf(Color.Transparent, IceWhite.copy(alpha = 0.35f), Color.Transparent),
                                startX = x - size.width * 0.2f,
                                endX = x + size.width * 0.2f
                            )
                        )
                    }
            )
            // The tagline shares the brand name's fade but does not slide.
            Text(
                text = stringResource(R.string.intro_tagline),
                color = SkyGlow,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.graphicsLayer { alpha = textAlpha.value }
            )
            Spacer(Modifier.height(28.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Bottom,
                modifier = Modifier.height(24.dp)
            ) {
                // Bar height is 24 dp × amplitude × (0.25 + 0.75 × base × (0.5 + 0.5 × swing)).
                // With amplitude 1 and base 0.9, a bar moves between about 14.1 dp (swing 0) and
                // 22.2 dp (swing 1). At amplitude 0 every bar is flat, and no bar can exceed the
                // row's 24 dp.
                listOf(0.55f, 0.9f, 0.4f, 0.75f, 0.6f).forEachIndexed { index, base ->
                    val swing = if (index % 2 == 0) eqPhase else 1f - eqPhase
                    Box(
                        Modifier
                            .width(4.dp)
                            .height((24f * eqAmplitude.value * (0.25f + 0.75f * base * (0.5f + 0.5f * swing))).dp)
                            .background(LuminousCyan, RoundedCornerShape(2.dp))
                    )
                }
            }
            // A status line under the bars. Its text is fixed and does not track loading progress.
            Spacer(Modifier.height(12.dp))
            Text(
                text = stringResource(R.string.intro_preparing),
                color = CoolMist,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
