/*
 * Animates ringProgress to 1 over 1100 ms after a 180 ms wait, so the caller is suspended about
 * 1280 ms in all.
 */
package com.example.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

internal suspend fun RingProgressAnimation(ringProgress: Animatable<Float, AnimationVector1D>) {
                // Offsets the start only relative to animations launched at the same moment.
                delay(180)
                ringProgress.animateTo(1f, tween(durationMillis = 1100, easing = FastOutSlowInEasing))
            }
